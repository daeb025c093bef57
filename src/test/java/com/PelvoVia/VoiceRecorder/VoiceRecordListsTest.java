/*
 * Robolectric tests that drive dictaphone mode's record lists as a user would and check the list
 * rows, action-bar titles, files, database rows, toasts and intents that result. Each test seeds
 * records with addRecord before opening the screen, so the loaders read those rows on first load.
 * open then starts a launcher activity, keeps its controller in screen for close to tear down, and
 * switches the pager tab. Every UI step is followed by idle, because the lists reload on loader
 * threads and their rows only appear after the main looper runs. shown, row and holder read what
 * is actually laid out on screen, not the adapter's data.
 */
package com.PelvoVia.VoiceRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.GarvaRio.General.Activity.VRFreeMainActivity;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.Host;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Adapter.VRMarksAdapter;
import com.PelvoVia.VoiceRecorder.Adapter.VoiceRecordsAdapter;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.Fragmens.VoiceRecordsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The record lists of dictaphone mode with their menus, dialogs, edit panel and marks, used from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
public class VoiceRecordListsTest {

    /**
     * Tab constants of VoiceRecordsFragment.TypeFragment double as pager positions, since show
     * passes them straight to setCurrentItem.
     */
    private static final int ALL = VoiceRecordsFragment.TypeFragment.D_All_Rec;
    /**
     * Day header as shown() reports it, with the "#" prefix; tests append the count, as " (2)" for
     * two records or " (2/2)" when both are selected.
     */
    private static final String MARCH_1 = "#Friday, March 1, 2024";

    /**
     * The model comes from the same application the screen uses, so rows inserted through dh are
     * what the screen's loaders read.
     */
    private final CVRApplication app = (CVRApplication) RuntimeEnvironment.getApplication();
    private final DataHelper dh = app.Model();

    /**
     * Stays null when a test fails before open, which close checks.
     */
    private ActivityController<? extends MainActivity> screen;

    /** The screen closes when the test ends, releasing its loaders' cursors. */
    @After
    public void close() {
        // Steps through pause, stop and destroy in lifecycle order so the activity's loaders are
        // torn down as on a device.
        if (screen != null) screen.pause().stop().destroy();
        // Runs whatever the teardown posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A record as the scan takes it in: its file in the Dictaphone folder, its row parsed from the name. */
    private File addRecord(String label, String day, String time, int favorite, String comment) throws Exception {
        // The name encodes label, day and time; addRecord("Alpha", "01-03-2024", "10-00-00", ...)
        // creates "[Alpha]_[01-03-2024]_[10-00-00].m4a".
        File file = new File(dh.VoiceRecSettings().getOutputDirDict(), "[" + label + "]_[" + day + "]_[" + time + "].m4a");
        FileOutputStream out = new FileOutputStream(file);
        // One hundred zero bytes, so the file exists and is not empty.
        out.write(new byte[100]);
        out.close();
        // ShadowMediaPlayer rejects a data source it has no info for, so any player opened on this
        // path gets a 60 000 ms track that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The row is parsed from the same path the file was written to, so file and row agree as
        // the app's scan would leave them.
        dh.VoiceRecords().insertRecord(dh.VoiceRecords().parseRecord(file.getPath(), false, favorite, comment, 0, 0));
        return file;
    }

    /** Opens the main screen as the launcher does and shows a list tab. */
    private MainActivity open(Class<? extends MainActivity> launcher, String action, int tab) throws Exception {
        new Host(app);
        // setClass picks the activity class Robolectric builds; the action and launcher category
        // are what that activity receives in getIntent().
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, launcher);
        // visible() attaches the window, which gives the list real child views for shown() and
        // row() to read.
        screen = Robolectric.buildActivity(launcher, intent).setup().visible();
        MainActivity activity = screen.get();
        show(activity, tab);
        return activity;
    }

    private MainActivity openFree() throws Exception {
        return open(VRFreeMainActivity.class, Intent.ACTION_MAIN, ALL);
    }

    private static VoiceRecordsFragment show(MainActivity activity, int tab) throws Exception {
        ((ViewPager) activity.findViewById(R.id.am_pager)).setCurrentItem(tab);
        idle(activity);
        return list(activity);
    }

    private static VoiceRecordsFragment list(MainActivity activity) {
        // Returns the fragment the activity reports as active, not necessarily the tab just
        // requested.
        return (VoiceRecordsFragment) activity.getVDRFragment(activity.getActiveTypeFragment());
    }

