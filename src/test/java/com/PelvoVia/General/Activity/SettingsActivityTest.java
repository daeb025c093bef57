/*
 * Opens the settings activity of either variant with an intent whose action names a preference
 * screen, taps its preferences, answers the dialogs they open and checks the values saved through
 * DataHelper. open() builds and sets up the activity, screenOf() reaches the PreferenceFragment
 * shown in the content view, and tap() and pressOk() idle the main looper after each click so
 * dialogs and their listeners run before the asserts. Tests marked with CVRApplication run the
 * full variant; the rest open the free settings activity. Some tests also follow what a preference
 * starts: a service, a send intent or the shake calibration screen.
 */
package com.PelvoVia.General.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;

import com.PelvoVia.CallRecorder.Activity.CRHelpActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Service.AutoClearIService;
import com.PelvoVia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The settings screens as the drawer and the root headers open them, in both variants. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The screen name is appended, for example ACTION + "DICTAPHONE"; the root headers use the
     * same form, as the CALL_RECORD check shows.
     */
    private static final String ACTION = "com.PelvoVia.General.Activity.action.ACTION_PREF_";

    private static CVRSettingsActivity open(Class<? extends CVRSettingsActivity> cls, String screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // With no screen the intent carries no action, which opens the root headers.
        if (screen != null)
            intent.setAction(ACTION + screen);
        // setup() brings the activity to resumed, so its preference fragment is attached before
        // screenOf() looks it up.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static PreferenceScreen screenOf(CVRSettingsActivity activity) {
        // The preference fragment is looked up by the content view id; the cast fails if another
        // kind of fragment sits there.
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    /** Taps an item as the list does, then lets its dialogs open or close. */
    private static void tap(CVRSettingsActivity activity, Preference preference) {
        // Passes the shown screen, as the list does when a row is tapped.
        preference.performClick(screenOf(activity));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressOk() {
        // Presses OK on the most recent alert dialog only, so it must be called right after the
        // tap that opened it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(PreferenceScreen screen) {
        // Titles come back in screen order, so the list comparisons below also check the order of
        // sections.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            titles.add(screen.getPreference(i).getTitle().toString());
        return titles;
    }

    private static DataHelper dh() {
        return ((CVRApplication) RuntimeEnvironment.getApplication()).Model();
    }

    @Test
    @Config(application = CVRApplication.class)
    public void fullRootOffersEverySection() {
        PreferenceScreen root = screenOf(open(CVRSettingsActivity.class, null));
        // Five sections; the call recording entry at index 1 opens its screen by action.
        assertEquals(Arrays.asList("General", "Call recording", "Dictaphone", "Debug", "Rate the app"), titles(root));
        assertEquals(ACTION + "CALL_RECORD", root.getPreference(1).getIntent().getAction());
    }

    @Test
    public void freeVoiceRootHasNoCallSection() {
        PreferenceScreen root = screenOf(open(CVRFreeSettingsActivity.class, null));
        assertEquals(Arrays.asList("General", "Dictaphone", "Debug", "Rate the app"), titles(root));
        // In the free variant the Dictaphone entry at index 1 names the free activity by class
        // rather than by action.
        assertEquals(CVRFreeSettingsActivity.class.getName(), root.getPreference(1).getIntent().getComponent().getClassName());
    }

    @Test
    public void listAndCheckBoxChangesAreSaved() {
        CVRSettingsActivity activity = open(CVRFreeSettingsActivity.class, "DICTAPHONE");
        tap(activity, activity.prefVRFileType);
        // Picks the third entry of the file type list, which the asserts below expect to be WAV.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value is lowercase "wav" while the summary shows "WAV".
        assertEquals("wav", dh().VoiceRecSettings().getFormatFile());
        assertEquals("WAV", activity.prefVRFileType.getSummary());
        // Only the quality option that matches the chosen format stays enabled.
        assertTrue(activity.prefVRQualityWAV.isEnabled());
        assertFalse(activity.prefVRQualityAAC.isEnabled());

        // A single tap is expected to turn the shake-to-mark option on.
        tap(activity, activity.prefVRShakeAddMark);
        assertTrue(dh().VoiceRecSettings().getShakeAddMark());
    }

    @Test
    @Config(application = CVRApplication.class)
    public void seekBarChangeIsSaved() {
        CVRSettingsActivity activity = open(CVRSettingsActivity.class, "FILTER_CALL_RECORDER");
        tap(activity, activity.prefCRValPauseBeforeRecordInc);
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.psb_sbValue)).setProgress(12);
        pressOk();
        assertEquals(12, dh().CallRecSettings().getPauseBeforeRecordInc());
        // Twelve seconds are saved as 12 and shown as "12 s".
        assertEquals("12 s", activity.prefCRValPauseBeforeRecordInc.getSummary());
    }

    @Test
    @Config(application = CVRApplication.class)
    public void dayCountIsSavedAndRearmsAutoClear() {
        CVRSettingsActivity activity = open(CVRSettingsActivity.class, "CALL_RECORD");
        tap(activity, activity.prefCRAutoClearDay);
        // The text is typed after the dialog opens; the number is saved only when OK is pressed.
        activity.prefCRAutoClearDay.getEditText().setText("7");
        pressOk();
        assertEquals(7, dh().CallRecSettings().getStorageDayRecords());
        // Saving the day count is expected to start the auto-clear service for call records.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AutoClearIService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.PelvoVia.General.Service.action.CLEAR_CALL_RECORDS", started.getAction());
    }

    @Test
    public void freeVariantRefusesALockedOption() {
        CVRSettingsActivity activity = open(CVRFreeSettingsActivity.class, "DICTAPHONE");
        // In the free variant the tap is refused: the box stays unchecked, nothing is saved, and a
        // "Full version" dialog appears.
        tap(activity, activity.prefVRAlwaysNotification);
        assertFalse(activity.prefVRAlwaysNotification.isChecked());
        assertFalse(dh().VoiceRecSettings().getAlwaysNotification());
        assertEquals("Full version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    @Config(application = CVRApplication.class)
    public void filterActionOpensTheFilterScreen() {
        CVRSettingsActivity activity = open(CVRSettingsActivity.class, "FILTER_CALL_RECORDER");
        // The filter action is expected to show the screen whose key is the filter header key.
        assertEquals(activity.getString(R.string.pref_header_Filter_CallRecord_k), screenOf(activity).getKey());
        assertEquals("Call recorder filter", activity.getTitle());
        assertEquals(CRHelpActivity.class.getName(), activity.prefCRReadHelp.getIntent().getComponent().getClassName());
    }

    @Test
    public void sendLogsHandsOutEachLogFile() throws Exception {
        File dir = new File(dh().GeneralSettings().getSharedPrefSettings().getOutputDirLogsTracing());
        dir.mkdirs();
        File first = new File(dir, "a.log"), second = new File(dir, "b.log");
        // The assert fails if either log file already exists.
        assertTrue(first.createNewFile() && second.createNewFile());
        CVRSettingsActivity activity = open(CVRFreeSettingsActivity.class, "DEBUG");
        tap(activity, activity.prefSendLogs);
        // The started intent carries the send intent in its EXTRA_INTENT extra, as a chooser does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Compared as sets, so the order of the files does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(first), Uri.fromFile(second))),
                new HashSet<>(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void calibrationSavesItsValues() {
        CVRSettingsActivity activity = open(CVRFreeSettingsActivity.class, "DICTAPHONE");
        tap(activity, activity.prefVRCalibrationSensorShake);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The calibration screen is built from the intent the tap started.
        ActivityController<CalibrationSensorShake> calibration = Robolectric.buildActivity(CalibrationSensorShake.class, intent).setup();
        ((SeekBar) calibration.get().findViewById(R.id.acs_sbSensitivity)).setProgress(20);
        ((SeekBar) calibration.get().findViewById(R.id.acs_sbNumberMovements)).setProgress(5);
        ((SeekBar) calibration.get().findViewById(R.id.acs_sbShakeDuration)).setProgress(12);
        // Values are expected to be saved by the time the screen is paused and stopped.
        calibration.pause().stop();
        assertEquals(20, dh().GeneralSettings().getShakeSensitivityValue());
        assertEquals(5, dh().GeneralSettings().getShakeNumberMovements());
        // The duration bar stores its progress times 100: 12 becomes 1200, while sensitivity 20
        // and movements 5 are stored as set.
        assertEquals(1200, dh().GeneralSettings().getShakeDuration());
    }
}
