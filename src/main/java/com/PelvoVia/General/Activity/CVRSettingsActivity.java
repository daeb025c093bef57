/*
 * Shows one settings screen, chosen by the intent's action, and writes each change straight
 * through the DataHelper's settings objects. createPreferenceScreen builds the screen, inside
 * SettingsFragment from API 11 or directly on older versions. The two listeners compare the
 * reporting item by identity with the public fields to pick the setting to save.
 * onPreferenceChange handles value changes and refreshes the summary through getSummary;
 * onPreferenceClick handles buttons and the check boxes saved on click. The activity holds a
 * database client id from onCreate until onDestroy.
 */
package com.PelvoVia.General.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.OtherClasses.SeekBarPreference;
import com.PelvoVia.General.Service.AutoClearIService;
import com.PelvoVia.General.Service.DataTransferIService;
import com.PelvoVia.General.Utils.SettingsUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Settings screens. SettingsUtils builds each screen in code and keeps its items in the public
 * fields below; the intent's action chooses the screen (none: the root). Every item is
 * non-persistent: the listeners here save each value through the settings classes.
 */
public class CVRSettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Actions that pick the screen; an intent with any other action, or with none, gets the root
     * screen.
     */
    private static final String ACTION_PREF_GENERAL = "com.PelvoVia.General.Activity.action.ACTION_PREF_GENERAL";
    private static final String ACTION_PREF_CALL_RECORD = "com.PelvoVia.General.Activity.action.ACTION_PREF_CALL_RECORD";
    private static final String ACTION_PREF_DICTAPHONE = "com.PelvoVia.General.Activity.action.ACTION_PREF_DICTAPHONE";
    private static final String ACTION_PREF_DEBUG = "com.PelvoVia.General.Activity.action.ACTION_PREF_DEBUG";
    private static final String ACTION_PREF_FILTER_CALL_RECORDER = "com.PelvoVia.General.Activity.action.ACTION_PREF_FILTER_CALL_RECORDER";

    public CVRApplication Application;
    public DataHelper Dh;
    /**
     * Client id registered in onCreate and removed in onDestroy.
     */
    private int mIdClientDB;

    /**
     * Compared by identity in onPreferenceChange and onPreferenceClick, so each field must hold
     * the very item that is shown.
     */
    public PreferenceScreen prefGeneral, prefCallRecord, prefDictaphone;
    public Preference prefRatingApp;
    // General
    public ListPreference prefLanguage, prefFont;
    public Preference prefSaveExtSdCard, prefDirectory;
    public CheckBoxPreference prefHideMediaResources, prefShowNotifyAutoClearDay;
    // Call recorder filter
    public Preference prefCRReadHelp;
    public ListPreference prefCRFileType, prefCRQualityAAC, prefCRQualityWAV;
    public SeekBarPreference prefCRDurationRecordForDel, prefCRValPauseBeforeRecordInc, prefCRValPauseBeforeRecordOut;
    public ListPreference prefCRAudioSourceInc, prefCRActionInc, prefCRAudioSourceOut, prefCRActionOut;
    // Call recording
    public CheckBoxPreference prefCRShakeStartRec, prefCRShakeAddMark;
    public Preference prefCRCalibrationSensorShake;
    public ListPreference prefCRIconRecStatus, prefNotifyErrRecord;
    public CheckBoxPreference prefCREditBtn, prefCRFavBtn, prefCRAddMarkBtn;
    public CheckBoxPreference prefCRVibrationStartRec, prefTickerNotificationCR, prefCRShowDlgSaveRecord;
    public EditTextPreference prefCRAutoClearDay;
    // Dictaphone
    public ListPreference prefVRFileType, prefVRQualityAAC, prefVRQualityWAV;
    public CheckBoxPreference prefVRShakeAddMark;
    public Preference prefVRCalibrationSensorShake;
    public CheckBoxPreference prefVRAlwaysNotification, prefTickerNotificationVR;
    public CheckBoxPreference prefVREditBtn, prefVRFavBtn, prefVRAddMarkBtn;
    public EditTextPreference prefVRAutoClearDay;
    // Debug
    public PreferenceCategory prefGRLogs;
    public CheckBoxPreference prefLogs;
    public Preference prefClearLogs, prefSendLogs;

    /**
     * From API 11 the screen is shown through this fragment; its items still report to the
     * activity.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Calls back into the activity, so the fields are filled and the title set by the same
            // code as on older versions.
            setPreferenceScreen(((CVRSettingsActivity) getActivity()).createPreferenceScreen(getPreferenceManager()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The database client is registered before super.onCreate, which may restore the fragment.
        Application = (CVRApplication) getApplication();
        Dh = Application.Model();
        mIdClientDB = Dh.generateIdNextClient();
        Dh.addClientDB(mIdClientDB);

        super.onCreate(savedInstanceState);

        // From API 11 a fragment shows the screen; on recreation the manager restores it, so it is
        // added only on the first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (savedInstanceState == null)
                getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        } else {
            // Before API 11 the activity shows the screen itself.
            setPreferenceScreen(createPreferenceScreen(getPreferenceManager()));
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with addClientDB in onCreate.
        Dh.removeClientDB(mIdClientDB);
        super.onDestroy();
    }

    private PreferenceScreen createPreferenceScreen(PreferenceManager manager) {
        String action = getIntent().getAction();
        PreferenceScreen screen;
        // SettingsUtils builds the filter screen whole; each of the other four gets an empty
        // titled screen that SettingsUtils then fills. The activity title follows the built
        // screen's title.
        if (ACTION_PREF_FILTER_CALL_RECORDER.equals(action)) {
            screen = SettingsUtils.genPrefFilterCallRecorder(this, manager);
        } else if (ACTION_PREF_GENERAL.equals(action)) {
            screen = createSubScreen(manager, R.string.pref_header_General_t);
            SettingsUtils.genPrefGeneral(this, manager, screen);
        } else if (ACTION_PREF_CALL_RECORD.equals(action)) {
            screen = createSubScreen(manager, R.string.pref_header_CallRecord_t);
            SettingsUtils.genPrefCallRecorder(this, manager, screen);
        } else if (ACTION_PREF_DICTAPHONE.equals(action)) {
            screen = createSubScreen(manager, R.string.pref_header_Dictaphone_t);
            SettingsUtils.genPrefVoiceRecorder(this, manager, screen);
        } else if (ACTION_PREF_DEBUG.equals(action)) {
            screen = createSubScreen(manager, R.string.pref_header_Debug_t);
            SettingsUtils.genPrefDebug(this, manager, screen);
        } else {
            // The flag is true from API 11, the same test that chose the fragment in onCreate.
            screen = SettingsUtils.genPrefRoot(this, manager, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
        }
        setTitle(screen.getTitle());
        return screen;
    }

    private PreferenceScreen createSubScreen(PreferenceManager manager, int titleId) {
        PreferenceScreen screen = manager.createPreferenceScreen(this);
        screen.setTitle(titleId);
        return screen;
    }

    /**
     * The summary of an item from its current value. A list shows the entry of its value (or the
     * value itself when no entry has it); check boxes show their state themselves.
     */
    public String getSummary(Preference preference) {
        // Each typed item reads its current value and goes through the two-argument form.
        if (preference instanceof ListPreference)
            return getSummary(preference, ((ListPreference) preference).getValue());
        if (preference instanceof EditTextPreference)
            return getSummary(preference, ((EditTextPreference) preference).getText());
        if (preference instanceof SeekBarPreference)
            return getSummary(preference, String.valueOf(((SeekBarPreference) preference).getValue()));
        // Check boxes get an empty string; any other item keeps the summary it already has, or an
        // empty one when it has none.
        if (preference instanceof CheckBoxPreference || preference.getSummary() == null)
            return "";
        return preference.getSummary().toString();
    }

    public String getSummary(Preference preference, String value) {
        // A null value, such as a list with nothing chosen yet, gives an empty summary.
        if (value == null)
            return "";
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            // findIndexOfValue gives -1 when no entry value matches, and the raw value is then
            // shown. For example, values {"0","1"} with entries {"Off","On"} and value "1" give
            // "On", while value "5" gives "5".
            int index = list.findIndexOfValue(value);
            return index >= 0 ? list.getEntries()[index].toString() : value;
        }
        if (preference instanceof SeekBarPreference)
            return ((SeekBarPreference) preference).formatValue(toInt(value));
        return value;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // value is the text form of any new value. checked is true only for Boolean.TRUE, so list
        // and text items read false and only check boxes use it.
        String value = String.valueOf(newValue);
        boolean checked = Boolean.TRUE.equals(newValue);

        // General
        if (preference == prefLanguage) {
            Dh.GeneralSettings().setLanguage(value);
            // Besides being saved, the locale is applied through Utils; a font change instead
            // resets the application's font.
            Utils.setConfigLocale(this, value, true);
        } else if (preference == prefFont) {
            Dh.GeneralSettings().setFont(value);
            Application.resetFont();
        }
        // Call recorder
        else if (preference == prefCRFileType) {
            Dh.CallRecSettings().setFormatFile(value);
            // Saving the file type also switches which quality list can be changed.
            setEnabledQuality(prefCRQualityAAC, prefCRQualityWAV, value);
        } else if (preference == prefCRQualityAAC)
            Dh.CallRecSettings().setQualityAAC(value);
        else if (preference == prefCRQualityWAV)
            Dh.CallRecSettings().setQualityWAV(value);
        else if (preference == prefCRDurationRecordForDel)
            Dh.CallRecSettings().setDurationRecordForDel(toInt(value));
        else if (preference == prefCRAudioSourceInc)
            Dh.CallRecSettings().setAudioSourceInc(toInt(value));
        else if (preference == prefCRActionInc)
            Dh.CallRecSettings().setActionInc(value);
        else if (preference == prefCRValPauseBeforeRecordInc)
            Dh.CallRecSettings().setPauseBeforeRecordInc(toInt(value));
        else if (preference == prefCRAudioSourceOut)
            Dh.CallRecSettings().setAudioSourceOut(toInt(value));
        else if (preference == prefCRActionOut)
            Dh.CallRecSettings().setActionOut(value);
        else if (preference == prefCRValPauseBeforeRecordOut)
            Dh.CallRecSettings().setPauseBeforeRecordOut(toInt(value));
        else if (preference == prefCRShakeStartRec)
            Dh.CallRecSettings().setShakeStartRec(checked);
        else if (preference == prefCRShakeAddMark)
            Dh.CallRecSettings().setShakeAddMark(checked);
        else if (preference == prefCRIconRecStatus)
            Dh.CallRecSettings().setIconRecStatus(value);
        else if (preference == prefCREditBtn)
            Dh.CallRecSettings().setEditNotifBtn(checked);
        else if (preference == prefCRFavBtn)
            Dh.CallRecSettings().setFavNotifBtn(checked);
        else if (preference == prefCRAddMarkBtn)
            Dh.CallRecSettings().setAddMarkNotifBtn(checked);
        else if (preference == prefCRVibrationStartRec)
            Dh.CallRecSettings().setVibrationStartRec(checked);
        else if (preference == prefTickerNotificationCR)
            Dh.CallRecSettings().setTickerNotification(checked);
        else if (preference == prefCRShowDlgSaveRecord)
            Dh.CallRecSettings().setShowDlgSaveRecord(checked);
        else if (preference == prefNotifyErrRecord)
            Dh.CallRecSettings().setNotifyErrorRecord(value);
        else if (preference == prefCRAutoClearDay) {
            // The number is normalised before it is saved and shown: "007" becomes "7" and an
            // empty entry becomes "0".
            value = String.valueOf(toInt(value));
            Dh.CallRecSettings().setStorageDayRecords(toInt(value));
            // The service re-arms its alarm from the new day count.
            AutoClearIService.startActionClearCallRecords(this);
        }
        // Dictaphone
        else if (preference == prefVRFileType) {
            Dh.VoiceRecSettings().setFormatFile(value);
            setEnabledQuality(prefVRQualityAAC, prefVRQualityWAV, value);
        } else if (preference == prefVRQualityAAC)
            Dh.VoiceRecSettings().setQualityAAC(value);
        else if (preference == prefVRQualityWAV)
            Dh.VoiceRecSettings().setQualityWAV(value);
        else if (preference == prefVRShakeAddMark)
            Dh.VoiceRecSettings().setShakeAddMark(checked);
        else if (preference == prefVRAlwaysNotification)
            Dh.VoiceRecSettings().setAlwaysNotification(checked);
        else if (preference == prefTickerNotificationVR)
            Dh.VoiceRecSettings().setTickerNotification(checked);
        else if (preference == prefVREditBtn)
            Dh.VoiceRecSettings().setEditNotifBtn(checked);
        else if (preference == prefVRFavBtn)
            Dh.VoiceRecSettings().setFavNotifBtn(checked);
        else if (preference == prefVRAddMarkBtn)
            Dh.VoiceRecSettings().setAddMarkNotifBtn(checked);
        else if (preference == prefVRAutoClearDay) {
            // Same normalisation as for call records, then the dictaphone's clear action is
            // started.
            value = String.valueOf(toInt(value));
            Dh.VoiceRecSettings().setStorageDayRecords(toInt(value));
            AutoClearIService.startActionClearVoiceRecords(this);
        }

        // Check boxes show their state themselves; every other item gets a summary of the new
        // value, which for the two day counts is the normalised text.
        if (!(preference instanceof CheckBoxPreference))
            preference.setSummary(getSummary(preference, value));
        // True lets the item take the new value; every change is accepted, including one that
        // matched no branch.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Items not handled here return false so their default click handling runs.
        if (preference == prefDirectory)
            showDialogOutputDir();
        else if (preference == prefSaveExtSdCard)
            changeOutputDir(Utils.getDefaultExternalFilesDirKitKat(this));
        // These check boxes are saved on click, when isChecked already holds the new state.
        else if (preference == prefHideMediaResources)
            Dh.GeneralSettings().setHideMediaResources(prefHideMediaResources.isChecked());
        else if (preference == prefShowNotifyAutoClearDay)
            Dh.GeneralSettings().setShowNotifyAutoClearDay(prefShowNotifyAutoClearDay.isChecked());
        else if (preference == prefLogs) {
            Dh.GeneralSettings().setLogs(prefLogs.isChecked());
            Application.configureLogger();
        } else if (preference == prefClearLogs)
            clearLogs();
        else if (preference == prefSendLogs)
            sendLogs();
        else if (preference == prefRatingApp)
            Utils.openActivityThisVersion(this);
        else if (preference == prefCRCalibrationSensorShake || preference == prefVRCalibrationSensorShake)
            startActivity(new Intent(this, CalibrationSensorShake.class));
        else
            return false;
        return true;
    }

    /**
     * Only the quality list for the chosen type is enabled: AAC enables the AAC list, WAV the WAV
     * list, and any other type disables both.
     */
    private void setEnabledQuality(ListPreference prefAAC, ListPreference prefWAV, String fileType) {
        prefAAC.setEnabled(fileType.equals(getString(R.string.pref_TF_AAC_k)));
        prefWAV.setEnabled(fileType.equals(getString(R.string.pref_TF_WAV_k)));
    }

    private static int toInt(String value) {
        // Empty text, such as a cleared text box, reads as 0.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    private void showDialogOutputDir() {
        // Pre-filled with the current folder; OK passes the text to changeOutputDir, and cancel
        // does nothing.
        final EditText etDir = new EditText(this);
        etDir.setText(Dh.GeneralSettings().getOutputDir());
        new AlertDialog.Builder(this)
                .setTitle(R.string.pref_FolderSave_t)
                .setView(etDir)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeOutputDir(etDir.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Makes the new folder the records folder if it can be written; DataTransferIService then
     * moves the records and the database there and reopens the app.
     */
    private void changeOutputDir(String newDir) {
        String oldDir = Dh.GeneralSettings().getOutputDir();
        boolean writable = false;
        // Blank or spaces-only input is refused without creating anything, and the toast then
        // shows the input as typed.
        if (!TextUtils.isEmpty(newDir.trim())) {
            newDir = Utils.normalDir(newDir.trim());
            // The result of mkdirs is ignored; checkWritePath decides, so an existing folder
            // passes too.
            new File(newDir).mkdirs();
            writable = Utils.checkWritePath(this, newDir);
        }
        if (!writable) {
            Toast.makeText(this, getString(R.string.txt_ErrCreateDir, newDir), Toast.LENGTH_LONG).show();
        } else if (!newDir.equals(oldDir)) {
            // The setting is saved and the summary updated before the transfer starts; both the
            // new and the old folder go to the service.
            Dh.GeneralSettings().setOutputDir(newDir);
            prefDirectory.setSummary(getSummary(prefDirectory, newDir));
            DataTransferIService.startActionDataTransfer(this, newDir, oldDir, true);
        }
    }

    private void clearLogs() {
        try {
            // Empties the logs folder but keeps the folder; a failure is only printed, and the
            // group title is regenerated either way.
            org.apache.commons.io.FileUtils.cleanDirectory(new File(Dh.GeneralSettings().getSharedPrefSettings().getOutputDirLogsTracing()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        prefGRLogs.setTitle(SettingsUtils.generateGrLogsTitle(this));
    }

    private void sendLogs() {
        // listFiles returns null when the path is not a readable directory; then, as with an empty
        // folder, nothing is sent.
        File[] files = new File(Dh.GeneralSettings().getSharedPrefSettings().getOutputDirLogsTracing()).listFiles();
        ArrayList<String> listLogs = new ArrayList<String>();
        if (files != null)
            for (File file : files)
                listLogs.add(file.getPath());
        if (listLogs.size() > 0) {
            Intent intent = Utils.createSharingIntent(listLogs);
            // Addressed to the support address in Const and offered through a chooser.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Const.EMAIL_SUPPORT});
            startActivity(Intent.createChooser(intent, getString(R.string.pref_SendLogs_t)));
        }
    }
}