    /** Runs the main looper while the loaders' background threads finish. */
    private static void idle(MainActivity activity) throws InterruptedException {
        // A fixed 300 ms first lets posted work start the loaders before hasRunningLoaders is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // At most 500 rounds of a 10 ms sleep plus 20 ms of looper time; if loaders still run
        // after that, the loop ends without failing and the assertions see whatever is shown.
        for (int i = 0; i < 500 && activity.getSupportLoaderManager().hasRunningLoaders(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The rows on screen: "#header" for a day, the label for a record. */
    private static List<String> shown(MainActivity activity) {
        // Only laid-out children are read, so rows scrolled off screen are missing; the
        // w640dp-h800dp qualifier leaves room for every row these tests create.
        ExpandableListView list = list(activity).getExpandableListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are told apart by their view holder tag; a row tagged with anything else is
            // skipped.
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof VoiceRecordsAdapter.ViewHolderGroup)
                rows.add("#" + ((VoiceRecordsAdapter.ViewHolderGroup) tag).tvListHeader.getText());
            else if (tag instanceof VoiceRecordsAdapter.ViewHolderChild)
                rows.add(((VoiceRecordsAdapter.ViewHolderChild) tag).tvLabel.getText().toString());
        }
        return rows;
    }

    /** The row of a list that shows exactly this text. */
    private static View row(ListView list, String text) {
        // findViewsWithText matches any text containing the query, ignoring case, so "Alpha" would
        // also find a comment such as "about alpha"; the equals check below keeps only exact
        // matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found)
                if (((TextView) view).getText().toString().equals(text)) return list.getChildAt(i);
        }
        // Returns the list's direct child, not the matching TextView, so callers can take its tag
        // or position.
        throw new AssertionError(text + " is not shown");
    }

    private static VoiceRecordsAdapter.ViewHolderChild holder(MainActivity activity, String label) {
        // Throws ClassCastException if the label matches a day header rather than a record row.
        return (VoiceRecordsAdapter.ViewHolderChild) row(list(activity).getExpandableListView(), label).getTag();
    }

    /** Long-presses a record's row and picks an item of its context menu (0 edit, 3 select all). */
    private static void contextMenu(MainActivity activity, String label, int item) throws Exception {
        ExpandableListView list = list(activity).getExpandableListView();
        // The context menu opens as the latest dialog, and clickOnItem picks an entry by its
        // index.
        assertTrue(list.showContextMenuForChild(row(list, label)));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle(activity);
    }

    private static void answer(MainActivity activity, int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(activity);
    }

    @Test
    public void allTabGroupsByDayAndFavouritesTabShowsOnlyFavourites() throws Exception {
        addRecord("Alpha", "01-03-2024", "10-00-00", 0, "");
        addRecord("Beta", "01-03-2024", "11-00-00", 1, "said");
        addRecord("Gamma", "02-03-2024", "09-00-00", 0, "");
        MainActivity activity = openFree();
        // Days are newest first, as are records within a day: Gamma on 2 March, then Beta at 11:00
        // before Alpha at 10:00.
        assertEquals(Arrays.asList("#Saturday, March 2, 2024 (1)", "Gamma", MARCH_1 + " (2)", "Beta", "Alpha"), shown(activity));
        assertEquals("All records (3)", activity.getActionBar().getTitle());
        assertEquals(View.GONE, holder(activity, "Alpha").ivFavorite.getVisibility());

        show(activity, VoiceRecordsFragment.TypeFragment.D_Fav);
        assertEquals(Arrays.asList(MARCH_1 + " (1)", "Beta"), shown(activity));
        assertEquals("Favourite records (1)", activity.getActionBar().getTitle());
        assertEquals(View.VISIBLE, holder(activity, "Beta").ivFavorite.getVisibility());
        assertEquals("said", holder(activity, "Beta").tvComment.getText().toString());
    }

