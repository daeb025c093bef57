/*
 * Runs the app's background work the way the system would after the app asks for it: each test
 * creates record files in the recorder folders, has the app start a service, then runs that
 * service's work on the test thread and checks database rows, files on disk, the scheduled alarm
 * or the player's state changes. Robolectric only queues started services, so
 * runStartedIntentService pops the queued intent and calls onHandleIntent itself. A last test
 * checks that an uncaught exception on another thread leaves a report in the fatal-logs folder.
 */
package com.PelvoVia.General.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The scan, auto-clear and player services and the crash report, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    /**
     * Set fresh for each test from the application Robolectric creates; the tests reach the
     * database only through mDh.
     */
    private CVRApplication mApp;
    private DataHelper mDh;

    @Before
    public void setUp() {
        mApp = (CVRApplication) RuntimeEnvironment.getApplication();
        mDh = mApp.Model();
    }

    /**
     * Writes four bytes so the file exists and is not empty, then registers durationMs for its
     * path with ShadowMediaPlayer, so a MediaPlayer opened on that file reports that duration; the
     * scan's DurationRec value comes from here.
     */
    private File recordFile(String dir, String name, int durationMs) throws Exception {
        File file = new File(dir, name);
        new FileWriter(file).append("data").close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /**
     * Formats a date as record file names carry it, so the parsers and the auto-clear age check
     * see the time chosen by the test.
     */
    private static String stamp(Date date) {
        return new SimpleDateFormat(Const.DateTimeFormatForFileRealTime).format(date);
    }

    /** Plays the host: runs the IntentService that the app asked to start. */
    private void runStartedIntentService() {
        // Pops the oldest queued start request; assertNotNull fails the test when the app started
        // no service. Any intent not aimed at the scan service is built as AutoClearIService.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertNotNull(intent);
        if (CVRDataScanService.class.getName().equals(intent.getComponent().getClassName())) {
            // onHandleIntent is called directly, so the work finishes synchronously on the test
            // thread before the asserts run.
            Robolectric.buildService(CVRDataScanService.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AutoClearIService.class, intent).create().get().onHandleIntent(intent);
        }
    }

    @Test
    public void scanReadsTheThreeFoldersOnceIntoRows() throws Exception {
        Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse("05.03.2024 14:07:09");
        // The incoming and outgoing folders get one call each with different durations, and the
        // dictaphone folder one voice record.
        recordFile(mDh.CallRecSettings().getOutputDirInc(), String.format(Const.FormatFileCallRecords, "Bob", "+111", stamp(date), "amr"), 61000);
        recordFile(mDh.CallRecSettings().getOutputDirOut(), String.format(Const.FormatFileCallRecords, "Ann", "+222", stamp(date), "amr"), 5000);
        recordFile(mDh.VoiceRecSettings().getOutputDirDict(), String.format(Const.FormatFileVoiceRecords, "Idea", stamp(date), "wav"), 7000);

        // Scanning twice must still leave two call rows and one voice row, so a rescan adds no
        // duplicate rows for files already known.
        for (int i = 0; i < 2; i++) {
            CVRDataScanService.startActionScanCallVoiceRecords(mApp);
            runStartedIntentService();
        }

        // Sorted by CallType, the incoming call comes first, which the asserts below rely on.
        Cursor calls = mDh.CallRecords().getData(null, "CallType");
        assertEquals(2, calls.getCount());
        calls.moveToFirst();
        assertEquals("Bob", CRCHelper.getNameSubscr(calls));
        assertEquals("+111", calls.getString(calls.getColumnIndex("PhoneSubscr")));
        assertEquals(Const.TypeCall.INC, calls.getInt(calls.getColumnIndex("CallType")));
        assertEquals(61000, calls.getInt(calls.getColumnIndex("DurationRec")));
        assertEquals("2024-03-05 14:07:09", calls.getString(calls.getColumnIndex("DateTimeRec")));
        calls.moveToNext();
        assertEquals(Const.TypeCall.OUT, calls.getInt(calls.getColumnIndex("CallType")));
        calls.close();

        Cursor voices = mDh.VoiceRecords().getData(null, null);
        assertEquals(1, voices.getCount());
        voices.moveToFirst();
        assertEquals("Idea", voices.getString(voices.getColumnIndex("Label")));
        voices.close();

        // Only the last broadcast is checked: the scan must end by announcing it finished.
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        assertEquals("com.PelvoVia.Intent.action.ACTION_SCAN_CALL_VOICE_RECORDS_FINISH",
                broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void rescanDropsRowsOfRemovedFilesButKeepsFavourites() throws Exception {
        String stamp = stamp(new Date());
        File call = recordFile(mDh.CallRecSettings().getOutputDirInc(), String.format(Const.FormatFileCallRecords, "Bob", "+111", stamp, "amr"), 1000);
        File plain = recordFile(mDh.VoiceRecSettings().getOutputDirDict(), String.format(Const.FormatFileVoiceRecords, "Plain", stamp, "wav"), 1000);
        File favourite = recordFile(mDh.VoiceRecSettings().getOutputDirDict(), String.format(Const.FormatFileVoiceRecords, "Fav", stamp, "amr"), 1000);
        // Rows are inserted by hand and then the files deleted, so the rescan meets rows whose
        // files are gone.
        mDh.CallRecords().insertRecord(mDh.CallRecords().parseRecord(call.getPath(), 1, false, 0, 0, 0, ""));
        mDh.VoiceRecords().insertRecord(mDh.VoiceRecords().parseRecord(plain.getPath(), false, 0, "", 0, 0));
        // The third argument 1 is what sets this Fav row apart, and it is the only row expected to
        // survive the rescan.
        mDh.VoiceRecords().insertRecord(mDh.VoiceRecords().parseRecord(favourite.getPath(), false, 1, "", 0, 0));
        assertTrue(call.delete() && plain.delete() && favourite.delete());

        CVRDataScanService.startActionScanCallVoiceRecords(mApp);
        runStartedIntentService();

        Cursor calls = mDh.CallRecords().getData(null, null);
        assertEquals(0, calls.getCount());
        calls.close();
        Cursor voices = mDh.VoiceRecords().getData(null, null);
        assertEquals(1, voices.getCount());
        voices.moveToFirst();
        assertEquals("Fav", voices.getString(voices.getColumnIndex("Label")));
        voices.close();
    }

    @Test
    public void autoClearDeletesOldNonFavouriteCallsAndRearmsItsAlarm() throws Exception {
        Calendar old = Calendar.getInstance();
        // Ten days back against the three-day storage limit set below, so Old and Fav lie past the
        // limit while New lies within it.
        old.add(Calendar.DATE, -10);
        String dir = mDh.CallRecSettings().getOutputDirInc();
        File oldFile = recordFile(dir, String.format(Const.FormatFileCallRecords, "Old", "1", stamp(old.getTime()), "amr"), 1000);
        File favFile = recordFile(dir, String.format(Const.FormatFileCallRecords, "Fav", "2", stamp(old.getTime()), "amr"), 1000);
        File newFile = recordFile(dir, String.format(Const.FormatFileCallRecords, "New", "3", stamp(new Date()), "amr"), 1000);
        mDh.CallRecords().insertRecord(mDh.CallRecords().parseRecord(oldFile.getPath(), 1, false, 0, 0, 0, ""));
        // The fourth argument 1 marks Fav, which keeps it and its file although it is as old as
        // Old.
        mDh.CallRecords().insertRecord(mDh.CallRecords().parseRecord(favFile.getPath(), 1, false, 1, 0, 0, ""));
        mDh.CallRecords().insertRecord(mDh.CallRecords().parseRecord(newFile.getPath(), 1, false, 0, 0, 0, ""));
        mDh.CallRecSettings().setStorageDayRecords(3);

        AutoClearIService.startActionClearCallRecords(mApp);
        runStartedIntentService();

        assertFalse(oldFile.exists());
        assertTrue(favFile.exists());
        assertTrue(newFile.exists());
        // Sorted by name, Fav comes before New, so the first row shows which old record survived.
        Cursor rows = mDh.CallRecords().getData(null, "NameSubscr");
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("Fav", CRCHelper.getNameSubscr(rows));
        rows.close();

        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // After clearing, the service schedules its next run: the alarm must lie in the future and
        // fire a PendingIntent that starts AutoClearIService again.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(AutoClearIService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void playerPlaysPausesAndStopsARecord() throws Exception {
        File file = recordFile(mDh.VoiceRecSettings().getOutputDirDict(),
                String.format(Const.FormatFileVoiceRecords, "Talk", stamp(new Date()), "wav"), 30000);
        // insertRecord returns the new row id, which the play intent carries as an int extra.
        long id = mDh.VoiceRecords().insertRecord(mDh.VoiceRecords().parseRecord(file.getPath(), false, 0, "", 0, 0));

        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        final List<PlayerService.PlayState> states = new ArrayList<PlayerService.PlayState>();
        service.addPlayerServiceListener(new PlayerService.PlayerServiceListener() {
            // States are collected in order; an error adds null, which makes the size or equality
            // checks below fail.
            public void OnChangeState(PlayerService.PlayState playState) { states.add(playState); }
            public void OnCompletionPlay() { }
            public void OnErrorPlay() { states.add(null); }
        });

        Intent play = new Intent(mApp, PlayerService.class).setAction(PlayerService.Action.PLAY)
                .putExtra(PlayerService.IntentKey.ID_RECORD, (int) id)
                .putExtra(PlayerService.IntentKey.TYPE_RECORD, Const.TypeRecord.DICTAPHONE_RECORD);
        // onStartCommand is called directly with start ids 1 to 3, one command per step, in the
        // order the system would deliver them.
        service.onStartCommand(play, 0, 1);
        service.onStartCommand(new Intent(PlayerService.Action.PAUSE), 0, 2);
        service.onStartCommand(new Intent(PlayerService.Action.STOP), 0, 3);

        assertEquals(3, states.size());
        assertEquals(PlayerService.PlayState.Playing, states.get(0));
        assertEquals(PlayerService.PlayState.Paused, states.get(1));
        assertEquals(PlayerService.PlayState.Stopped, states.get(2));
    }

    @Test
    public void uncaughtExceptionLeavesAReport() throws Exception {
        // Mounted external storage lets the report be written into the fatal-logs folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One app a process, as on a device: the handlers that earlier tests' apps chained in this JVM go.
        ReflectionHelpers.setField(Thread.getDefaultUncaughtExceptionHandler(), "oldHandler", null);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("crash for the report");
            }
        });
        thread.start();
        // join waits until the thread has died, so the default handler has written its report
        // before the folder is listed.
        thread.join();

        File[] reports = new File(new Settings(mApp).getOutputDirLogsFatal()).listFiles();
        assertNotNull(reports);
        // listFiles returns null when the folder does not exist; exactly one file is expected, the
        // report of this crash.
        assertEquals(1, reports.length);
        StringWriter text = new StringWriter();
        // The lines are joined into one text so the message is found wherever the report places
        // it.
        java.nio.file.Files.readAllLines(reports[0].toPath()).forEach(new PrintWriter(text)::println);
        assertTrue(text.toString().contains("crash for the report"));
    }
}
