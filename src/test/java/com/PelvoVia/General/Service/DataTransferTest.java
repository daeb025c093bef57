/*
 * Moves the records folder the way a user does and checks where the records and the database end
 * up. The folder dialog of the settings screen saves the new path and starts DataTransferIService;
 * the test runs that service directly, then checks the files, the database path, the notification
 * with id 6 and the relaunch of the app. The other two tests start the transfer straight away,
 * once from a folder that does not exist and once into a folder that already holds a database
 * file.
 */
package com.PelvoVia.General.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.PelvoVia.General.Activity.CVRFreeSettingsActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** Choosing another records folder in the settings moves the records and the database there. */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {

    @Test
    public void folderChangeMovesRecordsAndDatabase() throws Exception {
        CVRApplication app = (CVRApplication) RuntimeEnvironment.getApplication();
        DataHelper dh = app.Model();
        String oldDir = dh.GeneralSettings().getOutputDir();
        // A file in the dictaphone folder gives the transfer something to move.
        File record = new File(dh.VoiceRecSettings().getOutputDirDict(), "talk.wav");
        assertTrue(record.createNewFile());
        // The trailing slash matters: the expected paths below are built by appending names to it.
        String newDir = Environment.getExternalStorageDirectory() + "/NewRecords/";

        Intent open = new Intent(app, CVRFreeSettingsActivity.class).setAction("com.PelvoVia.General.Activity.action.ACTION_PREF_GENERAL");
        CVRFreeSettingsActivity activity = Robolectric.buildActivity(CVRFreeSettingsActivity.class, open).setup().get();
        // Clicking the folder preference within the fragment's preference screen opens the dialog
        // read next.
        activity.prefDirectory.performClick(((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(newDir);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so the saved folder and the service
        // start are in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(newDir, dh.GeneralSettings().getOutputDir());

        Intent started = shadowOf(app).getNextStartedService();
        DataTransferIService service = Robolectric.buildService(DataTransferIService.class, started).create().get();
        service.onHandleIntent(started);

        assertTrue(new File(newDir + "Dictaphone/talk.wav").exists());
        assertFalse(record.exists());
        // The database must be gone from the old folder and the open handle must point into the
        // new one.
        assertFalse(new File(oldDir + "PelvoVia.db").exists());
        assertEquals(newDir + "PelvoVia.db", dh.getDB().getPath());
        assertEquals("Records moved", shownText());
        assertNotNull(service.generateNotification().contentIntent);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        // The relaunch must carry FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity
        // is started from a non-activity context such as a service.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Runs the transfer the settings start, as the host runs a started service. */
    private static void transfer(String newDir, String oldDir) {
        CVRApplication app = (CVRApplication) RuntimeEnvironment.getApplication();
        DataTransferIService.startActionDataTransfer(app, newDir, oldDir, false);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DataTransferIService.class, started).create().get().onHandleIntent(started);
    }

    /** The text of the transfer's notification, id 6. */
    private static String shownText() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric keeps each posted notification, so its text can be read back from the
        // extras.
        return shadowOf(nm).getNotification(6).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void missingOldFolderMovesNothing() {
        String newDir = Environment.getExternalStorageDirectory() + "/NewRecords/";
        // With no old folder there is nothing to move, and the transfer still reports success.
        transfer(newDir, Environment.getExternalStorageDirectory() + "/Gone/");
        assertEquals("Records moved", shownText());
    }

    @Test
    public void failedMoveIsShownAndEndsTheProgress() throws Exception {
        CVRApplication app = (CVRApplication) RuntimeEnvironment.getApplication();
        String oldDir = app.Model().GeneralSettings().getOutputDir();
        String newDir = Environment.getExternalStorageDirectory() + "/NewRecords/";
        assertTrue(new File(newDir).mkdirs());
        // A database file already at the destination is what this test relies on to make the move
        // fail.
        assertTrue(new File(newDir + "PelvoVia.db").createNewFile());
        transfer(newDir, oldDir);
        assertTrue(shownText().startsWith("Not all records were moved"));
        // After three seconds of main-looper time nothing may remain scheduled, so a failure also
        // ends the progress work instead of leaving posted updates behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
