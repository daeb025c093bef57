/*
 * Drives the call recorder through the phone-state broadcasts a device would send, with
 * broadcast() standing in for the system: it sends the intent, idles the main looper so the
 * receivers run, then starts every service they asked for and destroys the recorder once it is
 * asked to stop. mRecorder holds one live CallRecorderService controller across broadcasts, so
 * ringing, off-hook and idle reach the same instance, and mStartId gives each start command a
 * rising id. Each test then checks the call-records table read through DataHelper, the written
 * file, notifications and settings.
 */
package com.PelvoVia.CallRecorder.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Activity.ErrorActivity;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Calls noticed by the phone-state broadcasts and recorded by the full variant. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CVRApplication.class)
public class CallRecordingTest {
    private CVRApplication mApp;
    private DataHelper mDh;
    /**
     * Null while no recorder service runs; set by the first start and cleared when its stop is
     * handled.
     */
    private ServiceController<CallRecorderService> mRecorder;
    /**
     * JUnit makes a new instance per test, so the first start command of each test gets id 1.
     */
    private int mStartId;

    @Before
    public void setUp() {
        // The cast holds because @Config names CVRApplication as the application class.
        mApp = (CVRApplication) RuntimeEnvironment.getApplication();
        mDh = mApp.Model();
    }

    /** Sends the broadcast as the phone does, then plays the host for the services it starts and stops. */
    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        // Runs the receivers queued by sendBroadcast, so their startService calls are recorded
        // before the loop below drains them.
        ShadowLooper.idleMainLooper();
        Intent started;
        // Each call consumes one recorded start in order; starts made by the services themselves
        // are drained too, since the looper is idled after each one.
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(CRNotifyIntService.class.getName())) {
                // onHandleIntent is called directly on the test thread, so its work is done before
                // the next recorded start is read.
                Robolectric.buildService(CRNotifyIntService.class, started).create().get().onHandleIntent(started);
            } else if (mRecorder == null) {
                // Any start that is not for the notify service goes to CallRecorderService; the
                // first one creates it.
                mRecorder = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, ++mStartId);
            } else {
                // A later start goes to the live instance as another onStartCommand, as a device
                // does with a running service.
                mRecorder.withIntent(started).startCommand(0, ++mStartId);
            }
            ShadowLooper.idleMainLooper();
        }
        Intent stopped;
        // Stops are handled only after every start; a stop for any service other than the recorder
        // is discarded.
        while ((stopped = shadowOf(mApp).getNextStoppedService()) != null) {
            if (stopped.getComponent().getClassName().equals(CallRecorderService.class.getName()) && mRecorder != null) {
                mRecorder.destroy();
                mRecorder = null;
            }
        }
    }

    private void phoneState(String state, String number) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private Cursor callRows() {
        return mDh.CallRecords().getData(null, null);
    }

    @Test
    public void incomingCallIsRecordedIntoIncomingFolder() {
        // Ringing with a number, then off-hook, is an answered incoming call.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550100");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        assertNotNull(shadowOf(mRecorder.get()).getLastForegroundNotification());
        Cursor row = callRows();
        assertTrue(row.moveToFirst());
        String path = CRCHelper.getPathFile(row);
        row.close();
        // The shadow player needs media info for the path before the file is read; 42000 ms is the
        // duration the row must hold at the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(42000, 0));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        File file = new File(path);
        assertTrue(file.exists());
        // getParent has no trailing separator, while the setting ends with one.
        assertEquals(mDh.CallRecSettings().getOutputDirInc(), file.getParent() + "/");
        // Both bracketed parts hold the number, followed by a dd-dd-dddd date and a dd-dd-dd time,
        // for example [+15550100]_[+15550100]_[..]_[..].amr.
        assertTrue(file.getName().matches("\\[\\+15550100\\]_\\[\\+15550100\\]_\\[\\d\\d-\\d\\d-\\d{4}\\]_\\[\\d\\d-\\d\\d-\\d\\d\\]\\.amr"));
        row = callRows();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(Const.TypeCall.INC, CRCHelper.getCallType(row));
        assertEquals(42000, row.getInt(row.getColumnIndex("DurationRec")));
        row.close();
        // The stored phone number is expected to be empty once the call is over.
        assertEquals("", new com.PelvoVia.General.Settings(mApp).getPhoneNumber());
    }

    @Test
    public void nothingIsRecordedWithPowerOff() {
        mDh.CallRecSettings().setPower(false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550100");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        Cursor rows = callRows();
        assertEquals(0, rows.getCount());
        rows.close();
        String[] files = new File(mDh.CallRecSettings().getOutputDirInc()).list();
        // The folder may be missing (list returns null), empty, or hold only a .nomedia file.
        assertTrue(files == null || files.length == 0 || (files.length == 1 && files[0].equals(".nomedia")));
    }

    @Test
    public void outgoingCallGetsTypeOut() {
        // An outgoing call has no ringing state; the number arrives in the outgoing-call
        // broadcast.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+15550199"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        Cursor row = callRows();
        assertTrue(row.moveToFirst());
        assertEquals(Const.TypeCall.OUT, CRCHelper.getCallType(row));
        assertEquals("+15550199", row.getString(row.getColumnIndex("PhoneSubscr")));
        assertTrue(CRCHelper.getPathFile(row).startsWith(mDh.CallRecSettings().getOutputDirOut()));
        row.close();
        // Ending the call lets broadcast() destroy the recorder before the test ends.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void recorderThatCannotStartPostsErrorNotificationOpeningErrorActivity() {
        mDh.CallRecSettings().setFormatFile(mApp.getString(R.string.pref_TF_WAV_k));
        // WAV with an incoming audio source of 999 is the setup under which the recorder is
        // expected to fail to start.
        mDh.CallRecSettings().setAudioSourceInc(999);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15550100");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The error notification is looked up under id 1.
        Notification error = shadowOf(nm).getNotification(1);
        assertNotNull(error);
        // The saved intent is the one the notification's PendingIntent would open.
        Intent open = shadowOf(error.contentIntent).getSavedIntent();
        assertEquals(ErrorActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("EXT_MESSAGE").contains(mDh.CallRecSettings().getOutputDirInc()));
    }
}
