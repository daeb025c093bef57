/*
 * Builds the app's whole settings hierarchy in code as android.preference objects, rather than
 * from XML. genPrefRoot is the entry point: depending on supportFragment it either adds plain
 * entries that re-open the same activity class with an action string, or builds each section's
 * nested PreferenceScreen right away with the genPref* section builders. Every builder reads its
 * starting values from the activity's Dh settings object, registers the activity as click and/or
 * change listener, and stores each preference in a field of that activity. activity.Dh and
 * activity.Application must therefore be ready before any builder runs. The two title helpers add
 * the current on-disk size of the output or log directory to a category title.
 */
package com.PelvoVia.General.Utils;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.PelvoVia.CallRecorder.Activity.CRHelpActivity;
import com.PelvoVia.General.Activity.CVRSettingsActivity;
import com.PelvoVia.General.OtherClasses.SeekBarPreference;
import com.PelvoVia.R;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Has only static methods and keeps no state of its own; all shared state lives in the
 * CVRSettingsActivity passed in, whose preference fields these methods overwrite each time they
 * run.
 */
public class SettingsUtils {
    /**
     * Корневой экран настроек
     */
    public static PreferenceScreen genPrefRoot(CVRSettingsActivity activity, PreferenceManager fManager, Boolean supportFragment) {
        // The root screen comes from the given PreferenceManager, so it belongs to whichever
        // manager the caller uses, either the activity's own or a fragment's.
        PreferenceScreen pref = fManager.createPreferenceScreen(activity);
        pref.setTitle(activity.getString(R.string.pref_title_activity_Settings));

        // With fragments, each section is only a clickable row carrying an Intent, and its content
        // is built elsewhere when that Intent is handled. Without fragments, the full nested
        // screen is built here and now.
        if (supportFragment) {
            Preference prefGeneral = new Preference(activity);
            prefGeneral.setTitle(activity.getString(R.string.pref_header_General_t));
            prefGeneral.setSummary(activity.getString(R.string.pref_header_General_sum));
            // The Intent is explicit and targets the activity's own class; only the action string
            // tells the sections apart. Each branch below follows the same pattern with its own
            // action.
            Intent intentOpenPrefCR = new Intent(activity, activity.getClass());
            intentOpenPrefCR.setAction("com.PelvoVia.General.Activity.action.ACTION_PREF_GENERAL");
            prefGeneral.setIntent(intentOpenPrefCR);
            pref.addPreference(prefGeneral);
        } else {
            // In the non-fragment path the nested screen is kept in an activity field, so the
            // activity can refer to this exact instance later, for example in its click handler.
            activity.prefGeneral = fManager.createPreferenceScreen(activity);
            activity.prefGeneral.setKey(activity.getString(R.string.pref_header_General_k));
            activity.prefGeneral.setTitle(activity.getString(R.string.pref_header_General_t));
            activity.prefGeneral.setSummary(activity.getString(R.string.pref_header_General_sum));
            // The activity is registered as click listener on the nested screen only below API 11
            // (Honeycomb); on newer versions no listener is set here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) activity.prefGeneral.setOnPreferenceClickListener(activity);
            // Filling the General screen here also computes the output directory size through
            // generateGrActionsFilesTitle, so building the root in this mode walks that directory
            // on the calling thread.
            genPrefGeneral(activity, fManager, activity.prefGeneral);
            pref.addPreference(activity.prefGeneral);
        }

        // The Call Recorder section appears only when Utils.isCallRec accepts the application
        // type. If it does not, prefCallRecord is not assigned by this method.
        if (Utils.isCallRec(activity.Application.getTypeApplication())) {
            if (supportFragment) {
                Preference prefCallRec = new Preference(activity);
                prefCallRec.setTitle(activity.getString(R.string.pref_header_CallRecord_t));
                prefCallRec.setSummary(activity.getString(R.string.pref_header_CallRecord_sum));
                Intent intentOpenPrefCR = new Intent(activity, activity.getClass());
                intentOpenPrefCR.setAction("com.PelvoVia.General.Activity.action.ACTION_PREF_CALL_RECORD");
                prefCallRec.setIntent(intentOpenPrefCR);
                pref.addPreference(prefCallRec);
            } else {
                // Mirrors the General branch: key, title and summary come from string resources,
                // and genPrefCallRecorder fills the screen before it is attached to the root.
                activity.prefCallRecord = fManager.createPreferenceScreen(activity);
                activity.prefCallRecord.setKey(activity.getString(R.string.pref_header_CallRecord_k));
                activity.prefCallRecord.setTitle(activity.getString(R.string.pref_header_CallRecord_t));
                activity.prefCallRecord.setSummary(activity.getString(R.string.pref_header_CallRecord_sum));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    activity.prefCallRecord.setOnPreferenceClickListener(activity);
                genPrefCallRecorder(activity, fManager, activity.prefCallRecord);
                pref.addPreference(activity.prefCallRecord);
            }
        }

        // The Dictaphone section is gated in the same way by Utils.isVoiceRec. If both checks
        // pass, both sections are shown, with Call Recorder first.
        if (Utils.isVoiceRec(activity.Application.getTypeApplication())) {
            if (supportFragment) {
                Preference prefVoiceRec = new Preference(activity);
                prefVoiceRec.setTitle(activity.getString(R.string.pref_header_Dictaphone_t));
                prefVoiceRec.setSummary(activity.getString(R.string.pref_header_Dictaphone_sum));
                Intent intentOpenPref = new Intent(activity, activity.getClass());
                intentOpenPref.setAction("com.PelvoVia.General.Activity.action.ACTION_PREF_DICTAPHONE");
                prefVoiceRec.setIntent(intentOpenPref);
                pref.addPreference(prefVoiceRec);
            } else {
                // Mirrors the other nested-screen branches, filled by genPrefVoiceRecorder before
                // it is added to the root.
                activity.prefDictaphone = fManager.createPreferenceScreen(activity);
                activity.prefDictaphone.setKey(activity.getString(R.string.pref_header_Dictaphone_k));
                activity.prefDictaphone.setTitle(activity.getString(R.string.pref_header_Dictaphone_t));
                activity.prefDictaphone.setSummary(activity.getString(R.string.pref_header_Dictaphone_sum));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    activity.prefDictaphone.setOnPreferenceClickListener(activity);
                genPrefVoiceRecorder(activity, fManager, activity.prefDictaphone);
                pref.addPreference(activity.prefDictaphone);
            }
        }

        // A Debug entry exists only in fragment mode. The non-fragment path adds no debug screen
        // in this method, so genPrefDebug is reached only through whatever handles
        // ACTION_PREF_DEBUG.
        if (supportFragment) {
            Preference prefDebug = new Preference(activity);
            prefDebug.setTitle(activity.getString(R.string.pref_header_Debug_t));
            prefDebug.setSummary(activity.getString(R.string.pref_header_Debug_sum));
            Intent intentOpenPref = new Intent(activity, activity.getClass());
            intentOpenPref.setAction("com.PelvoVia.General.Activity.action.ACTION_PREF_DEBUG");
            prefDebug.setIntent(intentOpenPref);
            pref.addPreference(prefDebug);
        }

        //Оценка приложения

        activity.prefRatingApp = new Preference(activity);
        // The rating row is added in both modes and always last, so it ends up below every section
        // entry. It has no Intent, so what a click does depends entirely on the activity's click
        // listener.
        activity.prefRatingApp.setKey(activity.getString(R.string.pref_RatingApp_k));
        activity.prefRatingApp.setTitle(activity.getString(R.string.pref_RatingApp_t));
        activity.prefRatingApp.setSummary(activity.getString(R.string.pref_RatingApp_sum));
        // Preference.setIcon exists only from API 11 (Honeycomb), so older devices show the row
        // without an icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            activity.prefRatingApp.setIcon(R.drawable.ic_settings_rating);
        activity.prefRatingApp.setOnPreferenceClickListener(activity);
        pref.addPreference(activity.prefRatingApp);
        // The caller receives the filled root screen and is responsible for installing it, for
        // example with setPreferenceScreen.
        return pref;
    }

