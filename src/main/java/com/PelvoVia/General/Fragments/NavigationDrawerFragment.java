/*
 * Builds and runs an expandable navigation drawer whose menu and header follow the host
 * MainActivity's current mode, either the call-record list or the dictaphone list. The fragment
 * builds two adapters of ItemNavMenu entries once each and swaps them on the ExpandableListView
 * when switchDataNavDraw is called. The host must call setUp with its DrawerLayout before the
 * toggle-based methods are used, because setUp creates the ActionBarDrawerToggle they rely on.
 * Child and group clicks go back to the activity through NavigationDrawerCallbacks, and a stored
 * preference decides whether the drawer opens by itself on first launch.
 */
package com.PelvoVia.General.Fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.Fragments.CRDialogFragment;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Adapter.CRNavigExpAdapter;
import com.PelvoVia.General.Adapter.VRNavigExpAdapter;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Ids carried by ItemNavMenu entries and passed back through the callbacks: ids 1 to 6 appear
     * in both menus, the 1xx range in the call-record menu and the 2xx range in the dictaphone
     * menu. This one marks the last header group in both layouts, while the other headers get id
     * 0.
     */
    public static final int NM_GROUP_APP_ID = 4;
    public static final int NM_ITEM_RESCAN_ID = 1;
    public static final int NM_ITEM_GENERAL_SETTINGS_ID = 2;
    public static final int NM_ITEM_RATING_APP_ID = 3;
    public static final int NM_ITEM_BUY_FULL_VERSION_ID = 5;
    public static final int NM_ITEM_SEND_INFO_APP_ID = 6;

    /**
     * Child ids placed only in the menu built by prepareCRData.
     */
    public static final int NM_CR_ITEM_SORT_ID = 101;
    public static final int NM_CR_ITEM_GROUP_ID = 102;
    public static final int NM_CR_ITEM_FILTER_CALL_REC_ID = 103;
    public static final int NM_CR_ITEM_HELP_ID = 104;

    /**
     * Child ids for the dictaphone-mode entries; only the sort id is added by prepareVRData.
     */
    public static final int NM_VR_ITEM_SORT_ID = 201;
    public static final int NM_VR_ITEM_GROUP_ID = 202;
    /**
     * Remember the position of the selected item.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Together with mCurrentSelectedPosition, holds the last child selection recorded by
     * selectItem.
     */
    private int mCurrentSelectedGroupPosition = 0;
    private long mCurrentId = 0;
    /**
     * The drawer is shown on launch until the user manually opens it.
     * This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;
    /**
     * The same object as mCallbacks, set in onAttach; supplies the current mode, the data helper
     * and the Application used when building menus.
     */
    private MainActivity mActivity;
    /**
     * The drawer's container view, looked up in setUp; it is the view passed to every open, close
     * and is-open call that uses a view.
     */
    private View mFragmentContainerView;
    private ExpandableListView mDrawerListView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private boolean mUserLearnedDrawer;
    /**
     * Set in onCreate when the fragment is being recreated, so setUp does not reopen the drawer
     * after a rotation.
     */
    private boolean mFromSavedInstanceState;
    private TextView tvTitle;
    /**
     * Stays null below API 14, so every use of it is behind the same SDK check as its lookup.
     */
    private Switch swPower;
    /**
     * Built lazily by prepareCRData and prepareVRData and then reused, so later mode switches only
     * change which adapter is attached.
     */
    private CRNavigExpAdapter mCRNavAdapter;
    private VRNavigExpAdapter mVRNavAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so on a first launch setUp opens the drawer until the user opens it
        // by hand.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        // Setting a listener makes the root clickable, so touches on empty parts of the drawer are
        // consumed here instead of reaching the content underneath.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        tvTitle = (TextView) ll.findViewById(R.id.ndf_tvTitle);
        CVRApplication.setTypeFace(tvTitle);

        // Switch needs API 14 (ICE_CREAM_SANDWICH); on older devices the header falls back to
        // tvTitle, as chosen in updateNavData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            swPower = (Switch) ll.findViewById(R.id.ndf_swPower);
            CVRApplication.setTypeFace(swPower);
            swPower.setOnClickListener(this);
        }

        // Runs before the list view is assigned; -1 makes updateNavData read the mode from
        // mActivity, which onAttach has already set because attach comes before view creation.
        updateNavData(-1);

        mDrawerListView = (ExpandableListView) ll.findViewById(R.id.ndf_items);
        mDrawerListView.setOnChildClickListener(this);
        mDrawerListView.setOnGroupClickListener(this);

        // Must come after mDrawerListView is assigned, since switchDataNavDraw sets the adapter on
        // it.
        switchDataNavDraw(mActivity.getModeActivity());

        return ll;
    }

    /**
     * Returns false before setUp has run, because mDrawerLayout is still null.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Relies on the activity's layout already holding this fragment's container, so setUp is
        // called after the activity content is set.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_navigation_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.navDraw_desc_Open,  /* "open drawer" description for accessibility */
                R.string.navDraw_Close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Toggle events can arrive after the fragment is detached; returning early keeps
                // getActivity() from being used when there is no activity.
                if (!isAdded()) {
                    return;
                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // The in-memory flag is set first, so later openings skip this write; apply()
                    // stores the preference without blocking the UI thread.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Opens only on a fresh start; after recreation the drawer keeps whatever state
            // DrawerLayout restored.
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Routes DrawerLayout open and close events through the toggle so the indicator icon and
        // the hooks above run; it replaces any listener set earlier.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Records the selection, closes the drawer if setUp has run, then notifies the activity if
     * attached; for example a tap on the second child of group 1 with id 102 gives
     * onNavigationDrawerItemSelected(1, 1, 102).
     */
    private void selectItem(int groupPosition, int position, long id) {
        mCurrentSelectedPosition = position;
        mCurrentSelectedGroupPosition = groupPosition;
        mCurrentId = id;

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(groupPosition, position, id);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This cast comes before the try block, so a host that is not a MainActivity fails here
        // with the platform's default ClassCastException message rather than the one below.
        mActivity = (MainActivity) activity;

        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks that arrive after detaching are not forwarded to a destroyed activity;
        // selectItem and onGroupClick both check for null.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the home button only while the indicator is enabled; when
        // setLockNavigationPanel(true) has disabled it, the event goes on to super and the
        // activity.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerToggle.isDrawerIndicatorEnabled()) {
                if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        // Returns the platform android.app.ActionBar, not a support-library one, even though the
        // activity is cast to FragmentActivity.
        return ((FragmentActivity) getActivity()).getActionBar();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Returning true tells the list the child click is handled.
        selectItem(groupPosition, childPosition, id);
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (mDrawerLayout != null) {
        }
        // Returning true below stops the list's own expand or collapse on group taps, so the group
        // is not toggled by the list here; only the callback is made.
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerGroupSelected(groupPosition, id);
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
    }

    /**
     * Both adapters are prepared on every call, but each is built only the first time; a mode
     * other than the two cases keeps the adapter already attached, and the header is then
     * refreshed for the given mode.
     */
    public void switchDataNavDraw(int modeActivity) {
        prepareCRData();
        prepareVRData();

        switch (modeActivity) {
            case MainActivity.ModeActivity.CallRecords:
                mDrawerListView.setAdapter(mCRNavAdapter);
                break;
            case MainActivity.ModeActivity.Dictaphone:
                mDrawerListView.setAdapter(mVRNavAdapter);
                break;
        }
        updateNavData(modeActivity);
    }

    public void updateNavData(int modeActivity) {
        // -1 means "use the activity's current mode"; a mode matching neither case leaves the
        // header views as they were.
        if (modeActivity == -1) modeActivity = mActivity.getModeActivity();
        switch (modeActivity) {
            case MainActivity.ModeActivity.CallRecords:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    swPower.setVisibility(View.VISIBLE);
                    swPower.setText(getString(R.string.app_name_CallRecord));
                    // The switch shows the stored call-recorder power setting, and the title is
                    // hidden because the switch text carries the name.
                    swPower.setChecked(mActivity.getDataHelper().CallRecSettings().getPower());
                    tvTitle.setVisibility(View.GONE);
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(getString(R.string.app_name_CallRecord));
                }
                break;
            case MainActivity.ModeActivity.Dictaphone:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    swPower.setVisibility(View.GONE);
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(getString(R.string.app_name_Dictaphone));
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(getString(R.string.app_name_Dictaphone));
                }
                break;
        }
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Locking keeps the drawer closed against swipes and hides the indicator, which also makes
     * onOptionsItemSelected stop toggling the drawer; needs setUp to have run.
     */
    public void setLockNavigationPanel(boolean lock) {

        if (lock) {
            mDrawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            mDrawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            mDrawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int groupPosition, int position, long id);

        /**
         * Called when an group in the navigation drawer is selected.
         */
        void onNavigationDrawerGroupSelected(int groupPosition, long id);
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the fragment; it holds a
     * menu id from the constants above, an icon resource (0 for none) and the display text.
     */
    public class ItemNavMenu {
        private int mId = 0;
        private int mIcon = 0;
        private String mText = "";

        public ItemNavMenu() {

        }

        @SuppressWarnings("WeakerAccess")
        public ItemNavMenu(int id, int icon, String text) {
            mId = id;
            mIcon = icon;
            mText = text;
        }

        @SuppressWarnings("WeakerAccess")
        public int getId() {
            return mId;
        }

        @SuppressWarnings("unused")
        public void setId(int id) {
            mId = id;
        }

        public int getIcon() {
            return mIcon;
        }

        @SuppressWarnings("unused")
        public void setIcon(int icon) {
            mIcon = icon;
        }

        public String getText() {
            return mText;
        }

        @SuppressWarnings("unused")
        public void setText(String text) {
            mText = text;
        }
    }

    /**
     * Children are keyed by header text, so two headers with the same text would share one child
     * list. In free builds the headers are [BuyFull, Data, Settings, App] and startPosGroup is 1;
     * otherwise [Data, Settings, App] with startPosGroup 0, so data, settings and abApp always
     * land on the Data, Settings and App headers.
     */
    private void prepareCRData() {
        if (mCRNavAdapter == null) {
            List<ItemNavMenu> listDataHeader;
            HashMap<String, List<ItemNavMenu>> listDataChild;

            // Adding header data
            listDataHeader = new ArrayList<ItemNavMenu>();
            listDataChild = new HashMap<String, List<ItemNavMenu>>();

            int startPosGroup = 0;
            // The application type is read only when the adapter is first built, so it is not
            // re-evaluated on later mode switches.
            CVRApplication app = (CVRApplication) mActivity.getApplication();
            if (Utils.isCallRecFree(app.getTypeApplication())
                    || Utils.isVoiceRecFree(app.getTypeApplication())) {
                listDataHeader.add(
                        new ItemNavMenu(0, 0, getString(R.string.navDraw_group_BuyFullVer)));
                listDataHeader.add(
                        new ItemNavMenu(0, 0, getString(R.string.navDraw_group_Data)));
                listDataHeader.add(
                        new ItemNavMenu(0, 0, getString(R.string.navDraw_group_Settings)));
                listDataHeader.add(
                        new ItemNavMenu(NM_GROUP_APP_ID, 0, getString(R.string.navDraw_group_App)));
                startPosGroup = 1;
            } else {
                listDataHeader.add(
                        new ItemNavMenu(0, 0, getString(R.string.navDraw_group_Data)));
                listDataHeader.add(new ItemNavMenu(0, 0, getString(R.string.navDraw_group_Settings)));
                listDataHeader.add(
                        new ItemNavMenu(NM_GROUP_APP_ID, 0, getString(R.string.navDraw_group_App)));
            }

            // Adding child data
            List<ItemNavMenu> buyFullVer = new ArrayList<ItemNavMenu>();
            if (Utils.isCallRecFree(app.getTypeApplication())
                    || Utils.isVoiceRecFree(app.getTypeApplication())) {
                buyFullVer.add(new ItemNavMenu(NM_ITEM_BUY_FULL_VERSION_ID, 0, getString(R.string.navDraw_item_BuyFullVersion)));
            }

            List<ItemNavMenu> settings = new ArrayList<ItemNavMenu>();
            settings.add(new ItemNavMenu(NM_CR_ITEM_FILTER_CALL_REC_ID, R.drawable.ic_menu_settings, getString(R.string.navDraw_item_FilterRecorder)));
            settings.add(new ItemNavMenu(NM_ITEM_GENERAL_SETTINGS_ID, R.drawable.ic_menu_settings, getString(R.string.navDraw_item_GeneralSettings)));

            List<ItemNavMenu> data = new ArrayList<ItemNavMenu>();
            data.add(new ItemNavMenu(NM_ITEM_RESCAN_ID, R.drawable.ic_menu_refresh, getString(R.string.navDraw_item_Rescan)));
            data.add(new ItemNavMenu(NM_CR_ITEM_SORT_ID, R.drawable.ic_menu_sorting, getString(R.string.navDraw_item_Sorting)));
            data.add(new ItemNavMenu(NM_CR_ITEM_GROUP_ID, R.drawable.ic_menu_group, getString(R.string.navDraw_item_Grouping)));

            List<ItemNavMenu> abApp = new ArrayList<ItemNavMenu>();
            abApp.add(new ItemNavMenu(NM_CR_ITEM_HELP_ID, R.drawable.ic_menu_help, getString(R.string.navDraw_item_Help)));
            abApp.add(new ItemNavMenu(NM_ITEM_RATING_APP_ID, R.drawable.ic_settings_rating, getString(R.string.navDraw_group_RatingApp)));
            abApp.add(new ItemNavMenu(NM_ITEM_SEND_INFO_APP_ID, R.drawable.ic_menu_share, getString(R.string.navDraw_group_SendInfoApp)));

            // The buy-full-version list is mapped only when its header was added at index 0,
            // keeping headers and child lists matched.
            if (Utils.isCallRecFree(app.getTypeApplication())
                    || Utils.isVoiceRecFree(app.getTypeApplication())) {
                listDataChild.put(listDataHeader.get(0).getText(), buyFullVer); // Header, Child data
            }
            listDataChild.put(listDataHeader.get(startPosGroup).getText(), data); // Header, Child data
            listDataChild.put(listDataHeader.get(startPosGroup + 1).getText(), settings);
            listDataChild.put(listDataHeader.get(startPosGroup + 2).getText(), abApp);

            mCRNavAdapter = new CRNavigExpAdapter(getActivity(), listDataHeader, listDataChild);
        }
    }

    /**
     * Same header layout and startPosGroup shift as prepareCRData, with shorter child lists: Data
     * has rescan and sort, Settings only general settings, App only rating.
     */
    private void prepareVRData() {
        if (mVRNavAdapter == null) {
            List<ItemNavMenu> listDataHeader;
            HashMap<String, List<ItemNavMenu>> listDataChild;
            // Adding header data
            listDataHeader = new ArrayList<ItemNavMenu>();
            listDataChild = new HashMap<String, List<ItemNavMenu>>();

            int startPosGroup = 0;
            CVRApplication app = (CVRApplication) mActivity.getApplication();
            if (Utils.isCallRecFree(app.getTypeApplication())
                    || Utils.isVoiceRecFree(app.getTypeApplication())) {
                listDataHeader.add(
                        new ItemNavMenu(0, 0, getString(R.string.navDraw_group_BuyFullVer)));
                listDataHeader.add(
                        new ItemNavMenu(0, 0, getString(R.string.navDraw_group_Data)));
                listDataHeader.add(
                        new ItemNavMenu(0, 0, getString(R.string.navDraw_group_Settings)));
                listDataHeader.add(
                        new ItemNavMenu(NM_GROUP_APP_ID, 0, getString(R.string.navDraw_group_App)));
                startPosGroup = 1;
            } else {
                listDataHeader.add(
                        new ItemNavMenu(0, 0, getString(R.string.navDraw_group_Data)));
                listDataHeader.add(new ItemNavMenu(0, 0, getString(R.string.navDraw_group_Settings)));
                listDataHeader.add(
                        new ItemNavMenu(NM_GROUP_APP_ID, 0, getString(R.string.navDraw_group_App)));
            }

            // Adding child data
            List<ItemNavMenu> buyFullVer = new ArrayList<ItemNavMenu>();
            if (Utils.isCallRecFree(app.getTypeApplication())
                    || Utils.isVoiceRecFree(app.getTypeApplication())) {
                buyFullVer.add(new ItemNavMenu(NM_ITEM_BUY_FULL_VERSION_ID, 0, getString(R.string.navDraw_item_BuyFullVersion)));
            }

            List<ItemNavMenu> data = new ArrayList<ItemNavMenu>();
            data.add(new ItemNavMenu(NM_ITEM_RESCAN_ID, R.drawable.ic_menu_refresh, getString(R.string.navDraw_item_Rescan)));
            data.add(new ItemNavMenu(NM_VR_ITEM_SORT_ID, R.drawable.ic_menu_sorting, getString(R.string.navDraw_item_Sorting)));

            List<ItemNavMenu> settings = new ArrayList<ItemNavMenu>();
            settings.add(new ItemNavMenu(NM_ITEM_GENERAL_SETTINGS_ID, R.drawable.ic_menu_settings, getString(R.string.navDraw_item_GeneralSettings)));

            List<ItemNavMenu> abApp = new ArrayList<ItemNavMenu>();
            abApp.add(new ItemNavMenu(NM_ITEM_RATING_APP_ID, R.drawable.ic_settings_rating, getString(R.string.navDraw_group_RatingApp)));

            if (Utils.isCallRecFree(app.getTypeApplication())
                    || Utils.isVoiceRecFree(app.getTypeApplication())) {
                listDataChild.put(listDataHeader.get(0).getText(), buyFullVer); // Header, Child data
            }
            listDataChild.put(listDataHeader.get(startPosGroup).getText(), data); // Header, Child data
            listDataChild.put(listDataHeader.get(startPosGroup + 1).getText(), settings);
            listDataChild.put(listDataHeader.get(startPosGroup + 2).getText(), abApp);

            mVRNavAdapter = new VRNavigExpAdapter(getActivity(), listDataHeader, listDataChild);
        }
    }

    /**
     * The Switch has already toggled when this runs. Turning it on (isChecked true) stores power
     * as enabled. Turning it off re-checks it and shows the disable dialog instead, so power is
     * not turned off here. Any other view reaching this listener also leaves newState false and
     * shows the dialog.
     */
    @Override
    public void onClick(View v) {
        boolean newState = false;
        if (v.getId() == R.id.ndf_swPower) {
            Switch chb = (Switch) v;
            newState = chb.isChecked();
            if (!newState) {
                swPower.setChecked(true);
            }
        }
        if (!newState) {
            CRDialogFragment.showDialogDisabledCallRecorder(mActivity);
        } else {
            mActivity.getDataHelper().CallRecSettings().setPower(true);
        }
    }
}
