/*
 * Drives the main screen of the free and full variants as a user would: launching it, tapping
 * buttons, drawer items, list rows, menus and pager pages under Robolectric. open() creates a new
 * Host on the application before the activity is built and set up; mHost then exposes the voice
 * recorder and player services the screen binds to. settle() follows each action so background
 * loaders and posted work can finish. mScreen keeps the controller so the @After step can close
 * the screen. Tests check tab titles, started services and activities, list contents and playback
 * state.
 */
package com.PelvoVia.General.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.GarvaRio.General.Activity.VRFreeMainActivity;
import com.MelroTec.DVAMediaRecorder;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Service.CVRDataScanService;
import com.PelvoVia.General.Service.PlayerService;
import com.PelvoVia.General.Settings;
import com.PelvoVia.Host;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Fragmens.DictaphoneFragment;
import com.PelvoVia.VoiceRecorder.Fragmens.VoiceRecordsFragment;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The main screen of both variants, driven as a user drives it; Host plays the bound services. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit builds a new instance per test, so each test reads the application and its data helper
     * afresh.
     */
    private final CVRApplication mApp = (CVRApplication) RuntimeEnvironment.getApplication();
    private final DataHelper mDh = mApp.Model();
    private Host mHost;
    /**
     * A wildcard type, so open() can store a controller for any launcher class.
     */
    private ActivityController<? extends Activity> mScreen;

    // Robolectric keeps statics from test to test, where a device starts a new process: the
    // recorder an earlier test left running, and the crash handler each test's application chains.
    @Before
    public void newProcess() {
        DVAMediaRecorder.getInstance().stopRecord();
    }

    @After
    public void endProcess() {
        // Closed as the host closes it, so no list cursor is left to the finalizer.
        if (mScreen != null && !mScreen.get().isDestroyed()) mScreen.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private <T extends Activity> T open(Class<T> launcher) throws Exception {
        // The host is made before the activity exists, so it is in place when the screen starts
        // its services.
        mHost = new Host(mApp);
        // The same launch intent the home screen sends: MAIN action with the LAUNCHER category.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(mApp, launcher);
        ActivityController<T> screen = Robolectric.buildActivity(launcher, intent);
        mScreen = screen;
        // setup() runs create, start, postCreate and resume; visible() attaches the window so
        // views can be clicked.
        T activity = screen.setup().visible().get();
        settle();
        // The services the start itself asks for (the first scan, the player) are not under test.
        while (shadowOf(mApp).getNextStartedService() != null) ;
        return activity;
    }

    /** Lets the list loaders finish on their threads and their results arrive on the main looper. */
    private static void settle() throws InterruptedException {
        // Twenty rounds advance the main looper by 250 ms each, 5 s of looper time, with a real 10
        // ms sleep between rounds (about 200 ms in all) so loader threads can post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
    }

    private int voiceRecord(String label) throws Exception {
        // The name is built with the same format and timestamp the app uses, so the record can be
        // parsed like one the app recorded.
        String stamp = new SimpleDateFormat(Const.DateTimeFormatForFileRealTime).format(new Date());
        File file = new File(mDh.VoiceRecSettings().getOutputDirDict(), String.format(Const.FormatFileVoiceRecords, label, stamp, "wav"));
        // Writes four bytes so the file is not empty.
        new FileWriter(file).append("data").close();
        // Registers a 30000 ms duration for the path, so the shadow player can read the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // insertRecord returns a long row id, narrowed here to the int id the list and player
        // report.
        return (int) mDh.VoiceRecords().insertRecord(mDh.VoiceRecords().parseRecord(file.getPath(), false, 0, "", 0, 0));
    }

    private static String tabs(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.am_pager);
        // Every title is followed by '|', for example "Dictaphone|All|Favourites|".
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            titles.append(pager.getAdapter().getPageTitle(i)).append('|');
        return titles.toString();
    }

    private static void clickDrawerItem(Activity activity, long id) throws Exception {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.ndf_items);
        // Walks every group and child, clicking each child whose id matches; if none matches,
        // nothing is clicked and only settle() runs.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
                if (list.getExpandableListAdapter().getChildId(g, c) == id)
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), id);
        settle();
    }

    /** Shows the All tab of the dictaphone mode and returns its list fragment. */
    private static VoiceRecordsFragment allTab(MainActivity activity) throws Exception {
        ((ViewPager) activity.findViewById(R.id.am_pager)).setCurrentItem(1);
        settle();
        // Returns page 1 from the pager adapter, the same page made current above.
        return (VoiceRecordsFragment) activity.getVRPagAdapter().getVRItem(1);
    }

    @Test
    public void freeAppOpensOnTheDictaphoneTabs() throws Exception {
        MainActivity activity = open(VRFreeMainActivity.class);
        assertEquals(MainActivity.ModeActivity.Dictaphone, activity.getModeActivity());
        assertEquals("Dictaphone|All|Favourites|", tabs(activity));
    }

    @Test
    @Config(application = CVRApplication.class)
    public void fullVariantOpensOnTheCallTabs() throws Exception {
        MainActivity activity = open(MainActivity.class);
        assertEquals(MainActivity.ModeActivity.CallRecords, activity.getModeActivity());
        assertEquals("ALL|INCOMING|OUTGOING|FAVOURITES|", tabs(activity));
    }

    @Test
    public void drawerOpensSettingsAndStartsTheRescan() throws Exception {
        MainActivity activity = open(VRFreeMainActivity.class);
        // Child id 2 opens settings; child id 1 below starts the rescan.
        clickDrawerItem(activity, 2);
        assertEquals(CVRFreeSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickDrawerItem(activity, 1);
        shadowOf(mApp).getNextStartedService(); // Robolectric records the bind before the scan as a start too
        Intent scan = shadowOf(mApp).getNextStartedService();
        assertEquals(CVRDataScanService.class.getName(), scan.getComponent().getClassName());
        // The scan is asked for voice records only.
        assertEquals("com.PelvoVia.General.Service.action.SCAN_VOICE_RECORDS", scan.getAction());
    }

    @Test
    public void recThenStopLeavesANewRecordInTheLists() throws Exception {
        MainActivity activity = open(VRFreeMainActivity.class);
        activity.findViewById(R.id.am_btnRec).performClick();
        settle();
        // The host's recorder service holds the id of the record started by Rec.
        int id = mHost.voiceRecorder.getIdRecord();
        activity.findViewById(R.id.am_btnStop).performClick();
        // The host destroys the service that was asked to stop.
        assertEquals(VoiceRecorderService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        // The test ends the stopped service itself, standing in for the host.
        mHost.voiceRecorder.onDestroy();
        assertTrue(id > 0);
        // The new record is expected first in the All list.
        assertEquals(id, allTab(activity).getVoiceRecordsAdapter().getIdFirst());
    }

    /** The dictaphone tab's duration timer, as its handler holds it. */
    private static boolean timerRuns(DictaphoneFragment dictaphone) {
        // The fields are read by name through reflection, so renaming them in DictaphoneFragment
        // breaks this test only at run time.
        Handler handler = ReflectionHelpers.getField(dictaphone, "mHandler");
        // True while the update runnable is still posted on the fragment's handler.
        return handler.hasCallbacks(ReflectionHelpers.<Runnable>getField(dictaphone, "rnUpdateProgressRecord"));
    }

    @Test
    public void dictaphoneTimerRunsWhileRecordingAndStopsWithItsView() throws Exception {
        MainActivity activity = open(VRFreeMainActivity.class);
        DictaphoneFragment dictaphone = (DictaphoneFragment) activity.getVRPagAdapter().getVRItem(0);
        activity.findViewById(R.id.am_btnRec).performClick();
        settle();
        assertTrue(timerRuns(dictaphone));
        ((ViewPager) activity.findViewById(R.id.am_pager)).setCurrentItem(2, false);
        // Jumps to page 2 without smooth scrolling; the timer is then expected off once the
        // dictaphone page is left.
        settle();
        assertFalse(timerRuns(dictaphone));
        // Ends the recording so no running recorder is left to the next test.
        mHost.voiceRecorder.onDestroy(); // the recording ends with the test's process
    }

    @Test
    public void dictaphoneLeftAfterARecordingReleasesItsBinding() throws Exception {
        MainActivity activity = open(VRFreeMainActivity.class);
        DictaphoneFragment dictaphone = (DictaphoneFragment) activity.getVRPagAdapter().getVRItem(0);
        activity.findViewById(R.id.am_btnRec).performClick();
        settle();
        activity.findViewById(R.id.am_btnStop).performClick();
        // The host destroys the stopped service and tells its flag-0 clients so.
        mHost.voiceRecorder.onDestroy();
        // The test delivers the disconnect the host would send to a client bound with flag 0.
        dictaphone.onServiceDisconnected(new ComponentName(mApp, VoiceRecorderService.class));
        ((ViewPager) activity.findViewById(R.id.am_pager)).setCurrentItem(2, false);
        settle();
        // One unbind releases a connection however often it was bound, as on a device.
        assertTrue(shadowOf(mApp).getUnboundServiceConnections().contains(dictaphone));
    }

    @Test
    public void tappingARecordPlaysItAndShowsPause() throws Exception {
        // The record must exist before the screen opens, so the first list load shows it.
        int id = voiceRecord("Talk");
        MainActivity activity = open(VRFreeMainActivity.class);
        ExpandableListView list = allTab(activity).getExpandableListView();
        // Clicks flat list position 1, passing the inserted record's id as the row id.
        list.performItemClick(null, 1, id);
        settle();
        assertEquals(id, mHost.player.getIdPlayRecord());
        assertEquals(PlayerService.PlayState.Playing, mHost.player.getPlayState());
        ImageButton play = (ImageButton) activity.findViewById(R.id.ibPlay);
        // Checks which drawable resource the play button was last given: the pause icon.
        assertEquals(R.drawable.ic_nav_pmenu_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void markAddedFromTheMarksLayerIsListed() throws Exception {
        int id = voiceRecord("Talk");
        MainActivity activity = open(VRFreeMainActivity.class);
        allTab(activity).getExpandableListView().performItemClick(null, 1, id);
        settle();
        // Opens the marks layer from the options menu; its add button then shows a dialog that is
        // confirmed with the positive button.
        shadowOf(activity).clickMenuItem(R.id.menu_Marks);
        activity.findViewById(R.id.sl_btnAddMark).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ListView marks = (ListView) activity.findViewById(R.id.sl_lvMarks);
        // Exactly one mark is expected after one confirmed add.
        assertEquals(1, marks.getAdapter().getCount());
    }

    @Test
    public void unwritableOutputFolderOpensTheErrorScreen() throws Exception {
        // The temp path is a regular file, so a folder beneath it cannot be created.
        File blocker = File.createTempFile("blocker", null);
        new Settings(mApp).setOutputDir(blocker.getPath() + "/records");
        MainActivity activity = open(VRFreeMainActivity.class);
        // The activity is expected to finish itself and start the write-error screen in its place.
        assertTrue(activity.isFinishing());
        assertEquals(ErrorWriteDirMessageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