    /**
     * Общие
     */
    public static void genPrefGeneral(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {
        // A PreferenceCategory is only a header; the preferences added after it on the same root
        // appear under it until the next category is added. That is why the order of addPreference
        // calls in every builder decides the layout.
        PreferenceCategory prefCategory = new PreferenceCategory(activity);
        prefCategory.setTitle(activity.getString(R.string.pref_GrInterface));
        rootPref.addPreference(prefCategory);

        //Язык
        activity.prefLanguage = new ListPreference(activity);
        // With persistence off, the framework does not write this value to SharedPreferences. The
        // value shown comes from Dh, and storing a change is left to the activity's change
        // listener.
        activity.prefLanguage.setPersistent(false);
        activity.prefLanguage.setKey(activity.getString(R.string.pref_Language_k));
        activity.prefLanguage.setTitle(activity.getString(R.string.pref_Language_t));
        activity.prefLanguage.setDialogTitle(activity.prefLanguage.getTitle());
        activity.prefLanguage.setEntries(activity.getResources().getStringArray(R.array.pref_ArrLanguage_t));
        activity.prefLanguage.setEntryValues(activity.getResources().getStringArray(R.array.pref_ArrLanguage_k));
        // setValue must receive one of the pref_ArrLanguage_k entry values for the list to show a
        // selected entry; otherwise no entry is matched.
        activity.prefLanguage.setValue(activity.Dh.GeneralSettings().getLanguage());
        // The summary is computed after setValue, so activity.getSummary sees the loaded value.
        // Swapping these two lines would build the summary from an empty list value.
        activity.prefLanguage.setSummary(activity.getSummary(activity.prefLanguage));
        activity.prefLanguage.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefLanguage);

        //Шрифт
        activity.prefFont = new ListPreference(activity);
        activity.prefFont.setPersistent(false);
        activity.prefFont.setKey(activity.getString(R.string.pref_Font_k));
        activity.prefFont.setTitle(activity.getString(R.string.pref_Font_t));
        activity.prefFont.setDialogTitle(activity.prefFont.getTitle());
        activity.prefFont.setEntries(activity.getResources().getStringArray(R.array.pref_ArrFont_t));
        activity.prefFont.setEntryValues(activity.getResources().getStringArray(R.array.pref_ArrFont_k));
        // Same pattern as the language list: the value is loaded from Dh first, then the summary
        // is derived from it.
        activity.prefFont.setValue(activity.Dh.GeneralSettings().getFont());
        activity.prefFont.setSummary(activity.getSummary(activity.prefFont));
        activity.prefFont.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefFont);

        //Действия с дирректорией


        PreferenceCategory prefCategoryData = new PreferenceCategory(activity);
        // The resource title set here is overwritten two lines later by the size-annotated title.
        // Only the later call decides what is shown.
        prefCategoryData.setTitle(R.string.pref_GrActionsForFiles);
        rootPref.addPreference(prefCategoryData);
        // Calls generateGrActionsFilesTitle, which measures the whole output directory each time
        // this screen is built.
        prefCategoryData.setTitle(generateGrActionsFilesTitle(activity));

        // The external SD card row is built and stored in the activity on every API level, but it
        // is attached only further down, after the directory row and only on KitKat or later.
        activity.prefSaveExtSdCard = new Preference(activity);
        activity.prefSaveExtSdCard.setKey(activity.getString(R.string.pref_SaveExtSdCard_k));
        activity.prefSaveExtSdCard.setTitle(activity.getString(R.string.pref_SaveExtSdCard_t));
        activity.prefSaveExtSdCard.setSummary(activity.getSummary(activity.prefSaveExtSdCard));
        activity.prefSaveExtSdCard.setOnPreferenceClickListener(activity);