    @Test
    public void searchNarrowsTheListToLabelsAndComments() throws Exception {
        addRecord("Alpha", "01-03-2024", "10-00-00", 0, "");
        addRecord("Beta", "01-03-2024", "11-00-00", 0, "about alpha");
        addRecord("Gamma", "02-03-2024", "09-00-00", 0, "");
        MainActivity activity = openFree();
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_Search).getActionView();
        // The upper-case query still matches the label "Alpha" and Beta's comment "about alpha",
        // while Gamma drops out along with its day.
        search.setQuery("ALPHA", false);
        idle(activity);
        assertEquals(Arrays.asList(MARCH_1 + " (2)", "Beta", "Alpha"), shown(activity));
    }

    @Test
    public void editingTheLabelRenamesTheFileAndSavesTheRow() throws Exception {
        File file = addRecord("1", "01-03-2024", "10-00-31", 0, "");
        MainActivity activity = openFree();
        // Item 0 opens the edit panel whose fields are filled in below.
        contextMenu(activity, "1", 0);
        ((EditText) activity.findViewById(R.id.vre_etLabel)).setText("Omega");
        ((EditText) activity.findViewById(R.id.vre_etComment)).setText("new words");
        shadowOf(activity).clickMenuItem(R.id.vrem_Ok);
        idle(activity);

        // Only the label in the brackets changes, so the rescan still reads the name.
        File renamed = new File(file.getParentFile(), "[Omega]_[01-03-2024]_[10-00-31].m4a");
        assertFalse(file.exists());
        assertTrue(renamed.exists());
        Cursor c = dh.VoiceRecords().getData(null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Omega", VRCHelper.getLabel(c));
        assertEquals("new words", VRCHelper.getComment(c));
        assertEquals(renamed.getPath(), VRCHelper.getPathFile(c));
        // Reparsing the renamed path gives the same DateTimeRec as the stored row, so the day and
        // time survived the rename.
        assertEquals(VRCHelper.getDateTime(c), dh.VoiceRecords().parseRecord(renamed.getPath(), false, 0, "", 0, 0).getAsString("DateTimeRec"));
        c.close();
        assertEquals(Arrays.asList(MARCH_1 + " (1)", "Omega"), shown(activity));
    }

    @Test
    public void deleteRemovesARecordsFileAndRowAndKeepsAFavourite() throws Exception {
        // Beta is a favourite; only the unmarked Alpha is expected to be deleted.
        File beta = addRecord("Beta", "01-03-2024", "11-00-00", 1, "");
        File alpha = addRecord("Alpha", "01-03-2024", "10-00-00", 0, "");
        MainActivity activity = openFree();
        contextMenu(activity, "Alpha", 3);
        // Item 3 selected both records, and the header shows selected/total as 2/2.
        assertEquals(Arrays.asList(MARCH_1 + " (2/2)", "Beta", "Alpha"), shown(activity));
        activity.findViewById(R.id.vrcmDelete).performClick();
        idle(activity);
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        assertFalse(alpha.exists());
        assertTrue(beta.exists());
        // The toast names the one record that was removed.
        assertEquals("Record Alpha deleted", ShadowToast.getTextOfLatestToast());
        Cursor c = dh.VoiceRecords().getData(null, null);
        assertEquals(1, c.getCount());
        c.close();
        // The kept favourite stays selected.
        assertEquals(Arrays.asList(MARCH_1 + " (1/1)", "Beta"), shown(activity));
    }

    @Test
    public void sharingSelectedRecordsHandsOutTheirFiles() throws Exception {
        File alpha = addRecord("Alpha", "01-03-2024", "10-00-00", 0, "");
        File beta = addRecord("Beta", "01-03-2024", "11-00-00", 0, "");
        MainActivity activity = openFree();
        contextMenu(activity, "Alpha", 3);
        ((ActionMode) ReflectionHelpers.getField(list(activity), "mActionMode")).getMenu().performIdentifierAction(R.id.vrcmShare, 0);
        // The started activity wraps the send intent in EXTRA_INTENT, so that inner intent is the
        // one checked.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Both sides are compared as sets, so the order of the streams does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(alpha), Uri.fromFile(beta))),
                new HashSet<>(share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    @Config(application = CVRApplication.class)
    public void addedMarkIsStoredAndListed() throws Exception {
        addRecord("Alpha", "01-03-2024", "10-00-00", 0, "");
        // Rules are accepted before the activity opens, so its state is set when the screen
        // starts.
        dh.GeneralSettings().setRulesAccept(true);
        MainActivity activity = open(MainActivity.class, "com.PelvoVia.ACTION_SET_MODE_ACTIVITY_DICTAPHONE", ALL);
        ExpandableListView list = list(activity).getExpandableListView();
        View row = row(list, "Alpha");
        // Clicking the record's row comes before the add-mark button, which the test then presses.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle(activity);
        activity.findViewById(R.id.sl_btnAddMark).performClick();
        idle(activity);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.em_etCommentMark)).setText("chorus");
        answer(activity, DialogInterface.BUTTON_POSITIVE);

        Cursor c = dh.VoiceRecordsComments().getData(null, null);
        assertTrue(c.moveToFirst());
        assertEquals("chorus", VRCCHelper.getComment(c));
        c.close();
        // After a mark is added, the record's row shows its mark icon.
        assertEquals(View.VISIBLE, holder(activity, "Alpha").ivMark.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_Marks);
        idle(activity);
        ListView marks = (ListView) activity.findViewById(R.id.sl_lvMarks);
        // Only the one mark added above is listed.
        assertEquals(1, marks.getChildCount());
        assertEquals("chorus", ((VRMarksAdapter.ViewHolder) marks.getChildAt(0).getTag()).lm_tvTitle.getText().toString());
    }

    @Test
    public void sortByNameReordersTheRecords() throws Exception {
        addRecord("Alpha", "01-03-2024", "10-00-00", 0, "");
        addRecord("Beta", "01-03-2024", "11-00-00", 0, "");
        addRecord("Charlie", "01-03-2024", "09-00-00", 0, "");
        MainActivity activity = openFree();
        // Before sorting, the order is by time, newest first: Beta 11:00, Alpha 10:00, Charlie
        // 09:00.
        assertEquals(Arrays.asList(MARCH_1 + " (3)", "Beta", "Alpha", "Charlie"), shown(activity));
        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.ndf_items);
        View sorting = row(drawer, activity.getString(R.string.navDraw_item_Sorting));
        drawer.performItemClick(sorting, drawer.getPositionForView(sorting), 0);
        idle(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(MARCH_1 + " (3)", "Alpha", "Beta", "Charlie"), shown(activity));
    }
}
