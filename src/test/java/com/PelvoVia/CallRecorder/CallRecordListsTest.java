/*
 * Seeds the database and folders with three call records, then opens MainActivity under
 * Robolectric at a fixed screen size. Anna's incoming record is plain, Boris's outgoing record is
 * a favourite, and Anna's outgoing record is plain. Helpers switch pager tabs, count records
 * across groups, long-press a row found by its number to pick a context-menu item, and press
 * dialog buttons. Each helper then calls settle so that reloaded cursors reach the adapters before
 * the asserts.
 */
package com.PelvoVia.CallRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.Adapter.CallRecordsAdapter;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.Fragments.CallRecordsFragment;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Core.CRExceptionHandler;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.Host;
import com.PelvoVia.R;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The call-record lists of the full variant's main screen, opened as the launcher does, with
 * records of both types in the database and their files in the Incoming and Outgoing folders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CVRApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class CallRecordListsTest {
    private CVRApplication mApp;
    private DataHelper mDh;
    private ActivityController<MainActivity> mScreen;
    private MainActivity mActivity;
    private String mAnnaPath, mBorisPath;
    private int mBoris;

    @Before
    public void setUp() throws Exception {
        mApp = (CVRApplication) RuntimeEnvironment.getApplication();
        mDh = mApp.Model();
        mDh.GeneralSettings().setRulesAccept(true);
        // Files go under the incoming and outgoing folders from the call settings; parseRecord
        // builds each row from the file path.
        mAnnaPath = mDh.CallRecSettings().getOutputDirInc() + "Anna_5551001_01-03-2024_10-00-00.amr";
        mBorisPath = mDh.CallRecSettings().getOutputDirOut() + "Boris_5552002_02-03-2024_11-00-00.amr";
        // Arguments are the path, the call type (1 or 2) and the favourite flag; only Boris gets
        // favourite 1, and his row id is kept for later lookups.
        record(mAnnaPath, 1, 0);
        mBoris = record(mBorisPath, 2, 1);
        record(mDh.CallRecSettings().getOutputDirOut() + "Anna_5551003_03-03-2024_12-00-00.amr", 2, 0);
        new Host(mApp);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, MainActivity.class);
        // setup() takes the activity through create, start, postCreate and resume before it is
        // made visible.
        mScreen = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        mActivity = mScreen.get();
        settle();
    }

    /**
     * Closes the screen as the host does, so its loaders close the list cursors. A device runs one
     * application per process; each test here starts another, whose crash handler chains to the
     * last one, so the chain is cut back as well.
     */
    @After
    public void tearDown() throws Exception {
        // Runs the rest of the lifecycle in order, so the loaders are reset and close their
        // cursors.
        mScreen.pause().stop().destroy();
        Field old = CRExceptionHandler.class.getDeclaredField("oldHandler");
        old.setAccessible(true);
        // The current default handler is read as a CRExceptionHandler; if it were another class,
        // Field.get would throw IllegalArgumentException.
        Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) old.get(Thread.getDefaultUncaughtExceptionHandler()));
    }

    private int record(String path, int type, int favorite) throws Exception {
        File file = new File(path);
        // Creates the folder if missing, then writes 1000 zero bytes so the file exists with a
        // non-zero size.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[1000]);
        out.close();
        // insertRecord returns a long row id, cast to int to match the id lookups.
        return (int) mDh.CallRecords().insertRecord(mDh.CallRecords().parseRecord(file.getPath(), type, false, favorite, 0, 0, ""));
    }

    /** Runs the main looper until the loaders, which query on background threads, have delivered. */
    private void settle() throws Exception {
        // At most 200 rounds of 10 ms, about 2 s. If loaders are still running after that, the
        // loop stops without failing.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (!mActivity.getSupportLoaderManager().hasRunningLoaders()) break;
            Thread.sleep(10);
        }
        // One more idle delivers results posted after the last loader finished.
        ShadowLooper.idleMainLooper();
    }

    private CallRecordsAdapter tab(int type) throws Exception {
        ((ViewPager) mActivity.findViewById(R.id.am_pager)).setCurrentItem(type);
        settle();
        return mActivity.getCRPagAdapter().getCRItem(type).getCallRecordsAdapter();
    }

    private int count(CallRecordsAdapter a) {
        int n = 0;
        // Adds up the children of every group, so it counts records, not groups.
        for (int g = 0; g < a.getGroupCount(); g++) n += a.getChildrenCount(g);
        return n;
    }

    /** Long-presses the row of the number in the current tab and picks the item from the context menu. */
    private void contextMenu(String phone, int itemId) throws Exception {
        CallRecordsFragment f = mActivity.getCRPagAdapter().getCRItem(mActivity.getActiveTypeFragment());
        ExpandableListView list = f.getExpandableListView();
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.iv_tvPhoneSubscr);
            // Only rows laid out on screen are searched, and the last match wins.
            if (tv != null && tv.getText().toString().equals(phone)) row = list.getChildAt(i);
        }
        // The phone number is the failure message, so a missing row names the number.
        assertNotNull(phone, row);
        list.showContextMenuForChild(row);
        ShadowLooper.idleMainLooper();
        // The context menu is read as the latest dialog, an AlertDialog whose list items are
        // MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) items.performItemClick(null, i, 0);
        settle();
    }

    /** Presses the dialog's button. */
    private void answer(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    @Test
    public void tabsShowTheirRecords() throws Exception {
        // Matches the seeded data: 3 in all, 1 of type 1, 2 of type 2, and 1 favourite on the last
        // tab.
        assertEquals(3, count(tab(0)));
        assertEquals(1, count(tab(1)));
        assertEquals(2, count(tab(2)));
        assertEquals(1, count(tab(3)));
    }

    @Test
    public void groupingByNameRegroups() throws Exception {
        // Three records start in three groups; after the grouping dialog's second item, Anna's two
        // records share a group, leaving two.
        assertEquals(3, tab(0).getGroupCount());
        // Opens the grouping dialog through the drawer handler; 300 ms of main-looper time lets
        // the dialog appear.
        mActivity.onNavigationDrawerItemSelected(0, 0, 102);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        settle();
        assertEquals(2, tab(0).getGroupCount());
    }

    @Test
    public void searchByNumberNarrows() throws Exception {
        CallRecordsAdapter all = tab(0);
        MenuItem search = mActivity.getMenu().findItem(R.id.menu_Search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("5552", true);
        settle();
        assertEquals(1, count(all));
    }

    @Test
    public void editingTheCommentSavesIt() throws Exception {
        tab(0);
        // Opens Boris's editor; the comment is then checked by reading his row by id from the
        // database.
        contextMenu("5552002", R.id.crcmEdit);
        ((EditText) mActivity.findViewById(R.id.cre_etComment)).setText("call back later");
        shadowOf(mActivity).clickMenuItem(R.id.crem_Ok);
        settle();
        Cursor c = mDh.CallRecords().getOfId(mBoris);
        assertEquals("call back later", CRCHelper.getComment(c, true, true));
    }

    @Test
    public void deleteKeepsFavourites() throws Exception {
        tab(0);
        contextMenu("5551001", R.id.crcmDelete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Anna's plain incoming record loses its file when deleted.
        assertFalse(new File(mAnnaPath).exists());
        contextMenu("5552002", R.id.crcmDelete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Boris is a favourite, so his file stays, and the list keeps him and Anna's outgoing
        // record, two in all.
        assertTrue(new File(mBorisPath).exists());
        assertEquals(2, count(tab(0)));
    }

    @Test
    public void deletingAFavouriteWithAPlainRecordNamesTheDeletedOne() throws Exception {
        tab(2);
        // Checking all in the outgoing tab selects Boris and Anna's outgoing record together.
        contextMenu("5552002", R.id.crcmCheckAll);
        mActivity.findViewById(R.id.crcmDelete).performClick();
        settle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(mBorisPath).exists());
        // Only Anna's record is deleted, and the toast names her; the exact English text depends
        // on the default locale's strings.
        assertEquals("Record Anna deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callBackCallsTheNumber() throws Exception {
        tab(0);
        contextMenu("5552002", R.id.crcmCall);
        // After the confirmation, the started activity must be ACTION_CALL with the row's number
        // as a tel: URI.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5552002", call.getDataString());
    }

    @Test
    public void addedMarkIsListed() throws Exception {
        tab(0);
        contextMenu("5552002", R.id.crcmEdit);
        // Adds a mark from the editor screen; its comment is typed into the dialog before it is
        // confirmed.
        mActivity.findViewById(R.id.sl_btnAddMark).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.em_etCommentMark)).setText("price");
        answer(DialogInterface.BUTTON_POSITIVE);
        ListView marks = mActivity.findViewById(R.id.sl_lvMarks);
        // The editor's marks list must then hold exactly the one new mark.
        assertEquals(1, marks.getAdapter().getCount());
    }
}