        activity.prefDirectory = new Preference(activity);
        activity.prefDirectory.setKey(activity.getString(R.string.pref_FolderSave_k));
        activity.prefDirectory.setTitle(activity.getString(R.string.pref_FolderSave_t));
        // Unlike the other rows, this summary uses the two-argument getSummary overload and passes
        // in the current output directory path from Dh.
        activity.prefDirectory.setSummary(activity.getSummary(activity.prefDirectory, activity.Dh.GeneralSettings().getOutputDir()));
        activity.prefDirectory.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefDirectory);

        // Below API 19 (KitKat) prefSaveExtSdCard stays in its activity field but is never
        // attached, so it is not displayed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            rootPref.addPreference(activity.prefSaveExtSdCard);


        activity.prefHideMediaResources = new CheckBoxPreference(activity);
        activity.prefHideMediaResources.setPersistent(false);
        activity.prefHideMediaResources.setKey(activity.getString(R.string.pref_HideMediaResources_k));
        activity.prefHideMediaResources.setTitle(activity.getString(R.string.pref_HideMediaResources_t));
        activity.prefHideMediaResources.setSummary(activity.getSummary(activity.prefHideMediaResources));
        // The checkbox state is loaded from Dh; because persistence is off, toggling it changes
        // only the widget until the activity's click listener stores it.
        activity.prefHideMediaResources.setChecked(activity.Dh.GeneralSettings().getHideMediaResources());
        activity.prefHideMediaResources.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefHideMediaResources);

        //Уведомления
        PreferenceCategory prefCategory1 = new PreferenceCategory(activity);
        prefCategory1.setTitle(activity.getString(R.string.pref_GrNotify));
        rootPref.addPreference(prefCategory1);

        // The auto-clear notification toggle uses only a click listener, unlike many call-recorder
        // toggles that register both click and change listeners.
        activity.prefShowNotifyAutoClearDay = new CheckBoxPreference(activity);
        activity.prefShowNotifyAutoClearDay.setPersistent(false);
        activity.prefShowNotifyAutoClearDay.setKey(activity.getString(R.string.pref_ShowNotifyAutoClearDay_k));
        activity.prefShowNotifyAutoClearDay.setTitle(activity.getString(R.string.pref_ShowNotifyAutoClearDay_t));
        activity.prefShowNotifyAutoClearDay.setSummary(activity.getSummary(activity.prefShowNotifyAutoClearDay));
        activity.prefShowNotifyAutoClearDay.setChecked(activity.Dh.GeneralSettings().getShowNotifyAutoClearDay());
        activity.prefShowNotifyAutoClearDay.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefShowNotifyAutoClearDay);
    }

    /**
     * Builds a category title of the form "label (size label: size)". For example, with labels A
     * and B and a formatted size S, the result is "A (B: S)".
     */
    private static String generateGrActionsFilesTitle(CVRSettingsActivity activity) {
        // The path comes straight from Dh's output-directory setting, with no check that it
        // exists.
        File dir = new File(activity.Dh.GeneralSettings().getOutputDir());
        // For a directory, FileUtils.sizeOf adds up the lengths of all files below it,
        // recursively. The walk is synchronous, so a large tree slows down building this screen.
        long size = FileUtils.sizeOf(dir);

        // Utils.getFileSizeForView turns the byte count into display text. Its third argument is
        // passed as true here and in generateGrLogsTitle.
        return String.format("%s (%s: %s)", activity.getString(R.string.pref_GrActionsForFiles),
                activity.getString(R.string.txt_Size),
                Utils.getFileSizeForView(activity, size, true));
    }


    /**
     * Настройки записи звонков
     */
    public static void genPrefCallRecorder(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {
        // The call order sets the screen layout: gesture control first, then interface and
        // notifications, then marks, then auto-clear. genPrefCRMark adds nothing, so no entries
        // come from it.
        genPrefCRGestureControl(activity, mFragmentPreference, rootPref);
        genPrefInterface(activity, mFragmentPreference, rootPref);
        genPrefCRMark(activity, mFragmentPreference, rootPref);
        genPrefActionsFiles(activity, mFragmentPreference, rootPref);
    }

    /**
     * Фильтр записи звонков
     */
    public static PreferenceScreen genPrefFilterCallRecorder(CVRSettingsActivity activity, PreferenceManager mFragmentPreference) {

        // Unlike the other section builders, this one creates and returns its own screen.
        // Recording settings come first, then a duration threshold, then incoming and outgoing
        // call groups. Nothing is attached until the caller adds the returned screen.
        PreferenceScreen rootPref = mFragmentPreference.createPreferenceScreen(activity);
        rootPref.setKey(activity.getString(R.string.pref_header_Filter_CallRecord_k));
        rootPref.setTitle(activity.getString(R.string.pref_header_Filter_CallRecord_t));
        rootPref.setSummary(activity.getString(R.string.pref_header_Filter_CallRecord_sum));

        // Настройки записи

        genPrefSettingsRecord(activity, mFragmentPreference, rootPref);

        //Настройка записи на обоих сторонах разговора
        PreferenceCategory prefCategory = new PreferenceCategory(activity);
        // This category opens the part of the screen after the recording-settings block that
        // genPrefSettingsRecord appends first.
        prefCategory.setTitle(activity.getString(R.string.pref_GrIncOutgCall));
        rootPref.addPreference(prefCategory);

        //Пороговое время записи
        activity.prefCRDurationRecordForDel = new SeekBarPreference(activity, null);
        activity.prefCRDurationRecordForDel.setPersistent(false);
        activity.prefCRDurationRecordForDel.setTitle(activity.getString(R.string.pref_DurationRecordForDel_t));
        activity.prefCRDurationRecordForDel.setDialogTitle(activity.getString(R.string.pref_DurationRecordForDel_Dialog_t));
        activity.prefCRDurationRecordForDel.setKey(activity.getString(R.string.pref_DurationRecordForDel_k));
        activity.prefCRDurationRecordForDel.setTemplateValueText(activity.getString(R.string.pref_templateSeekBarSecond));
        // The allowed range is 0 to 60, labelled with the seconds template. A stored duration of
        // 15 is passed to setValue and then shown in the summary that getSummary builds.
        activity.prefCRDurationRecordForDel.setMinValue(0);
        activity.prefCRDurationRecordForDel.setMaxValue(60);
        // The threshold is read from the call-recording settings, not the general ones.
        int valDur = activity.Dh.CallRecSettings().getDurationRecordForDel();
        activity.prefCRDurationRecordForDel.setValue(valDur);
        activity.prefCRDurationRecordForDel.setSummary(activity.getSummary(activity.prefCRDurationRecordForDel));
        // This preference registers both listeners, so the activity hears about clicks as well as
        // value changes. The click hook can matter for the free-version lock applied at the end of
        // this method.
        activity.prefCRDurationRecordForDel.setOnPreferenceChangeListener(activity);
        activity.prefCRDurationRecordForDel.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefCRDurationRecordForDel);


        //Входящие звонки
        PreferenceCategory prefCategory1 = new PreferenceCategory(activity);
        prefCategory1.setTitle(activity.getString(R.string.pref_GrIncCall));
        rootPref.addPreference(prefCategory1);

        //Источник звука входящих
        activity.prefCRAudioSourceInc = new ListPreference(activity);
        activity.prefCRAudioSourceInc.setPersistent(false);
        activity.prefCRAudioSourceInc.setKey(activity.getString(R.string.pref_AudioSourceInc_k));
        activity.prefCRAudioSourceInc.setTitle(activity.getString(R.string.pref_AudioSourceInc_t));
        activity.prefCRAudioSourceInc.setDialogTitle(activity.prefCRAudioSourceInc.getTitle());
        // Labels and values are two arrays matched by index: the label at position i is shown for
        // the value at position i. Adding, removing or reordering an entry in one array without
        // the other would shift every later pairing.
        CharSequence entries[] = new CharSequence[]{
                activity.getString(R.string.pref_AS_Def_t)
                , activity.getString(R.string.pref_AS_VoiceCall_t)
                , activity.getString(R.string.pref_AS_VoiceDownlink_t)
                , activity.getString(R.string.pref_AS_VoiceUplink_t)
                , activity.getString(R.string.pref_AS_Mic_t)
                , activity.getString(R.string.pref_AS_VoiceCommunication_t)};

        // Значения MediaRecorder.AudioSource
        CharSequence entryValues[] = new CharSequence[]{
                String.valueOf(MediaRecorder.AudioSource.DEFAULT)
                , String.valueOf(MediaRecorder.AudioSource.VOICE_CALL)
                , String.valueOf(MediaRecorder.AudioSource.VOICE_DOWNLINK)
                , String.valueOf(MediaRecorder.AudioSource.VOICE_UPLINK)
                , String.valueOf(MediaRecorder.AudioSource.MIC)
                , String.valueOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION)};

        activity.prefCRAudioSourceInc.setEntries(entries);
        activity.prefCRAudioSourceInc.setEntryValues(entryValues);
        // The stored source is an int, converted so it can be compared with the string entry
        // values. A stored 4 selects the VOICE_CALL label; a number not in the list leaves no
        // entry selected.
        activity.prefCRAudioSourceInc.setValue(String.valueOf(activity.Dh.CallRecSettings().getAudioSourceInc()));
        activity.prefCRAudioSourceInc.setSummary(activity.getSummary(activity.prefCRAudioSourceInc));
        activity.prefCRAudioSourceInc.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefCRAudioSourceInc);

        //Действие при входящем
        activity.prefCRActionInc = new ListPreference(activity);
        activity.prefCRActionInc.setPersistent(false);
        activity.prefCRActionInc.setKey(activity.getString(R.string.pref_ActionInc_k));
        activity.prefCRActionInc.setTitle(activity.getString(R.string.pref_ActionInc_t));
        activity.prefCRActionInc.setDialogTitle(activity.prefCRActionInc.getTitle());
        // Here entries come from resource array IDs, not from built arrays. The incoming and
        // outgoing action lists share the same two arrays.
        activity.prefCRActionInc.setEntries(R.array.pref_arr_ActionCall_t);
        activity.prefCRActionInc.setEntryValues(R.array.pref_arr_ActionCall_k);
        // The action is stored as a string key and must match one of pref_arr_ActionCall_k to show
        // a selection.
        activity.prefCRActionInc.setValue(activity.Dh.CallRecSettings().getActionInc());
        activity.prefCRActionInc.setSummary(activity.getSummary(activity.prefCRActionInc));
        activity.prefCRActionInc.setOnPreferenceChangeListener(activity);
        activity.prefCRActionInc.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefCRActionInc);

        // The pause before recording an incoming call is limited to 0 to 30 seconds, half the
        // range of the duration threshold above.
        activity.prefCRValPauseBeforeRecordInc = new SeekBarPreference(activity, null);
        activity.prefCRValPauseBeforeRecordInc.setPersistent(false);
        activity.prefCRValPauseBeforeRecordInc.setTitle(activity.getString(R.string.pref_ValPauseBeforeRecord_t));
        activity.prefCRValPauseBeforeRecordInc.setDialogTitle(activity.prefCRValPauseBeforeRecordInc.getTitle());
        activity.prefCRValPauseBeforeRecordInc.setKey(activity.getString(R.string.pref_ValPauseBeforeRecordInc_k));
        activity.prefCRValPauseBeforeRecordInc.setTemplateValueText(activity.getString(R.string.pref_templateSeekBarSecond));
        activity.prefCRValPauseBeforeRecordInc.setMinValue(0);
        activity.prefCRValPauseBeforeRecordInc.setMaxValue(30);
        // valPause holds the incoming pause here and is reassigned with the outgoing pause further
        // down.
        int valPause = activity.Dh.CallRecSettings().getPauseBeforeRecordInc();
        activity.prefCRValPauseBeforeRecordInc.setValue(valPause);
        activity.prefCRValPauseBeforeRecordInc.setSummary(activity.getSummary(activity.prefCRValPauseBeforeRecordInc));
        activity.prefCRValPauseBeforeRecordInc.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefCRValPauseBeforeRecordInc);

        //Запись исходящих
        PreferenceCategory prefCategory2 = new PreferenceCategory(activity);
        prefCategory2.setTitle(activity.getString(R.string.pref_GrOutCall));
        rootPref.addPreference(prefCategory2);

        // The outgoing source reuses the same entries and entryValues arrays as the incoming one,
        // so both lists always offer the same sources in the same order.
        activity.prefCRAudioSourceOut = new ListPreference(activity);
        activity.prefCRAudioSourceOut.setPersistent(false);
        activity.prefCRAudioSourceOut.setKey(activity.getString(R.string.pref_AudioSourceOut_k));
        activity.prefCRAudioSourceOut.setTitle(activity.getString(R.string.pref_AudioSourceOut_t));
        activity.prefCRAudioSourceOut.setDialogTitle(activity.prefCRAudioSourceOut.getTitle());
        activity.prefCRAudioSourceOut.setEntries(entries);
        activity.prefCRAudioSourceOut.setEntryValues(entryValues);
        activity.prefCRAudioSourceOut.setValue(String.valueOf(activity.Dh.CallRecSettings().getAudioSourceOut()));
        activity.prefCRAudioSourceOut.setSummary(activity.getSummary(activity.prefCRAudioSourceOut));
        activity.prefCRAudioSourceOut.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefCRAudioSourceOut);

        // This is the outgoing counterpart of prefCRActionInc: same arrays, but its value comes
        // from getActionOut and it has its own key.
        activity.prefCRActionOut = new ListPreference(activity);
        activity.prefCRActionOut.setPersistent(false);
        activity.prefCRActionOut.setKey(activity.getString(R.string.pref_ActionOut_k));
        activity.prefCRActionOut.setTitle(activity.getString(R.string.pref_ActionOut_t));
        activity.prefCRActionOut.setDialogTitle(activity.prefCRActionOut.getTitle());
        activity.prefCRActionOut.setEntries(R.array.pref_arr_ActionCall_t);
        activity.prefCRActionOut.setEntryValues(R.array.pref_arr_ActionCall_k);
        activity.prefCRActionOut.setValue(activity.Dh.CallRecSettings().getActionOut());
        activity.prefCRActionOut.setSummary(activity.getSummary(activity.prefCRActionOut));
        activity.prefCRActionOut.setOnPreferenceChangeListener(activity);
        activity.prefCRActionOut.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefCRActionOut);

        // Same 0 to 30 second limits as the incoming pause; only the key and the getter differ.
        activity.prefCRValPauseBeforeRecordOut = new SeekBarPreference(activity, null);
        activity.prefCRValPauseBeforeRecordOut.setPersistent(false);
        activity.prefCRValPauseBeforeRecordOut.setTitle(activity.getString(R.string.pref_ValPauseBeforeRecord_t));
        activity.prefCRValPauseBeforeRecordOut.setDialogTitle(activity.prefCRValPauseBeforeRecordOut.getTitle());
        activity.prefCRValPauseBeforeRecordOut.setKey(activity.getString(R.string.pref_ValPauseBeforeRecordOut_k));
        activity.prefCRValPauseBeforeRecordOut.setTemplateValueText(activity.getString(R.string.pref_templateSeekBarSecond));
        activity.prefCRValPauseBeforeRecordOut.setMinValue(0);
        activity.prefCRValPauseBeforeRecordOut.setMaxValue(30);
        // Reuses valPause, which now holds the outgoing value.
        valPause = activity.Dh.CallRecSettings().getPauseBeforeRecordOut();
        activity.prefCRValPauseBeforeRecordOut.setValue(valPause);
        activity.prefCRValPauseBeforeRecordOut.setSummary(activity.getSummary(activity.prefCRValPauseBeforeRecordOut));
        activity.prefCRValPauseBeforeRecordOut.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefCRValPauseBeforeRecordOut);

        // The non-short-circuit | runs both checks, but the result is the same as with ||: the
        // branch runs if either a free call-recorder or a free voice-recorder type is detected.
        if (Utils.isCallRecFree(activity.Application.getTypeApplication())
                | Utils.isVoiceRecFree(activity.Application.getTypeApplication())) {
            String dopSumm = activity.getString(R.string.pref_OnlyFullVersion_sum);
            activity.prefCRDurationRecordForDel.setIcon(android.R.drawable.ic_lock_lock);
            // The lock icon and this summary replace what getSummary produced above. The summary
            // joins the duration text, formatted with the literal "n" as its argument, and the
            // full-version notice, separated by a space.
            activity.prefCRDurationRecordForDel.setSummary(String.format("%s %s", activity.getString(R.string.pref_DurationRecordForDel_sum, "n"), dopSumm));

            activity.prefCRActionInc.setIcon(android.R.drawable.ic_lock_lock);
            // Both action lists lose their normal summary completely and show only the
            // full-version notice, not the notice appended to the old text.
            activity.prefCRActionInc.setSummary(dopSumm);

            activity.prefCRActionOut.setIcon(android.R.drawable.ic_lock_lock);
            activity.prefCRActionOut.setSummary(dopSumm);
        }

        return rootPref;
    }


    /**
     * Настройки записи
     */
    public static void genPrefSettingsRecord(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {

        // This block only appends to the given screen. genPrefFilterCallRecorder calls it first,
        // so its category comes before that screen's other groups.
        PreferenceCategory prefCategory = new PreferenceCategory(activity);
        prefCategory.setTitle(activity.getString(R.string.pref_GrSettingsRecords));
        rootPref.addPreference(prefCategory);

        activity.prefCRReadHelp = new Preference(activity);
        activity.prefCRReadHelp.setKey(activity.getString(R.string.pref_item_ReadHelp_k));
        activity.prefCRReadHelp.setTitle(activity.getString(R.string.pref_item_ReadHelp_t));
        activity.prefCRReadHelp.setSummary(activity.getString(R.string.pref_item_ReadHelp_sum));
        // The help row works through an explicit Intent to CRHelpActivity and sets no click
        // listener.
        Intent intent = new Intent(activity, CRHelpActivity.class);
        activity.prefCRReadHelp.setIntent(intent);
        rootPref.addPreference(activity.prefCRReadHelp);

        //Тип файла
        activity.prefCRFileType = new ListPreference(activity);
        activity.prefCRFileType.setPersistent(false);
        activity.prefCRFileType.setKey(activity.getString(R.string.pref_CRFileType_k));
        activity.prefCRFileType.setTitle(activity.getString(R.string.pref_FileType_t));
        activity.prefCRFileType.setDialogTitle(activity.prefCRFileType.getTitle());

        CharSequence entries[];
        CharSequence entriesValues[];
        // AAC appears in both arrays only from API 10 (Gingerbread MR1). Older devices are offered
        // AMR and WAV, so a stored AAC value would match no entry there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            entries = new CharSequence[]{activity.getString(R.string.pref_TF_AMR_t), activity.getString(R.string.pref_TF_AAC_t), activity.getString(R.string.pref_TF_WAV_t)};
            entriesValues = new CharSequence[]{activity.getString(R.string.pref_TF_AMR_k), activity.getString(R.string.pref_TF_AAC_k), activity.getString(R.string.pref_TF_WAV_k)};
        } else {
            entries = new CharSequence[]{activity.getString(R.string.pref_TF_AMR_t), activity.getString(R.string.pref_TF_WAV_t)};
            entriesValues = new CharSequence[]{activity.getString(R.string.pref_TF_AMR_k), activity.getString(R.string.pref_TF_WAV_k)};
        }

        activity.prefCRFileType.setEntries(entries);
        activity.prefCRFileType.setEntryValues(entriesValues);
        // The format is read from the call-recording settings and compared with the _k resource
        // strings, not with the labels.
        activity.prefCRFileType.setValue(activity.Dh.CallRecSettings().getFormatFile());
        activity.prefCRFileType.setSummary(activity.getSummary(activity.prefCRFileType));
        activity.prefCRFileType.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefCRFileType);

        //Качество AAC
        activity.prefCRQualityAAC = new ListPreference(activity);
        activity.prefCRQualityAAC.setPersistent(false);
        activity.prefCRQualityAAC.setKey(activity.getString(R.string.pref_CRQualityAAC_k));
        activity.prefCRQualityAAC.setTitle(activity.getString(R.string.pref_CRQualityAAC_t));
        activity.prefCRQualityAAC.setDialogTitle(activity.prefCRQualityAAC.getTitle());
        activity.prefCRQualityAAC.setEntries(R.array.pref_arr_QualityAAC_t);
        activity.prefCRQualityAAC.setEntryValues(R.array.pref_arr_QualityAAC_k);
        activity.prefCRQualityAAC.setValue(activity.Dh.CallRecSettings().getQualityAAC());
        activity.prefCRQualityAAC.setSummary(activity.getSummary(activity.prefCRQualityAAC));
        activity.prefCRQualityAAC.setOnPreferenceChangeListener(activity);
        // The quality lists read prefCRFileType.getValue(), so the file-type list must be filled
        // before them. Only the quality list that matches the current format is enabled; for
        // example, with WAV selected, AAC quality is disabled and WAV quality stays enabled.
        if (!activity.prefCRFileType.getValue().equals(activity.getString(R.string.pref_TF_AAC_k)))
            activity.prefCRQualityAAC.setEnabled(false);
        // AAC quality is built on every API level but attached only from API 10, in step with the
        // AAC option in the file-type list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
            rootPref.addPreference(activity.prefCRQualityAAC);

        //Качество WAV
        activity.prefCRQualityWAV = new ListPreference(activity);
        activity.prefCRQualityWAV.setPersistent(false);
        activity.prefCRQualityWAV.setKey(activity.getString(R.string.pref_CRQualityWAV_k));
        activity.prefCRQualityWAV.setTitle(activity.getString(R.string.pref_CRQualityWAV_t));
        activity.prefCRQualityWAV.setDialogTitle(activity.prefCRQualityWAV.getTitle());
        activity.prefCRQualityWAV.setEntries(R.array.pref_arr_QualityWAV_t);
        activity.prefCRQualityWAV.setEntryValues(R.array.pref_arr_QualityWAV_k);
        activity.prefCRQualityWAV.setValue(activity.Dh.CallRecSettings().getQualityWAV());
        activity.prefCRQualityWAV.setSummary(activity.getSummary(activity.prefCRQualityWAV));
        activity.prefCRQualityWAV.setOnPreferenceChangeListener(activity);
        // The same rule for WAV: enabled only while the selected format equals the WAV key. It is
        // attached on all API levels because WAV is offered on all of them.
        if (!activity.prefCRFileType.getValue().equals(activity.getString(R.string.pref_TF_WAV_k)))
            activity.prefCRQualityWAV.setEnabled(false);
        rootPref.addPreference(activity.prefCRQualityWAV);
    }

    /**
     * Действия с файлами
     */
    public static void genPrefActionsFiles(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {
        new PreferenceCategory(activity);
        // The category opens the auto-clear group that holds the number of days a call recording
        // is kept.
        PreferenceCategory prefCategory1 = new PreferenceCategory(activity);
        prefCategory1.setTitle(activity.getString(R.string.pref_GrAutoClearRecords));
        rootPref.addPreference(prefCategory1);


        //Количество дней хранения
        activity.prefCRAutoClearDay = new EditTextPreference(activity);
        activity.prefCRAutoClearDay.setPersistent(false);
        activity.prefCRAutoClearDay.setPersistent(false);
        activity.prefCRAutoClearDay.setKey(activity.getString(R.string.pref_AutoClearDayCR_k));
        activity.prefCRAutoClearDay.setTitle(activity.getString(R.string.pref_AutoClearDay_t));
        activity.prefCRAutoClearDay.setDialogTitle(activity.prefCRAutoClearDay.getTitle());
        // The stored day count is an int, but EditTextPreference holds text, so it is converted
        // with String.valueOf.
        activity.prefCRAutoClearDay.setText(String.valueOf(activity.Dh.CallRecSettings().getStorageDayRecords()));
        // A number input type makes the dialog offer a numeric keyboard. It does not limit the
        // range, so checking the entered value is left to the change listener.
        activity.prefCRAutoClearDay.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        activity.prefCRAutoClearDay.setSummary(activity.getSummary(activity.prefCRAutoClearDay));
        activity.prefCRAutoClearDay.setOnPreferenceChangeListener(activity);
        activity.prefCRAutoClearDay.setOnPreferenceClickListener(activity);

        // In the free call-recorder type the summary is replaced by the full-version notice alone,
        // without the lock icon the other restricted rows get.
        if ((Utils.isCallRecFree(activity.Application.getTypeApplication()))) {
            String dopSumm = activity.getString(R.string.pref_OnlyFullVersion_sum);
            activity.prefCRAutoClearDay.setSummary(dopSumm);
        }
        rootPref.addPreference(activity.prefCRAutoClearDay);
    }

    /**
     * Настройки интерфейса
     */
    public static void genPrefInterface(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {
        new PreferenceCategory(activity);
        PreferenceCategory prefCategory1 = new PreferenceCategory(activity);
        // Notification options open with this category. The notification-button toggles are kept
        // on their own nested screen, added a few lines below.
        prefCategory1.setTitle(activity.getString(R.string.pref_GrNotify));
        rootPref.addPreference(prefCategory1);

        //Способы отображения уведомления
        activity.prefCRIconRecStatus = new ListPreference(activity);
        activity.prefCRIconRecStatus.setPersistent(false);
        activity.prefCRIconRecStatus.setKey(activity.getString(R.string.pref_IconRecStatus_k));
        activity.prefCRIconRecStatus.setTitle(activity.getString(R.string.pref_IconRecStatus_t));
        activity.prefCRIconRecStatus.setDialogTitle(activity.prefCRIconRecStatus.getTitle());
        activity.prefCRIconRecStatus.setEntries(activity.getResources().getStringArray(R.array.pref_ArrIconRecStatus_t));
        activity.prefCRIconRecStatus.setEntryValues(activity.getResources().getStringArray(R.array.pref_ArrIconRecStatus_k));
        // The way the recording status is shown is stored as a string key and must match
        // pref_ArrIconRecStatus_k.
        activity.prefCRIconRecStatus.setValue(activity.Dh.CallRecSettings().getIconRecStatus());
        activity.prefCRIconRecStatus.setSummary(activity.getSummary(activity.prefCRIconRecStatus));
        activity.prefCRIconRecStatus.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefCRIconRecStatus);

        //Настройки уведомлений
        PreferenceScreen psCRSettingsNotification = mFragmentPreference.createPreferenceScreen(activity);
        psCRSettingsNotification.setKey(activity.getString(R.string.pref_PSCRSettingsNotification_k));
        psCRSettingsNotification.setTitle(activity.getString(R.string.pref_PSSettingsNotification_t));
        genPrefCRSettingsNotification(activity, mFragmentPreference, psCRSettingsNotification);
        rootPref.addPreference(psCRSettingsNotification);

        //Вибрация при появлении уведомления о старте записи
        activity.prefCRVibrationStartRec = new CheckBoxPreference(activity);
        activity.prefCRVibrationStartRec.setPersistent(false);
        activity.prefCRVibrationStartRec.setKey(activity.getString(R.string.pref_CRVibrationStartRec_k));
        activity.prefCRVibrationStartRec.setTitle(activity.getString(R.string.pref_CRVibrationStartRec_t));
        activity.prefCRVibrationStartRec.setSummary(activity.getSummary(activity.prefCRVibrationStartRec));
        activity.prefCRVibrationStartRec.setChecked(activity.Dh.CallRecSettings().getVibrationStartRec());
        activity.prefCRVibrationStartRec.setOnPreferenceChangeListener(activity);
        activity.prefCRVibrationStartRec.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefCRVibrationStartRec);

        //Всплывающая подсказка
        activity.prefTickerNotificationCR = new CheckBoxPreference(activity);
        activity.prefTickerNotificationCR.setPersistent(false);
        activity.prefTickerNotificationCR.setKey(activity.getString(R.string.pref_TickerNotificationCR_k));
        activity.prefTickerNotificationCR.setTitle(activity.getString(R.string.pref_TickerNotificationCR_t));
        // This toggle gets no summary, so only its title and checkbox are shown.
        activity.prefTickerNotificationCR.setChecked(activity.Dh.CallRecSettings().getTickerNotification());
        activity.prefTickerNotificationCR.setOnPreferenceChangeListener(activity);
        activity.prefTickerNotificationCR.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefTickerNotificationCR);

        //Спрашивать что делать с записью после остановки
        activity.prefCRShowDlgSaveRecord = new CheckBoxPreference(activity);
        activity.prefCRShowDlgSaveRecord.setPersistent(false);
        activity.prefCRShowDlgSaveRecord.setKey(activity.getString(R.string.pref_ShowDlgSaveRecord_k));
        activity.prefCRShowDlgSaveRecord.setTitle(activity.getString(R.string.pref_ShowDlgSaveRecord_t));
        activity.prefCRShowDlgSaveRecord.setSummary(activity.getSummary(activity.prefCRShowDlgSaveRecord));
        activity.prefCRShowDlgSaveRecord.setChecked(activity.Dh.CallRecSettings().getShowDlgSaveRecord());
        activity.prefCRShowDlgSaveRecord.setOnPreferenceChangeListener(activity);
        activity.prefCRShowDlgSaveRecord.setOnPreferenceClickListener(activity);
        // For the free call-recorder type, the lock icon is set and the notice is appended after
        // the existing summary, so the original text is kept.
        if (Utils.isCallRecFree(activity.Application.getTypeApplication())) {
            String dopSumm = activity.getString(R.string.pref_OnlyFullVersion_sum);
            activity.prefCRShowDlgSaveRecord.setIcon(android.R.drawable.ic_lock_lock);
            activity.prefCRShowDlgSaveRecord.setSummary(String.format("%s %s", activity.prefCRShowDlgSaveRecord.getSummary(), dopSumm));
        }
        rootPref.addPreference(activity.prefCRShowDlgSaveRecord);

        //Уведомаление об ошибках в процессе записи звонка
        activity.prefNotifyErrRecord = new ListPreference(activity);
        activity.prefNotifyErrRecord.setPersistent(false);
        activity.prefNotifyErrRecord.setKey(activity.getString(R.string.pref_NotifyErrRecord_k));
        activity.prefNotifyErrRecord.setTitle(activity.getString(R.string.pref_NotifyErrRecord_t));
        activity.prefNotifyErrRecord.setDialogTitle(activity.prefNotifyErrRecord.getTitle());
        activity.prefNotifyErrRecord.setEntries(activity.getResources().getStringArray(R.array.pref_ArrNotifyErrRecord_t));
        activity.prefNotifyErrRecord.setEntryValues(activity.getResources().getStringArray(R.array.pref_ArrNotifyErrRecord_k));
        // The error-notification mode is another string key and must match
        // pref_ArrNotifyErrRecord_k to be shown as selected.
        activity.prefNotifyErrRecord.setValue(activity.Dh.CallRecSettings().getNotifyErrorRecord());
        activity.prefNotifyErrRecord.setSummary(activity.getSummary(activity.prefNotifyErrRecord));
        activity.prefNotifyErrRecord.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefNotifyErrRecord);
    }

    /**
     * Настройка уведомлений
     */
    public static void genPrefCRSettingsNotification(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {
        // The three toggles below decide whether the edit, favourite and add-mark buttons are
        // shown in the call-recorder notification. Each reads its state from CallRecSettings.
        PreferenceCategory prefCategory = new PreferenceCategory(activity);
        prefCategory.setTitle(activity.getString(R.string.pref_GrSettingsNotification));
        rootPref.addPreference(prefCategory);

        //Изменить
        activity.prefCREditBtn = new CheckBoxPreference(activity);
        activity.prefCREditBtn.setPersistent(false);
        activity.prefCREditBtn.setKey(activity.getString(R.string.pref_CRBtnEditVisible_k));
        activity.prefCREditBtn.setTitle(activity.getString(R.string.pref_BtnEditVisible_t));
        activity.prefCREditBtn.setSummary(activity.getSummary(activity.prefCREditBtn));
        // The value comes from getEditNotifBtn. Persistence is off, so only the listeners can
        // store a change.
        activity.prefCREditBtn.setChecked(activity.Dh.CallRecSettings().getEditNotifBtn());
        activity.prefCREditBtn.setOnPreferenceChangeListener(activity);
        activity.prefCREditBtn.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefCREditBtn);

        //В избранное
        activity.prefCRFavBtn = new CheckBoxPreference(activity);
        activity.prefCRFavBtn.setPersistent(false);
        activity.prefCRFavBtn.setKey(activity.getString(R.string.pref_CRBtnFavVisible_k));
        activity.prefCRFavBtn.setTitle(activity.getString(R.string.pref_BtnFavVisible_t));
        activity.prefCRFavBtn.setSummary(activity.getSummary(activity.prefCRFavBtn));
        // The favourite button uses a separate key from the voice-recorder version but the same
        // title resource.
        activity.prefCRFavBtn.setChecked(activity.Dh.CallRecSettings().getFavNotifBtn());
        activity.prefCRFavBtn.setOnPreferenceChangeListener(activity);
        activity.prefCRFavBtn.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefCRFavBtn);

        //Добавить метку
        activity.prefCRAddMarkBtn = new CheckBoxPreference(activity);
        activity.prefCRAddMarkBtn.setPersistent(false);
        activity.prefCRAddMarkBtn.setKey(activity.getString(R.string.pref_CRBtnAddMarkVisible_k));
        activity.prefCRAddMarkBtn.setTitle(activity.getString(R.string.pref_BtnAddMarkVisible_t));
        activity.prefCRAddMarkBtn.setSummary(activity.getSummary(activity.prefCRAddMarkBtn));
        // The add-mark button follows the same pattern as the two toggles above it.
        activity.prefCRAddMarkBtn.setChecked(activity.Dh.CallRecSettings().getAddMarkNotifBtn());
        activity.prefCRAddMarkBtn.setOnPreferenceChangeListener(activity);
        activity.prefCRAddMarkBtn.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefCRAddMarkBtn);
    }

    /**
     * Настройка уведомлений
     */
    public static void genPrefVRSettingsNotification(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {
        // This is the voice-recorder copy of genPrefCRSettingsNotification. The titles are the
        // same, but the keys are VR-specific and the values are read from VoiceRecSettings, so the
        // two sets never share state.
        PreferenceCategory prefCategory = new PreferenceCategory(activity);
        prefCategory.setTitle(activity.getString(R.string.pref_GrSettingsNotification));
        rootPref.addPreference(prefCategory);

        //Изменить
        activity.prefVREditBtn = new CheckBoxPreference(activity);
        activity.prefVREditBtn.setPersistent(false);
        activity.prefVREditBtn.setKey(activity.getString(R.string.pref_VRBtnEditVisible_k));
        activity.prefVREditBtn.setTitle(activity.getString(R.string.pref_BtnEditVisible_t));
        activity.prefVREditBtn.setSummary(activity.getSummary(activity.prefVREditBtn));
        // Read from VoiceRecSettings, not CallRecSettings; mixing them up would show the other
        // recorder's value.
        activity.prefVREditBtn.setChecked(activity.Dh.VoiceRecSettings().getEditNotifBtn());
        activity.prefVREditBtn.setOnPreferenceChangeListener(activity);
        activity.prefVREditBtn.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefVREditBtn);

        //В избранное
        activity.prefVRFavBtn = new CheckBoxPreference(activity);
        activity.prefVRFavBtn.setPersistent(false);
        activity.prefVRFavBtn.setKey(activity.getString(R.string.pref_VRBtnFavVisible_k));
        activity.prefVRFavBtn.setTitle(activity.getString(R.string.pref_BtnFavVisible_t));
        activity.prefVRFavBtn.setSummary(activity.getSummary(activity.prefVRFavBtn));
        activity.prefVRFavBtn.setChecked(activity.Dh.VoiceRecSettings().getFavNotifBtn());
        activity.prefVRFavBtn.setOnPreferenceChangeListener(activity);
        activity.prefVRFavBtn.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefVRFavBtn);

        //Добавить метку
        activity.prefVRAddMarkBtn = new CheckBoxPreference(activity);
        activity.prefVRAddMarkBtn.setPersistent(false);
        activity.prefVRAddMarkBtn.setKey(activity.getString(R.string.pref_VRBtnAddMarkVisible_k));
        activity.prefVRAddMarkBtn.setTitle(activity.getString(R.string.pref_BtnAddMarkVisible_t));
        activity.prefVRAddMarkBtn.setSummary(activity.getSummary(activity.prefVRAddMarkBtn));
        activity.prefVRAddMarkBtn.setChecked(activity.Dh.VoiceRecSettings().getAddMarkNotifBtn());
        activity.prefVRAddMarkBtn.setOnPreferenceChangeListener(activity);
        activity.prefVRAddMarkBtn.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefVRAddMarkBtn);
    }

    /**
     * Управление жестами
     */
    public static void genPrefCRGestureControl(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {
        // Shake gestures for call recording: starting a recording, adding a mark, and a
        // calibration row.
        PreferenceCategory prefCategory = new PreferenceCategory(activity);
        prefCategory.setTitle(activity.getString(R.string.pref_GrGestureControl));
        rootPref.addPreference(prefCategory);

        //Управление записью "Встряхиванием"
        activity.prefCRShakeStartRec = new CheckBoxPreference(activity);
        activity.prefCRShakeStartRec.setPersistent(false);
        activity.prefCRShakeStartRec.setKey(activity.getString(R.string.pref_CRShakeStartRec_k));
        activity.prefCRShakeStartRec.setTitle(activity.getString(R.string.pref_CRShakeStartRec_t));
        activity.prefCRShakeStartRec.setSummary(activity.getSummary(activity.prefCRShakeStartRec));
        // The shake-to-record state is loaded from CallRecSettings. For the free type the lock
        // icon and notice are added below, but the checkbox stays enabled.
        activity.prefCRShakeStartRec.setChecked(activity.Dh.CallRecSettings().getShakeStartRec());
        activity.prefCRShakeStartRec.setOnPreferenceChangeListener(activity);
        activity.prefCRShakeStartRec.setOnPreferenceClickListener(activity);
        if (Utils.isCallRecFree(activity.Application.getTypeApplication())) {
            String dopSumm = activity.getString(R.string.pref_OnlyFullVersion_sum);
            activity.prefCRShakeStartRec.setIcon(android.R.drawable.ic_lock_lock);
            activity.prefCRShakeStartRec.setSummary(String.format("%s %s", activity.prefCRShakeStartRec.getSummary(), dopSumm));
        }
        rootPref.addPreference(activity.prefCRShakeStartRec);

        //Добавить метку встряхиванием
        activity.prefCRShakeAddMark = new CheckBoxPreference(activity);
        activity.prefCRShakeAddMark.setPersistent(false);
        activity.prefCRShakeAddMark.setKey(activity.getString(R.string.pref_CRShakeAddMark_k));
        activity.prefCRShakeAddMark.setTitle(activity.getString(R.string.pref_CRShakeAddMark_t));
        activity.prefCRShakeAddMark.setSummary(activity.getSummary(activity.prefCRShakeAddMark));
        activity.prefCRShakeAddMark.setChecked(activity.Dh.CallRecSettings().getShakeAddMark());
        activity.prefCRShakeAddMark.setOnPreferenceChangeListener(activity);
        activity.prefCRShakeAddMark.setOnPreferenceClickListener(activity);
        // Shake-to-mark in the free call-recorder type gets its own extra summary text and no lock
        // icon, unlike shake-to-record.
        if (Utils.isCallRecFree(activity.Application.getTypeApplication())) {
            String dopSumm = activity.getString(R.string.pref_CRShakeAddMarkFree_sum);
            activity.prefCRShakeAddMark.setSummary(String.format("%s %s", activity.prefCRShakeAddMark.getSummary(), dopSumm));
        }
        rootPref.addPreference(activity.prefCRShakeAddMark);

        //Калибровка датчика
        activity.prefCRCalibrationSensorShake = new Preference(activity);
        // The calibration row is a plain Preference with no value of its own, so
        // setPersistent(false) changes nothing here. Its action depends entirely on the activity's
        // click listener.
        activity.prefCRCalibrationSensorShake.setPersistent(false);
        activity.prefCRCalibrationSensorShake.setKey(activity.getString(R.string.pref_CRCalibrationSensorShake_k));
        activity.prefCRCalibrationSensorShake.setTitle(activity.getString(R.string.pref_CRCalibrationSensorShake_t));
        activity.prefCRCalibrationSensorShake.setSummary(activity.getSummary(activity.prefCRCalibrationSensorShake));
        activity.prefCRCalibrationSensorShake.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefCRCalibrationSensorShake);
    }

    /**
     * Управление жестами (запись голоса)
     */
    public static void genPrefVRGestureControl(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {
        // The voice recorder offers only shake-to-mark and calibration; there is no
        // shake-to-record counterpart.
        PreferenceCategory prefCategory = new PreferenceCategory(activity);
        prefCategory.setTitle(activity.getString(R.string.pref_GrGestureControl));
        rootPref.addPreference(prefCategory);

        //Добавить метку встряхиванием
        activity.prefVRShakeAddMark = new CheckBoxPreference(activity);
        activity.prefVRShakeAddMark.setPersistent(false);
        activity.prefVRShakeAddMark.setKey(activity.getString(R.string.pref_VRShakeAddMark_k));
        activity.prefVRShakeAddMark.setTitle(activity.getString(R.string.pref_VRShakeAddMark_t));
        activity.prefVRShakeAddMark.setSummary(activity.getSummary(activity.prefVRShakeAddMark));
        activity.prefVRShakeAddMark.setChecked(activity.Dh.VoiceRecSettings().getShakeAddMark());
        activity.prefVRShakeAddMark.setOnPreferenceChangeListener(activity);
        activity.prefVRShakeAddMark.setOnPreferenceClickListener(activity);
        // For the free voice-recorder type, pref_VRShakeAddMarkFree_sum is appended to the
        // existing summary without a lock icon.
        if (Utils.isVoiceRecFree(activity.Application.getTypeApplication())) {
            String dopSumm = activity.getString(R.string.pref_VRShakeAddMarkFree_sum);
            activity.prefVRShakeAddMark.setSummary(String.format("%s %s", activity.prefVRShakeAddMark.getSummary(), dopSumm));
        }
        rootPref.addPreference(activity.prefVRShakeAddMark);

        //Калибровка датчика
        activity.prefVRCalibrationSensorShake = new Preference(activity);
        // The same role as the call-recorder calibration row, with a VR-specific key and title.
        activity.prefVRCalibrationSensorShake.setPersistent(false);
        activity.prefVRCalibrationSensorShake.setKey(activity.getString(R.string.pref_VRCalibrationSensorShake_k));
        activity.prefVRCalibrationSensorShake.setTitle(activity.getString(R.string.pref_VRCalibrationSensorShake_t));
        activity.prefVRCalibrationSensorShake.setSummary(activity.getSummary(activity.prefVRCalibrationSensorShake));
        activity.prefVRCalibrationSensorShake.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefVRCalibrationSensorShake);
    }

    /**
     * Внутренние метки записи
     */
    public static void genPrefCRMark(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {
    }

    /**
     * Параметры диктофона
     */
    public static void genPrefVoiceRecorder(CVRSettingsActivity activity, PreferenceManager mFragmentPreference, PreferenceScreen rootPref) {

        // This is the voice-recorder section: file format and quality, gestures, notifications,
        // then auto-clear, all read from VoiceRecSettings.
        PreferenceCategory prefCategory = new PreferenceCategory(activity);
        prefCategory.setTitle(activity.getString(R.string.pref_GrVRSettingsRecords));
        rootPref.addPreference(prefCategory);

        //Тип файла
        activity.prefVRFileType = new ListPreference(activity);
        activity.prefVRFileType.setPersistent(false);
        activity.prefVRFileType.setKey(activity.getString(R.string.pref_VRFileType_k));
        activity.prefVRFileType.setTitle(activity.getString(R.string.pref_FileType_t));
        activity.prefVRFileType.setDialogTitle(activity.prefVRFileType.getTitle());
        CharSequence entries[];
        CharSequence entriesValues[];
        // The API-level split is the same as for the call recorder: AAC is offered only from API
        // 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            entries = new CharSequence[]{activity.getString(R.string.pref_TF_AMR_t), activity.getString(R.string.pref_TF_AAC_t), activity.getString(R.string.pref_TF_WAV_t)};
            entriesValues = new CharSequence[]{activity.getString(R.string.pref_TF_AMR_k), activity.getString(R.string.pref_TF_AAC_k), activity.getString(R.string.pref_TF_WAV_k)};
        } else {
            entries = new CharSequence[]{activity.getString(R.string.pref_TF_AMR_t), activity.getString(R.string.pref_TF_WAV_t)};
            entriesValues = new CharSequence[]{activity.getString(R.string.pref_TF_AMR_k), activity.getString(R.string.pref_TF_WAV_k)};
        }

        activity.prefVRFileType.setEntries(entries);
        activity.prefVRFileType.setEntryValues(entriesValues);
        activity.prefVRFileType.setValue(activity.Dh.VoiceRecSettings().getFormatFile());
        activity.prefVRFileType.setSummary(activity.getSummary(activity.prefVRFileType));
        activity.prefVRFileType.setOnPreferenceChangeListener(activity);
        rootPref.addPreference(activity.prefVRFileType);

        //Качество AAC
        activity.prefVRQualityAAC = new ListPreference(activity);
        activity.prefVRQualityAAC.setPersistent(false);
        activity.prefVRQualityAAC.setKey(activity.getString(R.string.pref_VRQualityAAC_k));
        activity.prefVRQualityAAC.setTitle(activity.getString(R.string.pref_VRQualityAAC_t));
        activity.prefVRQualityAAC.setDialogTitle(activity.prefVRQualityAAC.getTitle());
        activity.prefVRQualityAAC.setEntries(R.array.pref_arr_QualityAAC_t);
        activity.prefVRQualityAAC.setEntryValues(R.array.pref_arr_QualityAAC_k);
        activity.prefVRQualityAAC.setValue(activity.Dh.VoiceRecSettings().getQualityAAC());
        activity.prefVRQualityAAC.setSummary(activity.getSummary(activity.prefVRQualityAAC));
        activity.prefVRQualityAAC.setOnPreferenceChangeListener(activity);
        // As in genPrefSettingsRecord, prefVRFileType must be filled first, because its current
        // value decides which quality list is enabled.
        if (!activity.prefVRFileType.getValue().equals(activity.getString(R.string.pref_TF_AAC_k)))
            activity.prefVRQualityAAC.setEnabled(false);
        // VR AAC quality is attached only from API 10, matching the file-type options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
            rootPref.addPreference(activity.prefVRQualityAAC);

        //Качество WAV
        activity.prefVRQualityWAV = new ListPreference(activity);
        activity.prefVRQualityWAV.setPersistent(false);
        activity.prefVRQualityWAV.setKey(activity.getString(R.string.pref_VRQualityWAV_k));
        activity.prefVRQualityWAV.setTitle(activity.getString(R.string.pref_VRQualityWAV_t));
        activity.prefVRQualityWAV.setDialogTitle(activity.prefVRQualityWAV.getTitle());
        activity.prefVRQualityWAV.setEntries(R.array.pref_arr_QualityWAV_t);
        activity.prefVRQualityWAV.setEntryValues(R.array.pref_arr_QualityWAV_k);
        activity.prefVRQualityWAV.setValue(activity.Dh.VoiceRecSettings().getQualityWAV());
        activity.prefVRQualityWAV.setSummary(activity.getSummary(activity.prefVRQualityWAV));
        activity.prefVRQualityWAV.setOnPreferenceChangeListener(activity);
        // WAV quality is enabled only while WAV is the selected format, and it is attached on
        // every API level.
        if (!activity.prefVRFileType.getValue().equals(activity.getString(R.string.pref_TF_WAV_k)))
            activity.prefVRQualityWAV.setEnabled(false);
        rootPref.addPreference(activity.prefVRQualityWAV);

        // The gesture category is placed between the quality lists and the notification category,
        // so its position depends on this call staying here.
        genPrefVRGestureControl(activity, mFragmentPreference, rootPref);

        //Уведомления
        PreferenceCategory prefCategory1 = new PreferenceCategory(activity);
        prefCategory1.setTitle(activity.getString(R.string.pref_GrNotify));
        rootPref.addPreference(prefCategory1);

        //Показывать уведомление после остановки записи
        activity.prefVRAlwaysNotification = new CheckBoxPreference(activity);
        // For the free voice-recorder type, the lock icon and notice are added below after the
        // normal summary has been set.
        activity.prefVRAlwaysNotification.setPersistent(false);
        activity.prefVRAlwaysNotification.setKey(activity.getString(R.string.pref_AlwaysNotificationVR_k));
        activity.prefVRAlwaysNotification.setTitle(activity.getString(R.string.pref_AlwaysNotificationVR_t));
        activity.prefVRAlwaysNotification.setSummary(activity.getSummary(activity.prefVRAlwaysNotification));
        activity.prefVRAlwaysNotification.setChecked(activity.Dh.VoiceRecSettings().getAlwaysNotification());
        activity.prefVRAlwaysNotification.setOnPreferenceChangeListener(activity);
        activity.prefVRAlwaysNotification.setOnPreferenceClickListener(activity);
        if (Utils.isVoiceRecFree(activity.Application.getTypeApplication())) {
            String dopSumm = activity.getString(R.string.pref_OnlyFullVersion_sum);
            activity.prefVRAlwaysNotification.setIcon(android.R.drawable.ic_lock_lock);
            activity.prefVRAlwaysNotification.setSummary(String.format("%s %s", activity.prefVRAlwaysNotification.getSummary(), dopSumm));
        }
        rootPref.addPreference(activity.prefVRAlwaysNotification);

        //Всплывающая подсказка
        activity.prefTickerNotificationVR = new CheckBoxPreference(activity);
        activity.prefTickerNotificationVR.setPersistent(false);
        activity.prefTickerNotificationVR.setKey(activity.getString(R.string.pref_TickerNotificationVR_k));
        activity.prefTickerNotificationVR.setTitle(activity.getString(R.string.pref_TickerNotificationVR_t));
        // Like the call-recorder ticker toggle, this one has no summary.
        activity.prefTickerNotificationVR.setChecked(activity.Dh.VoiceRecSettings().getTickerNotification());
        activity.prefTickerNotificationVR.setOnPreferenceChangeListener(activity);
        activity.prefTickerNotificationVR.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefTickerNotificationVR);

        //Настройки уведомлений
        PreferenceScreen psVRSettingsNotification = mFragmentPreference.createPreferenceScreen(activity);
        // The nested notification-button screen is filled by genPrefVRSettingsNotification before
        // it is attached, the same way as in genPrefInterface.
        psVRSettingsNotification.setKey(activity.getString(R.string.pref_PSVRSettingsNotification_k));
        psVRSettingsNotification.setTitle(activity.getString(R.string.pref_PSSettingsNotification_t));
        genPrefVRSettingsNotification(activity, mFragmentPreference, psVRSettingsNotification);
        rootPref.addPreference(psVRSettingsNotification);

        PreferenceCategory prefCategory2 = new PreferenceCategory(activity);
        // The auto-clear group closes the voice-recorder screen.
        prefCategory2.setTitle(activity.getString(R.string.pref_GrAutoClearRecords));
        rootPref.addPreference(prefCategory2);

        //Количество дней хранения
        activity.prefVRAutoClearDay = new EditTextPreference(activity);
        activity.prefVRAutoClearDay.setPersistent(false);
        activity.prefVRAutoClearDay.setPersistent(false);
        activity.prefVRAutoClearDay.setKey(activity.getString(R.string.pref_AutoClearDayVR_k));
        activity.prefVRAutoClearDay.setTitle(activity.getString(R.string.pref_AutoClearDay_t));
        activity.prefVRAutoClearDay.setDialogTitle(activity.prefVRAutoClearDay.getTitle());
        // The day count is converted from int to text. The numeric input type on the next line
        // limits the keyboard, not the range.
        activity.prefVRAutoClearDay.setText(String.valueOf(activity.Dh.VoiceRecSettings().getStorageDayRecords()));
        activity.prefVRAutoClearDay.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        activity.prefVRAutoClearDay.setSummary(activity.getSummary(activity.prefVRAutoClearDay));
        activity.prefVRAutoClearDay.setOnPreferenceChangeListener(activity);
        activity.prefVRAutoClearDay.setOnPreferenceClickListener(activity);
        // For the free voice-recorder type the summary becomes only the full-version notice, with
        // no lock icon.
        if ((Utils.isVoiceRecFree(activity.Application.getTypeApplication()))) {
            String dopSumm = activity.getString(R.string.pref_OnlyFullVersion_sum);
            activity.prefVRAutoClearDay.setSummary(dopSumm);
        }
        rootPref.addPreference(activity.prefVRAutoClearDay);
    }

    /**
     * Fills a debug screen: a logs category titled with the current log directory size, a logging
     * toggle, and rows to clear and send logs. All three react only through the activity's click
     * listener.
     */
    public static void genPrefDebug(CVRSettingsActivity activity, PreferenceManager preferenceManager, PreferenceScreen rootPref) {
        PreferenceCategory prefCategory1 = new PreferenceCategory(activity);
        // The title is computed once, when the screen is built, so it does not follow later
        // changes to the log files by itself.
        prefCategory1.setTitle(generateGrLogsTitle(activity));
        prefCategory1.setKey(activity.getString(R.string.pref_GrLogs_k));
        // The category is kept in an activity field and has a key. Since generateGrLogsTitle is
        // public, the same title can be computed again for this stored category.
        activity.prefGRLogs = prefCategory1;
        rootPref.addPreference(activity.prefGRLogs);

        activity.prefLogs = new CheckBoxPreference(activity);
        activity.prefLogs.setPersistent(false);
        activity.prefLogs.setKey(activity.getString(R.string.pref_Logs_k));
        activity.prefLogs.setTitle(activity.getString(R.string.pref_Logs_t));
        activity.prefLogs.setSummary(activity.getSummary(activity.prefLogs));
        // The logging flag comes from the general settings, not from either recorder's settings.
        activity.prefLogs.setChecked(activity.Dh.GeneralSettings().getLogs());
        // getSummary runs a second time after setChecked, so the summary kept is the one computed
        // with the loaded checked state.
        activity.prefLogs.setSummary(activity.getSummary(activity.prefLogs));
        activity.prefLogs.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefLogs);

        // The clear-logs row has a fixed summary from resources instead of a computed one.
        activity.prefClearLogs = new Preference(activity);
        activity.prefClearLogs.setKey(activity.getString(R.string.pref_ClearLogs_k));
        activity.prefClearLogs.setTitle(activity.getString(R.string.pref_ClearLogs_t));
        activity.prefClearLogs.setSummary(activity.getString(R.string.pref_ClearLogs_sum));
        activity.prefClearLogs.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefClearLogs);

        // The send-logs row has no summary; only its title and click listener are set.
        activity.prefSendLogs = new Preference(activity);
        activity.prefSendLogs.setKey(activity.getString(R.string.pref_SendLogs_k));
        activity.prefSendLogs.setTitle(activity.getString(R.string.pref_SendLogs_t));
        activity.prefSendLogs.setOnPreferenceClickListener(activity);
        rootPref.addPreference(activity.prefSendLogs);

    }

    /**
     * Works like generateGrActionsFilesTitle, but measures the log tracing directory and uses the
     * logs label. With labels A and B and a formatted size S it returns "A (B: S)".
     */
    public static String generateGrLogsTitle(CVRSettingsActivity activity) {
        // The log directory path comes through getSharedPrefSettings, not directly from
        // GeneralSettings as the output directory does.
        File dir = new File(activity.Dh.GeneralSettings().getSharedPrefSettings().getOutputDirLogsTracing());
        long size = FileUtils.sizeOf(dir);

        // The size is measured by a recursive, synchronous walk on the calling thread, so the cost
        // grows with the number of log files.
        return String.format("%s (%s: %s)", activity.getString(R.string.pref_GrLogs),
                activity.getString(R.string.txt_Size),
                Utils.getFileSizeForView(activity, size, true));
    }

}
