/*
 * Runs the main screen, which shows either call recordings or dictaphone recordings in a tabbed
 * pager, plays the selected record through a bound PlayerService, and edits it in a slide-up panel
 * that also holds a list of time marks. onCreate checks the output directory, registers with the
 * shared DataHelper, builds the views, starts a CVRDataScanService scan when a table is empty,
 * picks the first mode and binds the player. switchModeActivity then swaps the pager adapter, edit
 * fragment and marks adapter as one unit. The state shared across methods is the mode, the active
 * tab type, and for each mode the selected record id and its play state. While playing, progress
 * is polled from the service and mirrored into the seek bar, and broadcasts from the services and
 * recorder make the pager fragments reload. The activity is itself the single ServiceConnection
 * for both services and tells them apart by component class name.
 */
package com.PelvoVia.General.Activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvoVia.CallRecorder.Activity.CRHelpActivity;
import com.PelvoVia.CallRecorder.Adapter.CRMarksAdapter;
import com.PelvoVia.CallRecorder.Adapter.CallRecordsPagerAdapter;
import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.Fragments.CRDialogFragment;
import com.PelvoVia.CallRecorder.Fragments.CREditFragment;
import com.PelvoVia.CallRecorder.Fragments.CallRecordsFragment;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Fragments.MainDialogFragment;
import com.PelvoVia.General.Fragments.NavigationDrawerFragment;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.General.Service.CVRDataScanService;
import com.PelvoVia.General.Service.PlayerService;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Adapter.VRMarksAdapter;
import com.PelvoVia.VoiceRecorder.Adapter.VoiceRecordsPagerAdapter;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.Fragmens.DictaphoneFragment;
import com.PelvoVia.VoiceRecorder.Fragmens.VRDialogFragment;
import com.PelvoVia.VoiceRecorder.Fragmens.VREditFragment;
import com.PelvoVia.VoiceRecorder.Fragmens.VoiceRecordsFragment;
import com.MelroTec.DVAMediaRecorder;
import com.astuetz.PagerSlidingTabStrip;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.slidinglayer.SlidingLayer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * The activity is the callback target for the navigation drawer, the pager, both services, the
 * list and edit fragments, the player buttons and the seek bar. That is why every listener
 * registration in initialize and onServiceConnected passes this instead of a separate object, and
 * why onClick has to branch on the view id.
 */
public class MainActivity extends FragmentActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, ViewPager.OnPageChangeListener,
        ServiceConnection,
        CallRecordsFragment.OnCallRecordsFragmentListener,
        VoiceRecordsFragment.OnVoiceRecordsFragmentListener,
        DictaphoneFragment.OnDictaphoneFragmentListener,
        PlayerService.PlayerServiceListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        VREditFragment.OnVREditFragmentListener,
        CREditFragment.OnCREditFragmentListener {

    /**
     * Консавнты состаяния Activity
     */
    private static final String SS_MODE_ACTIVITY = "SS_MODE_ACTIVITY";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, initialize and
     * restoreState. A play state is stored as the PlayState's toString text and matched against
     * the enum names by string when it is restored.
     */
    private static final String SS_ID_SEL_ELEM_CR = "SS_ID_SEL_ELEM_CR";
    private static final String SS_STATE_SEL_ELEM_CR = "SS_STATE_SEL_ELEM_CR";
    private static final String SS_ID_SEL_ELEM_VR = "SS_ID_SEL_ELEM_VR";
    private static final String SS_STATE_SEL_ELEM_VR = "SS_STATE_SEL_ELEM_VR";
    private static final String SS_CURRENT_POS_PROGR_PLAY = "SS_CURRENT_POS_PROGR_PLAY";
    /**
     * initialize reads this key to preset mFlagExpandSlidingUpPanelLayout, so the first
     * onCreateOptionsMenu after recreation already knows that the edit panel is open.
     */
    private static final String SS_SLIDING_UP_PANEL_SHOW = "SS_SLIDING_UP_PANEL_SHOW";

    /**
     * Of these tag keys, only SS_CR_TAG_FRAGM_ALL is read, by initializePaging3, and only when a
     * saved state exists.
     */
    private static final String SS_CR_TAG_FRAGM_ALL = "SS_CR_TAG_FRAGM_ALL";
    private static final String SS_CR_TAG_FRAGM_INC = "SS_CR_TAG_FRAGM_INC";
    private static final String SS_CR_TAG_FRAGM_OUT = "SS_CR_TAG_FRAGM_OUT";
    private static final String SS_CR_TAG_FRAGM_FAV = "SS_CR_TAG_FRAGM_FAV";

    private static final String SS_VR_TAG_FRAGM_ALL_REC = "SS_VR_TAG_FRAGM_ALL_REC";
    private static final String SS_VR_TAG_FRAGM_FAV_REC = "SS_VR_TAG_FRAGM_FAV_REC";
    private static final String SS_VR_TAG_FRAGM_DICTAPHONE = "SS_VR_TAG_FRAGM_DICTAPHONE";

    /**
     * Объект приложения
     */
    private CVRApplication mApp;
    /**
     * Контекст приложения
     */
    private Context mContext;
    /**
     * Модель основных данных
     */
    private DataHelper mDataHelper;

    /** Идентификатор клиента подключения к базе данных */
    private int mIdClientDB;

    /**
     * Режим работы программы
     */
    private int mModeActivity = 0;

    /**
     * There is one marks adapter per mode. switchFragmentEdit attaches the current mode's adapter
     * to mlvMarks, and changeCRData/changeVRData or updateCRMarks/updateVRMarks give it a new
     * cursor of marks whenever the selected or recorded record changes.
     */
    private CRMarksAdapter mCRMarkAdapter;
    private ListView mlvMarks;
    /**
     * The sliding layer that holds the marks list. Either marks menu item toggles it open or
     * closed with animation.
     */
    private SlidingLayer mslMarks;
    private ImageButton ibBack, ibForward;
    private ImageButton ibPlay, ibNextMark, ibPreviousMark;
    private ImageButton mIbAddMark;
    /**
     * The max is the duration of the current record and the progress is the position, both in
     * milliseconds, as set by updateProgressPlay. When nothing is playing, onIbPlay, onClick and
     * the add-mark button read this bar as the current position.
     */
    private SeekBar mSbPlayProgress;
    private TextView tvPlayTime, tvDuration;
    /**
     * Only one of these two bars is visible at a time. showLayoutPlayerNavigate shows the player
     * bar for list tabs and the recorder bar for the dictaphone tab, and makes the visible one the
     * drag handle of the slide-up panel.
     */
    private RelativeLayout llPlayerNavigate;
    private LinearLayout llRecorderNavigate;
    private ActionBar mActionBar;

    private VRMarksAdapter mVRMarkAdapter;

    /**
     * Set to this in onCreate. Every bindService and unbindService call uses it, so
     * onServiceConnected and onServiceDisconnected must check the component's class name to know
     * which service is meant.
     */
    private ServiceConnection mServCon;

    /**
     * Created in initialize on the main thread. It runs the delayed drawer actions and the
     * self-reposting progress poll rnUpdateProgressPlay.
     */
    private Handler handler;

    /**
     * Флаг соединения с сервисом PlayerService true - соединение установленно, иначе false
     */
    private boolean mFlagConnPlayerService = false;
    /** Флаг соединения с сервисом CVRDataScanService true - соединение установленно, иначе false */
    private boolean mFlagConnCVRDataScanService = false;
    /**
     * Интент для запуска сервиса PlayerService, воспроизведение записей
     */
    private Intent mIntentPlayerServ;
    /** Интент для запуска сервиса CVRDataScanService, сканирование директории с записью звонков и диктофона */
    private Intent mIntentCVRDataScanServ;
    /**
     * Ресивер приема данных из сервиса
     */
    private MainActivityReceiver mMainActivityReceiver;
    /**
     * Флаг отвечающий за прерывание метода OnCreate (false - не прерван, иначе прерван)
     */
    private boolean mInterruptedCreateActivity = false;
    /**
     * Сервис воспроизведения записей
     */
    private PlayerService mPlayerService;
    /**
     * Сервис сканирования данных
     */
    private CVRDataScanService mCVRDataScanService;
    /**
     * Меню активити
     */
    private Menu mMenu;
    /**
     * Пэйджер заголовков
     */
    private PagerSlidingTabStrip mPagerSlidTab;
    /**
     * Обрабочик событий swipe
     */
    private ViewPager mViewPager;
    /**
     * Обрабочик событий swipe, адаптер для списка записей телефонных разговоров
     */
    private CallRecordsPagerAdapter mCRPagAdapter;
    /**
     * Обрабочик событий swipe, адаптер для списка записей диктофона
     */
    private VoiceRecordsPagerAdapter mVRPagAdapter;
    // Fragment managing the behaviors, interactions and presentation of the navigation drawer.
    private NavigationDrawerFragment mNavigationDrawerFragment;
    // Контейнер навигационной панели
    private DrawerLayout mDrawerLayout;
    // Sliding меню
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * Сохранение текущего индекса выбранной вкладки TAB
     */
    private int mSaveCurIndexTab = 0;
    /**
     * Сохранение текущей позиции воспроизведения записи по значению прогресса
     */
    private int mSaveCurPlayPosition = 0;
    /**
     * Сохранение текущей длительности воспроизведения записи по значению прогресса
     */
    private int mSaveCurPlayDuration = 0;
    /**
     * Тип текущего фрагмента в пэйджере (TAB)
     */
    private int mTypeFragment = 0;
    /**
     * Идентификатор текущей выбранной записи телефонного разговора
     */
    private int mIdSelectedElementCR = -1;
    /**
     * Состояние текущей выбранной записи телефонного разговора
     */
    public PlayerService.PlayState mStatePlayElemCR = PlayerService.PlayState.Stopped;
    /**
     * Идентификатор текущей выбранной записи диктофона
     */
    private int mIdSelectedElementVR = -1;
    /** Состояние текущей выбранной записи диктофона */
    public PlayerService.PlayState mStatePlayElemVR = PlayerService.PlayState.Stopped;
    /**
     * Фрагмент редактирования записи телефонного разговора
     */
    private CREditFragment mCREditFragment;
    /**
     * Фрагмент редактирования записи диктофона
     */
    private VREditFragment mVREditFragment;
    /**
     * Шаг изменения в мсек при навигации записи
     */
    private int mPlayerStepMS = 5000;

    /**
     * Returns the menu captured by the last onCreateOptionsMenu call, and null before the first
     * menu has been built.
     */
    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Exposed so the fragments can open or close the edit panel. onCancel and the Ok menu items
     * collapse the panel through this getter.
     */
    public SlidingUpPanelLayout getSlidingUpPanelLayout() {
        return mSlidingUpPanelLayout;
    }

    /**
     * Флаг раскрытой панели редактирования
     */
    private Boolean mFlagExpandSlidingUpPanelLayout = false;

    /**
     * Получить идентификатор записи телефонного разговора для отображения:
     * выбранная, первая отмеченная или первая в списке
     */
    public int getCaseRangeCallRecordID(CallRecordsFragment fragment) {
        // A selected id above zero wins outright, so both 0 (reset after a rescan) and -1
        // (initial) mean nothing is selected. Example: with the selection at -1 and rows 17 and 23
        // checked, the result is 17. With nothing checked, the result is the adapter's first row
        // id.
        if (getIdSelectedElementCR() > 0)
            return getIdSelectedElementCR();
        // Before the list fragment has created its adapter there is nothing to choose. Returning 0
        // makes onLoadDataFinished and switchLayoutNavigate skip loading any record.
        if (fragment.getCallRecordsAdapter() == null)
            return 0;
        return fragment.getCallRecordsAdapter().getCountSelected() > 0 ?
                fragment.getCallRecordsAdapter().getIdFirstSelected() :
                fragment.getCallRecordsAdapter().getIdFirst();
    }

    /**
     * Получить идентификатор записи диктофона для отображения:
     * выбранная, первая отмеченная или первая в списке
     */
    public int getCaseRangeVoiceRecordID(VoiceRecordsFragment fragment) {
        // Same precedence as the call variant: the current selection first, then the first checked
        // voice row, then the first row.
        if (getIdSelectedElementVR() > 0)
            return getIdSelectedElementVR();
        if (fragment.getVoiceRecordsAdapter() == null)
            return 0;
        // getIdFirstSelected is used only when at least one row is checked, so it is never asked
        // for while the selection is empty.
        return fragment.getVoiceRecordsAdapter().getCountSelected() > 0 ?
                fragment.getVoiceRecordsAdapter().getIdFirstSelected() :
                fragment.getVoiceRecordsAdapter().getIdFirst();
    }

    /**
     * Callback from the edit fragments after a save attempt. Nothing is refreshed when save is
     * false. On success, the page of type 3 (type 2 in dictaphone mode) reloads its groups, and
     * the other list pages refresh their children with cursor release. The edit fragment itself is
     * not reloaded, because it made the change.
     */
    @Override
    public void onSaveData(boolean save) {
        switch (getModeActivity()) {
            case ModeActivity.CallRecords:
                if (save) {
                    notifyCRFavFragmentDataChangedOtherChildChanged(false, true, false);
                }
                break;
            case ModeActivity.Dictaphone:
                if (save) {
                    notifyVRFavFragmentDataChangedOtherChildChanged(false, true, false);
                }
                break;
        }
    }

    /**
     * Collapses the panel only when it is open, so the collapse handler registered in initialize
     * runs once and is not triggered for an already collapsed panel.
     */
    @Override
    public void onCancel(MenuItem item) {
        if (mFlagExpandSlidingUpPanelLayout)
            getSlidingUpPanelLayout().collapsePane();
    }

    /**
     * Код запроса активити настроек
     */
    protected static final int REQ_CODE_ACTIVITY_SETTINGS = 1;

    /**
     * Created on first use, so the notify and clear loops can call it before call mode has ever
     * been shown. The field is never reset in this class, so its fragments are kept across mode
     * switches. It uses the platform fragment manager, not the support one.
     */
    public CallRecordsPagerAdapter getCRPagAdapter() {
        if (mCRPagAdapter == null)
            mCRPagAdapter = new CallRecordsPagerAdapter(getApplicationContext(), getFragmentManager());
        return mCRPagAdapter;
    }

    /**
     * Lazily created in the same way as getCRPagAdapter. Page 0 of this pager is the
     * DictaphoneFragment and the other pages are VoiceRecordsFragment lists.
     */
    public VoiceRecordsPagerAdapter getVRPagAdapter() {
        if (mVRPagAdapter == null)
            mVRPagAdapter = new VoiceRecordsPagerAdapter(getApplicationContext(), getFragmentManager());
        return mVRPagAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (CVRApplication) getApplication();
        mContext = getApplicationContext();

        Settings mSettings = new Settings(mContext);
        // If the configured output directory cannot be written, an error screen is started and
        // this activity finishes at once. mInterruptedCreateActivity then makes onDestroy skip the
        // cleanup of services, database client and receiver, which were never set up.
        if (!Utils.checkWritePath(mContext, mSettings.getOutputDir())) {
            startActivity(new Intent(mContext, ErrorWriteDirMessageActivity.class));
            mInterruptedCreateActivity = true;
            finish();
        } else {
            mServCon = this;
            mIntentCVRDataScanServ = new Intent(mContext, CVRDataScanService.class);
            // Binding with flags 0 does not create the scan service. The connection arrives only
            // once a scan start creates the service, which is why each scan start below and in
            // rescanCVRecords binds again just before it.
            bindService(mIntentCVRDataScanServ, mServCon, 0);

            // connectDB must come before everything that reads the database: showDialogRules, the
            // row-count checks and initializeEditFragment all go through getDataHelper.
            connectDB();
            // initialize sets the content view, the handler, the seek bar and the pager fields
            // that switchModeActivity, the progress methods and invalidateOptionsMenu rely on.
            initialize(savedInstanceState);

            // showInfoUpdating stores the version only when it runs. Skipping it while the rules
            // dialog is shown therefore leaves the update dialog for a later launch instead of
            // losing it.
            if (!showDialogRules())//если правила открыты, информацию по обнавлению программы не отображать
                showInfoUpdating();

            CVRApplication.TypeApplication typeApplication = mApp.getTypeApplication();

            Cursor cursorCR = null, cursorVR = null;
            boolean rescanCR = false, rescanVR = false;
            try {
                // Both tables are queried whatever the build type. Only their row counts are used,
                // and the finally block closes both cursors even if a count check throws.
                cursorCR = getDataHelper().CallRecords().getData(null, null);
                cursorVR = getDataHelper().VoiceRecords().getData(null, null);

                //В зависимости от версии приложения, происходит сканирование той или иной информации
                if (Utils.isOnlyCallRec(typeApplication)) {
                    // A call-only build looks only at the call table, a voice-only build only at
                    // the voice table, and other builds at both. Example: 0 call rows and 12 voice
                    // rows give rescanCR true and rescanVR false, so only a call scan starts.
                    if (cursorCR.getCount() <= 0)//данных нет, необходимо получить их сканированием
                        rescanCR = true;
                    else
                        rescanCR = false;
                } else if (Utils.isOnlyVoiceRec(typeApplication)) {
                    if (cursorVR.getCount() <= 0)//данных нет, необходимо получить их сканированием
                        rescanVR = true;
                    else
                        rescanVR = false;
                } else {
                    if (cursorCR.getCount() <= 0)//данных нет, необходимо получить их сканированием
                        rescanCR = true;
                    else
                        rescanCR = false;

                    if (cursorVR.getCount() <= 0)//данных нет, необходимо получить их сканированием
                        rescanVR = true;
                    else
                        rescanVR = false;
                }

                // No scan is started while one is already running. When both tables are empty, the
                // combined action covers both in one scan instead of two separate starts.
                if (!isDataScanning()) {
                    if (rescanCR & rescanVR) {
                        bindService(mIntentCVRDataScanServ, mServCon, 0);
                        CVRDataScanService.startActionScanCallVoiceRecords(this);
                    } else if (rescanCR) {
                        bindService(mIntentCVRDataScanServ, mServCon, 0);
                        CVRDataScanService.startActionScanCallRecords(this);
                    } else if (rescanVR) {
                        bindService(mIntentCVRDataScanServ, mServCon, 0);
                        CVRDataScanService.startActionScanVoiceRecords(this);
                    }
                }
            } finally {
                if (cursorCR != null)
                    cursorCR.close();
                if (cursorVR != null)
                    cursorVR.close();
            }

            // Call mode is the default. Any of the three VoiceRec build types below switches the
            // default to dictaphone mode.
            int modeActivity = ModeActivity.CallRecords;

            if (typeApplication == CVRApplication.TypeApplication.VoiceRecFull
                    | typeApplication == CVRApplication.TypeApplication.VoiceRecFree
                    | typeApplication == CVRApplication.TypeApplication.VoiceRecTrial
                    )
                    modeActivity = ModeActivity.Dictaphone;

            // The edit fragments must exist before switchModeActivity, because switchFragmentEdit
            // places one of them in the body container and switchLayoutNavigate reads its record
            // id.
            initializePaging3(savedInstanceState);
            initializeEditFragment(savedInstanceState);
            // A mode action on the launch intent overrides the build-type default, and a saved
            // mode overrides both. After a rotation the user therefore stays in the mode they had,
            // whatever intent started the activity.
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getAction().equals(Actions.ACTION_SET_MODE_ACTIVITY_CALL_RECORDS))
                    modeActivity = ModeActivity.CallRecords;
                else if (intent.getAction().equals(Actions.ACTION_SET_MODE_ACTIVITY_DICTAPHONE))
                    modeActivity = ModeActivity.Dictaphone;
            }

            if (savedInstanceState != null)
                modeActivity = savedInstanceState.getInt(SS_MODE_ACTIVITY);

            // mModeActivity is still 0 at this point, so this first call always passes the change
            // check and fully attaches the pager adapter, tab strip, edit fragment and navigation
            // bar.
            switchModeActivity(modeActivity);

            mIntentPlayerServ = new Intent(mContext, PlayerService.class);
            // The player is started as well as bound, so it can outlive this activity.
            // stopPlayerService stops it on destroy only when nothing is playing.
            startService(mIntentPlayerServ);
            bindService(mIntentPlayerServ, mServCon, 0);

            // The receiver is registered last, after the pager fragments and edit fragments exist,
            // because its handlers walk the pager adapters.
            registerReceiverMainActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles a mode action sent to an instance that is already running. Other actions leave
     * newModeAct equal to the current mode, so nothing is posted. A change is posted to the
     * pager's message queue instead of running inside this callback.
     */
    @Override protected void onNewIntent(Intent intent) {
        if (intent != null) {
            int newModeAct = mModeActivity;

            if (intent.getAction().equals(Actions.ACTION_SET_MODE_ACTIVITY_CALL_RECORDS))
                newModeAct = ModeActivity.CallRecords;
            else if (intent.getAction().equals(Actions.ACTION_SET_MODE_ACTIVITY_DICTAPHONE))
                newModeAct = ModeActivity.Dictaphone;

            if (mModeActivity != newModeAct) {
                final int finalNewModeAct = newModeAct;
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        switchModeActivity(finalNewModeAct);
                    }
                });
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Runs after onCreate, so the saved selection and play state are laid over views already
     * built, in the mode that onCreate chose from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // One seek bar position is saved for both modes. restoreState applies it only to the
        // record of the mode that is current after recreation.
        outState.putInt(SS_MODE_ACTIVITY, getModeActivity());
        outState.putInt(SS_ID_SEL_ELEM_CR, getIdSelectedElementCR());
        outState.putString(SS_STATE_SEL_ELEM_CR, getStateSelectedElementCR().toString());
        outState.putInt(SS_ID_SEL_ELEM_VR, getIdSelectedElementVR());
        outState.putString(SS_STATE_SEL_ELEM_VR, getStateSelectedElementVR().toString());
        outState.putInt(SS_ID_SEL_ELEM_VR, getIdSelectedElementVR());
        // Read back in initialize, so the options menu stays suppressed while the edit panel comes
        // back open.
        outState.putBoolean(SS_SLIDING_UP_PANEL_SHOW, mSlidingUpPanelLayout.isExpanded());

        outState.putInt(SS_CURRENT_POS_PROGR_PLAY, mSbPlayProgress.getProgress());

        super.onSaveInstanceState(outState);
    }

    /**
     * Only long presses on the marks list get this header. The row's ViewHolder tag gives the
     * mark's time text and, if its title is not blank, the title in brackets. Example: time T with
     * title X adds "T (X)" after the mark label; a blank title adds just T.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == mlvMarks.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String dopTitleDlg = "";
            getMenuInflater().inflate(R.menu.marks_cntx_menu, menu);

            switch (getModeActivity()) {
                case ModeActivity.CallRecords:
                    CRMarksAdapter.ViewHolder crHolder = (CRMarksAdapter.ViewHolder) info.targetView.getTag();
                    dopTitleDlg = crHolder.lm_tvTime.getText().toString();
                    if (!TextUtils.isEmpty(crHolder.lm_tvTitle.getText().toString().trim()))
                        dopTitleDlg += " (" + crHolder.lm_tvTitle.getText().toString() + ")";
                    break;
                case ModeActivity.Dictaphone:
                    VRMarksAdapter.ViewHolder vrHolder = (VRMarksAdapter.ViewHolder) info.targetView.getTag();
                    dopTitleDlg = vrHolder.lm_tvTime.getText().toString();
                    if (!TextUtils.isEmpty(vrHolder.lm_tvTitle.getText().toString().trim()))
                        dopTitleDlg += " (" + vrHolder.lm_tvTitle.getText().toString() + ")";
                    break;
            }
            menu.setHeaderTitle(
                    String.format("%s %s", getString(R.string.dialog_title_Mark), dopTitleDlg));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * info.id is the row id of the mark under the long press. It goes to the edit dialog as the
     * mark id, with record id and position both -1, so the dialog edits an existing mark and does
     * not create one.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.mcmEdit) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (getModeActivity()) {
                case ModeActivity.CallRecords:
                    CRDialogFragment.showDialogEditMark(this, -1, (int) info.id, -1);
                    return true;
                case ModeActivity.Dictaphone:
                    VRDialogFragment.showDialogEditMark(this, -1, (int) info.id, -1);
                    return true;
            }
        } else if (id == R.id.mcmDelete) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (getModeActivity()) {
                case ModeActivity.CallRecords:
                    // The follow-up steps run only when a row was actually deleted: the list
                    // fragments refresh with cursor release, the marks list is re-queried, and a
                    // toast names the mark by its title or, if the title is blank, by its time.
                    if (mDataHelper.CallRecordsComments().deleteRecord((int) info.id) > 0) {
                        notifyCRFragmentsDataChildSetChanged(true, false);
                        updateCRMarks();

                        CRMarksAdapter.ViewHolder crHolder = (CRMarksAdapter.ViewHolder) info.targetView.getTag();
                        Toast.makeText(this,
                                getString(R.string.msg_MarkDelete,
                                        TextUtils.isEmpty(crHolder.lm_tvTitle.getText().toString().trim()) ?
                                                crHolder.lm_tvTime.getText().toString() :
                                                crHolder.lm_tvTitle.getText().toString()), Toast.LENGTH_SHORT).show();
                    }
                    return true;

                case ModeActivity.Dictaphone:
                    // Same deletion flow against the voice marks table, followed by updateVRMarks,
                    // which also decides whether the add-mark button stays visible in the
                    // dictaphone tab.
                    if (mDataHelper.VoiceRecordsComments().deleteRecord((int) info.id) > 0) {
                        notifyVRFragmentsDataChildSetChanged(true, false);
                        updateVRMarks();

                        VRMarksAdapter.ViewHolder vrHolder = (VRMarksAdapter.ViewHolder) info.targetView.getTag();
                        Toast.makeText(this,
                                getString(R.string.msg_MarkDelete,
                                        TextUtils.isEmpty(vrHolder.lm_tvTitle.getText().toString().trim()) ?
                                                vrHolder.lm_tvTime.getText().toString() :
                                                vrHolder.lm_tvTitle.getText().toString()), Toast.LENGTH_SHORT).show();
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * While the edit panel is expanded nothing is inflated here. The edit fragment, switched to
     * setHasOptionsMenu(true) on expand, adds its own items instead. The dictaphone tab (page 0 in
     * dictaphone mode) gets dict_menu; every other tab gets the general menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mFlagExpandSlidingUpPanelLayout) {
            if (getModeActivity() == ModeActivity.Dictaphone && getActiveTypeFragment() == 0)
                getMenuInflater().inflate(R.menu.dict_menu, menu);
            else
                getMenuInflater().inflate(R.menu.general, menu);
        }
        mMenu = menu;
        // prepareOptionsMenu runs on every rebuild, so the search listener and switch icon always
        // follow the current mode and tab.
        prepareOptionsMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the panel only while the drawer indicator is off. Otherwise it drops through
        // the item checks below to super.
        if (item.getItemId() == android.R.id.home && !mNavigationDrawerFragment.getActionBarDrawerToggle().isDrawerIndicatorEnabled()) {
            mSlidingUpPanelLayout.collapsePane();
            return true;
        } else {
            int id = item.getItemId();
            // Toggles between the two modes. switchModeActivity then stops playback, closes search
            // and rebuilds the pager, the menu and the edit panel.
            if (id == R.id.menu_SwitchMode) {
                switch (mModeActivity) {
                    case ModeActivity.CallRecords:
                        switchModeActivity(ModeActivity.Dictaphone);
                        break;
                    case ModeActivity.Dictaphone:
                        switchModeActivity(ModeActivity.CallRecords);
                        break;
                }
                return true;
            } else if (id == R.id.menu_CheckAll) {
                switch (mModeActivity) {
                    case ModeActivity.CallRecords:
                        // Checks every row of the active list fragment, then redraws its action
                        // bar header so the checked count updates.
                        CallRecordsFragment CRFragment = (CallRecordsFragment) getActiveFragment();

                        CRFragment.getCallRecordsAdapter().selectAll(true);
                        CRFragment.updateHeadActionBar();
                        break;
                    case ModeActivity.Dictaphone:
                        VoiceRecordsFragment VRFragment = (VoiceRecordsFragment) getActiveFragment();

                        VRFragment.getVoiceRecordsAdapter().selectAll(true);
                        VRFragment.updateHeadActionBar();
                        break;
                }
                return true;
            } else if (id == R.id.drmAddFavorite) {
                Cursor cursor = null;

                int idRec = ((DictaphoneFragment) getActiveFragment()).getIdRecord();
                if (idRec > 0) {
                    try {
                        cursor = getDataHelper().VoiceRecords().getOfId(idRec);
                        if (cursor.moveToFirst()) {
                            int fav = VRCHelper.getFavorite(cursor) == 1 ? 0 : 1;
                            ContentValues values = VRCHelper.createContentValues(
                                    null,
                                    null,
                                    -1L,
                                    null,
                                    -1,
                                    null,
                                    fav,
                                    null,
                                    -1,
                                    -1);

                            long countUpdate = getDataHelper().VoiceRecords().updateRecord(values, idRec);
                            // After a successful update the menu icon, the edit panel and marks,
                            // and the voice list pages are refreshed. Broadcasts then go out for
                            // the notification and the widget, and the widget broadcast carries
                            // EXTRA_UPDATE_ALL.
                            if (countUpdate > 0) {
                                setMenuItemIconFavorite(item, fav == 1);

                                changeVRData(idRec);

                                notifyVRFavFragmentDataChangedOtherChildChanged(false, true, false);

                                String mes;
                                if (fav == 1)
                                    mes = getString(R.string.vr_msg_AddRecFavoriteOne);
                                else
                                    mes = getString(R.string.vr_msg_DelRecFavoriteOne);
                                Toast.makeText(this, mes, Toast.LENGTH_SHORT).show();

                                sendBroadcast(new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_UPDATE_NOTIFICATION"));

                                Intent intent = new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_UPDATE_WIDGET");
                                intent.putExtra("EXTRA_UPDATE_ALL", true);
                                sendBroadcast(intent);
                            }
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                return true;
            }
            //Добавить пометку
            else if (id == R.id.drmAddMark) {
                DictaphoneFragment fragment = ((DictaphoneFragment) getActiveFragment());
                // Free voice builds allow one mark per record, so with a count of 1 or more a
                // toast replaces the dialog. Otherwise the dialog opens for the dictaphone's
                // record with mark id -1, placed at the recording's current duration.
                if (Utils.isVoiceRecFree(mApp.getTypeApplication()) && getCountVRComment(fragment.getIdRecord()) >= 1) {
                    Toast.makeText(mContext, getString(R.string.msg_OnlyOneMarks), Toast.LENGTH_LONG).show();
                    return true;
                }

                VRDialogFragment.showDialogEditMark(
                        this,
                        fragment.getIdRecord(),
                        -1,
                        fragment.getDurationRecord());

                return true;
            } else if (id == R.id.drmEdit) {
                // The edit panel opens only when the dictaphone tab has a record id above 0.
                // updateMenuDictaphone hides this item in the same case.
                int idRec = ((DictaphoneFragment) getActiveFragment()).getIdRecord();
                if (idRec > 0)
                    editVoiceRecord(idRec);

                return true;
            } else if (id == R.id.menu_CollapseAll) {
                switch (mModeActivity) {
                    case ModeActivity.CallRecords:
                        ((CallRecordsFragment) getActiveFragment()).collapseAll();
                        break;
                    case ModeActivity.Dictaphone:
                        ((VoiceRecordsFragment) getActiveFragment()).collapseAll();
                        break;
                }
                return true;
            } else if (id == R.id.menu_ExpandAll) {
                switch (mModeActivity) {
                    case ModeActivity.CallRecords:
                        ((CallRecordsFragment) getActiveFragment()).expandAll();
                        break;
                    case ModeActivity.Dictaphone:
                        ((VoiceRecordsFragment) getActiveFragment()).expandAll();
                        break;
                }
                return true;
            } else if (id == R.id.menu_Marks | id == R.id.drmMarks) {
                if (mslMarks.isOpened())
                    mslMarks.closeLayer(true);
                else
                    mslMarks.openLayer(true);
                return true;
            } else if (id == R.id.crem_Ok | id == R.id.vrem_Ok) {
                if (mFlagExpandSlidingUpPanelLayout)
                    getSlidingUpPanelLayout().collapsePane();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Each Back press undoes one layer: first the edit panel collapses, then the drawer
        // closes, and only then does the activity handle Back normally.
        if (mFlagExpandSlidingUpPanelLayout)
            mSlidingUpPanelLayout.collapsePane();
        else if (mNavigationDrawerFragment.isDrawerOpen())
            mNavigationDrawerFragment.closeDrawer();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs only when onCreate completed. It stops polling and resets the progress
        // views, detaches from and possibly stops the player, releases the DataHelper client id,
        // and unregisters the receiver.
        if (!mInterruptedCreateActivity) {
            stopUpdateProgressPlay(true);
            stopPlayerService();
            disconnectDB();
            unRegisterReceiverMainActivity();
        }
        super.onDestroy();
    }

    /**
     * Ids 1, 2, 3, 5, 6 and 104 act in both modes. Ids 101 to 103 act only in call mode and 201 to
     * 202 only in dictaphone mode, so an id from the other mode's list does nothing. The work runs
     * 200 ms after the callback, through the handler.
     */
    @Override
    public void onNavigationDrawerItemSelected(final int groupPosition, int position, final long id) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch ((int) id) {
                    //обновление данных
                    case NavigationDrawerFragment.NM_ITEM_RESCAN_ID:
                        // A refresh request is dropped while a scan is already running, so two
                        // scans never overlap from here.
                        if (!isDataScanning())
                            rescanCVRecords();
                        break;

                    //Настройки
                    case NavigationDrawerFragment.NM_ITEM_GENERAL_SETTINGS_ID:
                        startSettingsActivity();
                        break;

                    // Дополнительно
                    //Страница текущей версии программы
                    case NavigationDrawerFragment.NM_ITEM_RATING_APP_ID:
                        Utils.openActivityThisVersion(MainActivity.this);
                        break;
                    //Информация о возможностях платной версии
                    case NavigationDrawerFragment.NM_ITEM_BUY_FULL_VERSION_ID:
                        Utils.openActivityFullVersion(MainActivity.this);
                        break;

                    //Рассказать другу
                    case NavigationDrawerFragment.NM_ITEM_SEND_INFO_APP_ID:
                        // Shares text through the system chooser: a subject plus a message built
                        // around the app's own store link string resource.
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.msg_subject_EMailFriend));
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                getString(R.string.msg_EMailFriend, getString(R.string.URI_BROWSER_APP_THIS)));
                        startActivity(Intent.createChooser(shareIntent,
                                getString(R.string.dialog_title_Send)));
                        break;

                    //Справка
                    case NavigationDrawerFragment.NM_CR_ITEM_HELP_ID:
                        startActivity(new Intent(mContext, CRHelpActivity.class));
                        break;

                    default:
                        switch (getModeActivity()) {
                            case ModeActivity.CallRecords:
                                switch ((int) id) {
                                    //Сорировать
                                    case NavigationDrawerFragment.NM_CR_ITEM_SORT_ID:
                                        CRDialogFragment.showDialogSort(MainActivity.this);
                                        break;
                                    //Сгрупировать по
                                    case NavigationDrawerFragment.NM_CR_ITEM_GROUP_ID:
                                        CRDialogFragment.showDialogGroup(MainActivity.this);
                                        break;

                                    // Фильтр записей для отображения
                                    case NavigationDrawerFragment.NM_CR_ITEM_FILTER_CALL_REC_ID:
                                        startSettingsActivityFilterCR();
                                        break;
                                }
                                break;
                            case ModeActivity.Dictaphone:
                                switch ((int) id) {
                                    //Сорировать
                                    case NavigationDrawerFragment.NM_VR_ITEM_SORT_ID:
                                        VRDialogFragment.showDialogSort(MainActivity.this);
                                        break;
                                    //Сгрупировать по
                                    case NavigationDrawerFragment.NM_VR_ITEM_GROUP_ID:
                                        VRDialogFragment.showDialogGroup(MainActivity.this);
                                        break;
                                }
                                break;
                        }
                }
            }
        }, 200);
    }

    /**
     * Пересканировать записи телефонных разговоров и диктофона
     */
    private void rescanCVRecords() {
        // The order matters. Playback stops before the list cursors are dropped, then the edit
        // panel and marks point at id 0, the selections reset to 0 and the seek bar to 0 of 0. The
        // scan service is bound before the scan starts so the connection arrives once the service
        // exists. The build type decides whether calls, voice or both are scanned.
        stopPlay();
        clearDataCRFragments();
        clearDataVRFragments();
        getActiveFragment().updateHeadActionBar();
        changeCRData(0);
        changeVRData(0);
        setIdSelectedElementCR(0);
        setIdSelectedElementVR(0);
        updateProgressPlay(0, 0);
        bindService(mIntentCVRDataScanServ, mServCon, 0);
        if (Utils.isOnlyCallRec(mApp.getTypeApplication()))
            CVRDataScanService.startActionScanCallRecords(this);
        else if (Utils.isOnlyVoiceRec(mApp.getTypeApplication()))
            CVRDataScanService.startActionScanVoiceRecords(this);
        else
            CVRDataScanService.startActionScanCallVoiceRecords(this);
    }

    @Override
    public void onNavigationDrawerGroupSelected(int groupPosition, long id) {
    }

    public void saveDataVoiceRecordEdit() {
        // Saves only when the voice edit fragment holds a real record (id above 0).
        if (mVREditFragment.getIdRecord() > 0)
            mVREditFragment.saveData();
    }

    public void updateVoiceRecordEditLayout(int idRecord) {
        // Reloads the edit panel and marks for the given record. The panel header is redrawn only
        // while the panel is expanded, and the menu is rebuilt so the favorite and edit items
        // follow.
        changeVRData(idRecord);
        if (mFlagExpandSlidingUpPanelLayout)
            mVREditFragment.updateHeadActionBar();
        invalidateOptionsMenu();
    }

    /**
     * Открыть запись телефонного разговора на редактирование
     */
    public void editCallRecord(int idRecord) {
        // Stops playback so the panel opens on a record that is not playing. It then selects and
        // loads the record, redraws the call lists and the edit panel, sets the seek bar to the
        // record's duration at position 0, and slides the panel up.
        stopPlay();
        setIdSelectedElementCR(idRecord);
        changeCRData(idRecord);
        int duration = CRCHelper.getDuration(getDataHelper().CallRecords().getOfId(idRecord), true, true);
        notifyCRFragmentsDataChildSetChanged(false, true);
        updateProgressPlay(duration, 0);
        mSlidingUpPanelLayout.expandPane();
    }

    /**
     * Открыть запись диктофона на редактирование
     */
    public void editVoiceRecord(int idRecord) {
        // The same steps as editCallRecord against the voice table. The dictaphone menu's edit
        // item comes here with the recorder's record id.
        stopPlay();
        setIdSelectedElementVR(idRecord);
        changeVRData(idRecord);
        int duration = VRCHelper.getDuration(getDataHelper().VoiceRecords().getOfId(idRecord), true, true);
        notifyVRFragmentsDataChildSetChanged(false, true);
        updateProgressPlay(duration, 0);
        mSlidingUpPanelLayout.expandPane();
    }

    public Boolean getFlagExpandSlidingUpPanelLayout() {
        return mFlagExpandSlidingUpPanelLayout;
    }

    /**
     * Получить активный фрагмент
     * @return активный фрагмент
     */
    public ICVRFragment getActiveFragment() {
        // Looks up the page of the current mode's pager at index mTypeFragment. With mode 0,
        // before the first switchModeActivity, neither case matches and the result is null.
        ICVRFragment result = null;

        switch (mModeActivity) {
            case ModeActivity.CallRecords:
                result = getCRPagAdapter().getCRItem(mTypeFragment);
                break;

            case ModeActivity.Dictaphone:
                result = getVRPagAdapter().getVRItem(mTypeFragment);
                break;
        }
        return result;
    }

//region Public Methods - public методы

    /**
     * Получить фрагмент телефоного спика по типу
     *
     * @param typeFragment - типо фрагмента
     * @return фрагмент телефоного звонка
     */
    public CallRecordsFragment getCRFragment(int typeFragment) {
        return getCRPagAdapter().getCRItem(typeFragment);
    }

    /**
     * Returns the interface type because page 0 of the voice pager is a DictaphoneFragment and the
     * other pages are VoiceRecordsFragment lists. Callers cast to whichever one they expect.
     */
    public ICVRFragment getVDRFragment(int typeFragment) {
        return getVRPagAdapter().getVRItem(typeFragment);
    }

    /**
     * Получить текущий режим
     *
     * @return режим
     */
    public int getModeActivity() {
        return mModeActivity;
    }

    /**
     * Установить текущий режим программы
     */
    protected void setModeActivity(int mode) {
        // Sets the field only. Unlike switchModeActivity it swaps no adapter, edit fragment, marks
        // list or menu.
        mModeActivity = mode;
    }

    /**
     * Установка иконки фаворитам
     *
     * @param menuItem объект MenuItem
     * @param favorite true - фаворит, иначе false
     */
    private void setMenuItemIconFavorite(MenuItem menuItem, boolean favorite) {
        // Colored icon for a favorite record, gray icon otherwise. Used both by the toggle and
        // when the menu is rebuilt.
        if (favorite)
            menuItem.setIcon(R.drawable.ic_menu_favorit_color);
        else
            menuItem.setIcon(R.drawable.ic_menu_favorite_gray_1);
    }

    /**
     * Обновить меню для диктофонных записей
     */
    private void updateMenuDictaphone() {
        // Acts only in the dictaphone tab. The favorite icon shows the stored flag of the
        // recorder's record, and the favorite, mark and edit items are hidden while that record id
        // is 0 or less. Items absent from the inflated menu are skipped.
        if (getModeActivity() == ModeActivity.Dictaphone && getActiveTypeFragment() == 0) {
            MenuItem itemAddFav = mMenu.findItem(R.id.drmAddFavorite);
            MenuItem itemAddMark = mMenu.findItem(R.id.drmAddMark);
            MenuItem itemEdit = mMenu.findItem(R.id.drmEdit);

            int fav;
            DictaphoneFragment fragment = ((DictaphoneFragment) getActiveFragment());

            if (itemAddFav != null) {
                if (fragment.getIdRecord() > 0) {
                    fav = VRCHelper.getFavorite(getDataHelper().VoiceRecords().getOfId(fragment.getIdRecord()), true, true);
                    setMenuItemIconFavorite(itemAddFav, fav == 1);
                    itemAddFav.setVisible(true);
                } else
                    itemAddFav.setVisible(false);
            }
            if (itemAddMark != null)
                itemAddMark.setVisible(fragment.getIdRecord() > 0);
            if (itemEdit != null)
                itemEdit.setVisible(fragment.getIdRecord() > 0);
        }
    }

    /**
     * Подготовить список меню
     */
    public void prepareOptionsMenu() {
        // Runs from onCreateOptionsMenu on every rebuild. Queries therefore always go to the list
        // fragment of the current mode and tab, not to the one that was active when the search
        // view was first created.
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.menu_Search);

            SearchView mSearchView;
            if (item != null) {
                mSearchView = (SearchView) item.getActionView();

                switch (getModeActivity()) {
                    case ModeActivity.CallRecords:
                        mSearchView.setOnQueryTextListener((CallRecordsFragment) getActiveFragment());
                        break;
                    case ModeActivity.Dictaphone:
                        mSearchView.setOnQueryTextListener((VoiceRecordsFragment) getActiveFragment());
                        break;
                }

                mSearchView.setIconifiedByDefault(true);
                mSearchView.setSubmitButtonEnabled(true);
                mSearchView.setQueryHint(getString(R.string.cr_msg_hint_SearchRec));

                item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        // Collapsing submits an empty query, so the list's filter is cleared and
                        // not left at the last search text.
                        if (menuItem.getItemId() == R.id.menu_Search) {
                            SearchView searchView = (SearchView) menuItem.getActionView();
                            searchView.setQuery("", true);
                        }
                        return true;
                    }
                });
            }

            // The switch icon shows the mode the button leads to: the voice icon in call mode and
            // the call icon in dictaphone mode.
            item = mMenu.findItem(R.id.menu_SwitchMode);
            if (item != null) {
                int iconSwitch = 0;

                switch (getModeActivity()) {
                    case ModeActivity.CallRecords:
                        iconSwitch = R.drawable.ic_menu_switch_vr;
                        break;
                    case ModeActivity.Dictaphone:
                        iconSwitch = R.drawable.ic_menu_switch_cr;
                        break;
                }

                item.setIcon(iconSwitch);
            }

            updateMenuDictaphone();
        }
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override public void onPageSelected(int position) {
        try {
            // The old tab's action mode is ended before mTypeFragment changes, because
            // getActiveFragment reads that field. Any failure there is printed and ignored, so the
            // page change always goes through.
            getActiveFragment().finishActionMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mTypeFragment = position;
        // Redraws the header of the newly selected tab. In dictaphone mode, moving between the
        // dictaphone tab and a list tab also switches between the recorder and player bars and the
        // record shown in the edit panel.
        getActiveFragment().updateHeadActionBar();

        if (getModeActivity() == ModeActivity.Dictaphone)
            switchLayoutNavigate();

        // Rebuilding the menu swaps dict_menu and the general menu when moving between page 0 and
        // the other voice pages.
        invalidateOptionsMenu();
    }

    /**
     * Collapses the search action view only when it is open. switchModeActivity and
     * invalidateOptionsMenu call this before the menu is rebuilt, so the new menu never starts
     * with a stale expanded search.
     */
    private void closeSearchView() {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.menu_Search);
            if (item != null) {
                SearchView searchView = (SearchView) item.getActionView();
                if (searchView != null && !searchView.isIconified()) {
                    item.collapseActionView();
                    searchView.onActionViewCollapsed();
                }
            }
        }
    }

    @Override public void onPageScrollStateChanged(int state) {
    }

    /**
     * Обработчик подключения сервисов PlayerService и CVRDataScanService
     *
     * @param componentName компонет
     * @param iBinder       ибиндэр
     */
    @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // For the player: register as its listener, adopt the record it is already playing (type 1
        // call, type 2 voice, the codes startPlay sends), and, if it is not stopped, replay its
        // state. The button icon and progress polling then match playback that began before this
        // activity existed.
        if (componentName.getClassName().equals(PlayerService.class.getName())) {
            mFlagConnPlayerService = true;
            mPlayerService = ((PlayerService.PlayerServiceBinder) iBinder).getService();

            mPlayerService.addPlayerServiceListener(this);

            switch (mPlayerService.getTypePlayRecord()) {
                case Const.TypeRecord.CALL_RECORD:
                    if (mPlayerService.getIdPlayRecord() > 0)
                        setIdSelectedElementCR(mPlayerService.getIdPlayRecord());
                    break;

                case Const.TypeRecord.DICTAPHONE_RECORD:
                    if (mPlayerService.getIdPlayRecord() > 0)
                        setIdSelectedElementVR(mPlayerService.getIdPlayRecord());
                    break;
            }

            if (mPlayerService.getPlayState() != PlayerService.PlayState.Stopped)
                onChangeStatePlayService(mPlayerService.getPlayState(), false, false);
        } else if (componentName.getClassName().equals(CVRDataScanService.class.getName())) {
            // The scan service reference is kept only while bound. isDataScanning uses a static
            // query instead, so it works without this connection.
            mFlagConnCVRDataScanService = true;
            mCVRDataScanService = ((CVRDataScanService.CVRDataScanServiceBinder) iBinder).getService();
        }
    }

    /**
     * Обработчик отключения сервисов PlayerService и CVRDataScanService
     *
     * @param componentName компонет
     */
    @Override public void onServiceDisconnected(ComponentName componentName) {
        // Losing the player clears the reference and stops the poll without resetting the seek
        // bar, which keeps showing the last known position and duration.
        if (componentName.getClassName().equals(PlayerService.class.getName())) {
            mFlagConnPlayerService = false;
            mPlayerService = null;
            stopUpdateProgressPlay(false);
        } else if (componentName.getClassName().equals(CVRDataScanService.class.getName())) {
            mFlagConnCVRDataScanService = false;
            mCVRDataScanService = null;
        }
    }

    /**
     * Обработчик выбора записи в списке
     *
     * @param expandableListView ExpandableListView
     * @param view               текущий View
     * @param groupPosition      позиция группы
     * @param childPosition      позиция элемента
     * @param id                 идентификатор записи
     * @return false
     */
    @Override public boolean onChildClick(ExpandableListView expandableListView,
                                          View view, int groupPosition, int childPosition, long id) {
        // A tap on a list row restarts playback of that row from position 0, then redraws the
        // current mode's rows without releasing cursors. Returning false leaves the click
        // unconsumed by this listener.
        stopPlay();
        startPlay((int) id, 0);
        notifyFragmentsDataChildSetChangedSwitch(false, false);
        return false;
    }

    @Override public void onCheck(View view) { }

    /**
     * Called by a fragment when its data has loaded. It reconciles the stored selection with the
     * fresh data and fills the edit panel and seek bar. Loads from tabs other than the active one
     * are ignored, except in the dictaphone tab.
     */
    @Override public void onLoadDataFinished(int typeFragment) {
        switch (getModeActivity()) {
            case ModeActivity.CallRecords: {
                if (getActiveFragment().getTypeFragment() == typeFragment) {
                    // A selected id that no longer matches any row, for example after a rescan, is
                    // reset to 0. getCaseRangeCallRecordID then falls back to the first checked
                    // row or the first row.
                    boolean notFindSelectRecord = CRCHelper.getId(getDataHelper().CallRecords().getOfId(getIdSelectedElementCR()), true, true) < 1;

                    if (notFindSelectRecord)
                        setIdSelectedElementCR(0);

                    CallRecordsFragment fragment = (CallRecordsFragment) getActiveFragment();

                    int position = getCaseRangeCallRecordID(fragment);

                    if (position > 0) {
                        setIdSelectedElementCR(position);
                        changeCRData(position);

                        int duration = CRCHelper.getDuration(getDataHelper().CallRecords().getOfId(position), true, true);

                        // The duration becomes the seek bar max with the position untouched (-1).
                        // The position is reset to 0 only when the old selection was lost, so a
                        // surviving selection keeps its place.
                        if (mSbPlayProgress.getMax() != duration)
                            updateProgressPlay(duration, -1);

                        if (notFindSelectRecord)
                            updateProgressPlay(duration, 0);
                    }
                }

                break;
            }

            case ModeActivity.Dictaphone: {
                boolean fragmDict = getActiveFragment().getTypeFragment() == VoiceRecordsFragment.TypeFragment.D_Dict;

                // In the dictaphone tab, a load from any voice fragment counts, because that tab
                // borrows the list page at index 1 to choose the selected record.
                if (getActiveFragment().getTypeFragment() == typeFragment | fragmDict) {
                    boolean notFindSelectRecord = VRCHelper.getId(getDataHelper().VoiceRecords().getOfId(getIdSelectedElementVR()), true, true) < 1;

                    if (notFindSelectRecord)
                        setIdSelectedElementVR(0);

                    int idRec = 0;

                    VoiceRecordsFragment fragment;

                    DictaphoneFragment DictFragment = null;

                    if (fragmDict)
                    {
                        fragment = (VoiceRecordsFragment) getVDRFragment(1);

                        DictFragment = (DictaphoneFragment) getActiveFragment();
                        // connectService is called on the dictaphone fragment every time data
                        // finishes loading here, before its record id is read.
                        DictFragment.connectService();

                        idRec = DictFragment.getIdRecord();
                    } else
                        fragment = (VoiceRecordsFragment) getActiveFragment();

                    int position = getCaseRangeVoiceRecordID(fragment);

                    // The recorder's record fills the edit panel. The tab header is redrawn only
                    // while the panel is collapsed, because an expanded panel owns the header. The
                    // favorite icon is set from the stored flag if the menu exists.
                    if (idRec > 0 && fragmDict) {
                        changeVRData(idRec);

                        int fav;

                        if (!mFlagExpandSlidingUpPanelLayout)
                            DictFragment.updateHeadActionBar();

                        fav = VRCHelper.getFavorite(
                                mDataHelper.VoiceRecords().getOfId(idRec),
                                true, true);

                        if (mMenu != null) {
                            MenuItem menuItem = mMenu.findItem(R.id.drmAddFavorite);
                            if (menuItem != null)
                                setMenuItemIconFavorite(menuItem, fav == 1);
                        }
                    }

                    if (position > 0) {
                        setIdSelectedElementVR(position);

                        // In the dictaphone tab the edit panel keeps the recorder's record, so
                        // only the selection and the seek bar follow the list's choice.
                        if (!fragmDict)
                            changeVRData(position);

                        int duration = VRCHelper.getDuration(getDataHelper().VoiceRecords().getOfId(position), true, true);

                        if (mSbPlayProgress.getMax() != duration)
                            updateProgressPlay(duration, -1);

                        if (notFindSelectRecord)
                            updateProgressPlay(duration, 0);
                    }
                }

                break;
            }
        }
    }

//endregion

    @Override public void OnCompletionPlay() {
        // Puts the position at the full duration. If the player then reports Stopped, onIbPlay
        // sees progress equal to max and restarts from 0 instead of resuming at the end.
        updateProgressPlay(mPlayerService.getMediaPlayer().getDuration(), mPlayerService.getMediaPlayer().getDuration());
    }

    @Override public void OnErrorPlay() {
        // On a play error, playback stops and the bar goes to 0 of 0, so the next play press
        // starts from the beginning.
        stopPlay();
        updateProgressPlay(0, 0);
        Toast.makeText(mContext, R.string.msg_ErrPlay, Toast.LENGTH_SHORT).show();
    }

    @Override public void OnChangeState(PlayerService.PlayState newPlayState) {
        onChangeStatePlayService(newPlayState, false, false);
    }

    @Override public void onClick(View view) {
        int id = view.getId();

        // The play button is handled before the guard below. It then runs through the remaining
        // branches without effect, because its id matches none of them.
        if (id == R.id.ibPlay)
            onIbPlay();

        // Every other button is ignored while a scan runs or before the player service is bound.
        // The seek code below can therefore call mPlayerService freely.
        if (isDataScanning() || mPlayerService == null)
            return;

        //Добавить пометку
        if (id == R.id.sl_btnAddMark) {
            switch (getModeActivity()) {
                case ModeActivity.CallRecords:
                    if (mIdSelectedElementCR > 0) {
                        if (Utils.isCallRecFree(mApp.getTypeApplication()) && getCountCRComment(mIdSelectedElementCR) >= 1) {
                            Toast.makeText(mContext, getString(R.string.msg_OnlyOneMarks), Toast.LENGTH_LONG).show();
                            break;
                        }
                        CRDialogFragment.showDialogEditMark(this, mIdSelectedElementCR, -1, mSbPlayProgress.getProgress());
                    }
                    break;
                case ModeActivity.Dictaphone:
                    if (mIdSelectedElementVR > 0) {
                        ICVRFragment fragment = getActiveFragment();
                        if (fragment != null) {
                            int idRec;
                            int progress;
                            if (fragment.getTypeFragment() == VoiceRecordsFragment.TypeFragment.D_Dict) {
                                idRec = ((DictaphoneFragment) fragment).getIdRecord();
                                progress = ((DictaphoneFragment) fragment).getDurationRecord();
                            } else {
                                idRec = mIdSelectedElementVR;
                                progress = mSbPlayProgress.getProgress();
                            }
                            if (Utils.isVoiceRecFree(mApp.getTypeApplication()) && getCountVRComment(idRec) >= 1) {
                                Toast.makeText(mContext, getString(R.string.msg_OnlyOneMarks), Toast.LENGTH_LONG).show();
                                break;
                            }
                            VRDialogFragment.showDialogEditMark(this, idRec, -1, progress);
                        }
                    }
                    break;
            }
            return;
        }

        int curProgress = 0;
        boolean updProgress = false;
        // Mark times are stored as HH:mm:ss.SSS text. Parsed in UTC, Date.getTime gives the offset
        // in milliseconds: for example "00:01:05.500" becomes 65500, which the seek bar uses
        // directly.
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS");
        tf.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (id == R.id.ibBack) {
            // Steps back by mPlayerStepMS (5000 ms), clamped at 0: from 3000 it lands on 0, not
            // -2000.
            curProgress = mSbPlayProgress.getProgress() - mPlayerStepMS;
            if (curProgress < 0)
                curProgress = 0;
            updProgress = true;
        } else if (id == R.id.ibForward) {
            // Steps forward by 5000 ms, clamped at the duration: from 118000 with a max of 120000
            // it lands on 120000.
            curProgress = mSbPlayProgress.getProgress() + mPlayerStepMS;
            if (curProgress > mSbPlayProgress.getMax())
                curProgress = mSbPlayProgress.getMax();
            updProgress = true;
        } else if (id == R.id.ibNextMark) {
            curProgress = 0;
            String time = null;
            switch (getModeActivity()) {
                case ModeActivity.CallRecords:
                    // Asks the current mode's marks table for the next mark after the current
                    // position. With no later mark the time is empty, updProgress stays false and
                    // the position does not move.
                    time = CRCCHelper.getTimeMark(
                            mDataHelper.CallRecordsComments().getDataAfterTime(mIdSelectedElementCR, mSbPlayProgress.getProgress()),
                            true, true);
                    break;
                case ModeActivity.Dictaphone:
                    time = VRCCHelper.getTimeMark(
                            mDataHelper.VoiceRecordsComments().getDataAfterTime(mIdSelectedElementVR, mSbPlayProgress.getProgress()),
                            true, true);
                    break;
            }
            // A parse failure is printed and leaves updProgress false. A parsed time past the
            // duration is clamped to the end.
            if (getModeActivity() == ModeActivity.CallRecords || getModeActivity() == ModeActivity.Dictaphone) {
                if (!TextUtils.isEmpty(time)) {
                    try {
                        Date date = tf.parse(time);
                        curProgress = (int) date.getTime();
                        updProgress = true;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (curProgress > mSbPlayProgress.getMax())
                    curProgress = mSbPlayProgress.getMax();
                if (curProgress < 0)
                    curProgress = 0;
            }
        } else if (id == R.id.ibPreviousMark) {
            curProgress = 0;
            String time = null;
            switch (getModeActivity()) {
                case ModeActivity.CallRecords:
                    // Mirror of the next-mark branch, using the latest mark before the current
                    // position. With none, the position stays put.
                    time = CRCCHelper.getTimeMark(
                            mDataHelper.CallRecordsComments().getDataBeforeTime(mIdSelectedElementCR, mSbPlayProgress.getProgress()),
                            true, true);
                    break;
                case ModeActivity.Dictaphone:
                    time = VRCCHelper.getTimeMark(
                            mDataHelper.VoiceRecordsComments().getDataBeforeTime(mIdSelectedElementVR, mSbPlayProgress.getProgress()),
                            true, true);
                    break;
            }
            if (getModeActivity() == ModeActivity.CallRecords || getModeActivity() == ModeActivity.Dictaphone) {
                if (!TextUtils.isEmpty(time)) {
                    try {
                        Date date = tf.parse(time);
                        curProgress = (int) date.getTime();
                        updProgress = true;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (curProgress < 0)
                    curProgress = 0;
                if (curProgress > mSbPlayProgress.getMax())
                    curProgress = mSbPlayProgress.getMax();
            }
        }

        if (updProgress) {
            // When not playing, no poll is running, so the bar is moved here by hand. When playing
            // or paused the player also seeks, and while playing the next poll redraws the bar. A
            // stopped player only gets the bar moved, which onIbPlay then uses as the start
            // position.
            if (mPlayerService.getPlayState() != PlayerService.PlayState.Playing)
                updateProgressPlay(mSbPlayProgress.getMax(), curProgress);

            if (mPlayerService.getPlayState() != PlayerService.PlayState.Stopped)
                mPlayerService.getMediaPlayer().seekTo(curProgress);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public DataHelper getDataHelper() {
        return mDataHelper;
    }

    public void switchModeActivity(int mode) {
        // Does nothing when the mode is already current, so repeated switch requests cost nothing.
        if (mModeActivity != mode) {
            //Stop play
            stopPlay();

            //Close Search View
            closeSearchView();

            mModeActivity = mode;

            // The tab index, play position and duration are swapped with the values saved when the
            // other mode was last left, so each mode gets back its own tab and seek bar. Example:
            // leaving call mode on tab 2 at 30000 of 120000 ms saves those values, and coming back
            // later restores them; the first visit to dictaphone mode gets 0.
            int oldCurIndexTab = mSaveCurIndexTab;
            mSaveCurIndexTab = mViewPager.getCurrentItem();

            int oldSaveCurPlayPosition = mSaveCurPlayPosition;
            mSaveCurPlayPosition = mSbPlayProgress.getProgress();

            int oldSaveCurPlayDuration = mSaveCurPlayDuration;
            mSaveCurPlayDuration = mSbPlayProgress.getMax();

            // The pager view is looked up again and gets the adapter of the new mode, which
            // already holds that mode's fragments.
            mViewPager = (ViewPager) findViewById(R.id.am_pager);

            switch (mModeActivity) {
                case ModeActivity.CallRecords:
                    mViewPager.setAdapter(getCRPagAdapter());
                    break;
                case ModeActivity.Dictaphone:
                    mViewPager.setAdapter(getVRPagAdapter());
                    break;
            }

            if (oldCurIndexTab >= 0) {
                mViewPager.setCurrentItem(oldCurIndexTab);
            }

            // The tab strip must be re-bound to pick up the new adapter's titles, and the bold
            // font is set again on the rebuilt tabs.
            mPagerSlidTab.setViewPager(mViewPager);
            mPagerSlidTab.setTypeface(CVRApplication.getBoldFontCaseSettings(), Typeface.BOLD);

            // The active tab type is taken from the pager after the restore above, so
            // getActiveFragment now resolves within the new mode.
            mTypeFragment = mViewPager.getCurrentItem();

            Fragment actFragm = (Fragment) getActiveFragment();

            // The header is redrawn only if the new fragment is already attached and visible.
            // Otherwise that fragment draws its header itself once it loads, in
            // onLoadDataFinished.
            if (actFragm != null && actFragm.isVisible() & (actFragm).isAdded())
                getActiveFragment().updateHeadActionBar();

            if (mPlayerService != null)
            {
                // The restored seek bar values are applied only while the player is bound.
                updateProgressPlay(oldSaveCurPlayDuration, oldSaveCurPlayPosition);
            }

            // The drawer items, menu, edit fragment, marks adapter and navigation bar depend on
            // both the new mode and the tab, so they are updated last.
            mNavigationDrawerFragment.switchDataNavDraw(getModeActivity());
            invalidateOptionsMenu();

            switchFragmentEdit();
            switchLayoutNavigate();
        }
    }

    /**
     * Walks every page of the call pager, skipping pages whose fragment or adapter is not created
     * yet, and lets each adapter refresh its rows, optionally releasing its child cursors. With
     * updEditFragment the edit panel and marks also reload for the selected call.
     */
    public void notifyCRFragmentsDataChildSetChanged(boolean releaseCursors, boolean updEditFragment) {
        int count = getCRPagAdapter().getCount();
        for (int i = 0; i < count; i++) {
            CallRecordsFragment fragm = getCRPagAdapter().getCRItem(i);

            if (fragm != null)
                if (fragm.getCallRecordsAdapter() != null)
                    fragm.getCallRecordsAdapter().notifyDataSetChanged(releaseCursors);
        }

        if (updEditFragment)
            changeCRData(getIdSelectedElementCR());
    }

    public void notifyVRFragmentsDataChildSetChanged(boolean releaseCursors, boolean updEditFragment) {
        int count = getVRPagAdapter().getCount();
        for (int i = 0; i < count; i++) {
            ICVRFragment fragm = getVRPagAdapter().getVRItem(i);
            // Only pages whose class is exactly VoiceRecordsFragment are touched, so the
            // DictaphoneFragment on page 0 is skipped.
            if (fragm != null && fragm.getClass().getName().equals(VoiceRecordsFragment.class.getName()))
                if (((VoiceRecordsFragment) fragm).getVoiceRecordsAdapter() != null)
                    ((VoiceRecordsFragment) fragm).getVoiceRecordsAdapter().notifyDataSetChanged(releaseCursors);
        }

        if (updEditFragment)
            changeVRData(getIdSelectedElementVR());
    }

    /**
     * Sends the refresh to whichever mode is current. onChildClick, onIbPlay and the player state
     * handler use this so they need no mode switch of their own.
     */
    private void notifyFragmentsDataChildSetChangedSwitch(boolean releaseCursors, boolean updEditFragment) {
        switch (getModeActivity()) {
            case ModeActivity.CallRecords:
                notifyCRFragmentsDataChildSetChanged(releaseCursors, updEditFragment);
                break;
            case ModeActivity.Dictaphone:
                notifyVRFragmentsDataChildSetChanged(releaseCursors, updEditFragment);
        }
    }

    /**
     * The page of type 3 gets a full group reload through updateGroupData(contentHideFav). Every
     * other page only refreshes its rows, with releaseCursorsChild deciding whether child cursors
     * are released.
     */
    public void notifyCRFavFragmentDataChangedOtherChildChanged(boolean contentHideFav, boolean releaseCursorsChild, boolean updEditFragment) {
        int count = getCRPagAdapter().getCount();
        for (int i = 0; i < count; i++) {
            CallRecordsFragment fragm = getCRPagAdapter().getCRItem(i);
            if (fragm != null)
                if (fragm.getCallRecordsAdapter() != null)
                    if (fragm.getTypeFragment() == CallRecordsFragment.TypeFragment.CR_Fav)
                        fragm.updateGroupData(contentHideFav);
                    else
                        fragm.getCallRecordsAdapter().notifyDataSetChanged(releaseCursorsChild);
        }

        if (updEditFragment)
            changeCRData(getIdSelectedElementCR());
    }

    /**
     * Voice counterpart, where type 2 gets the group reload. Like the other voice loops, it skips
     * the DictaphoneFragment by its exact class name.
     */
    public void notifyVRFavFragmentDataChangedOtherChildChanged(boolean contentHideFav, boolean releaseCursorsChild, boolean updEditFragment) {
        int count = getVRPagAdapter().getCount();
        for (int i = 0; i < count; i++) {
            ICVRFragment fragm = getVRPagAdapter().getVRItem(i);
            if (fragm != null && fragm.getClass().getName().equals(VoiceRecordsFragment.class.getName()))
                if (((VoiceRecordsFragment) fragm).getVoiceRecordsAdapter() != null)
                    if (fragm.getTypeFragment() == VoiceRecordsFragment.TypeFragment.D_Fav)
                        ((VoiceRecordsFragment) fragm).updateGroupData(contentHideFav);
                    else
                        ((VoiceRecordsFragment) fragm).getVoiceRecordsAdapter().notifyDataSetChanged(releaseCursorsChild);
        }

        if (updEditFragment)
            changeVRData(getIdSelectedElementVR());
    }

    public void clearDataFragments() {
        // Clears only the current mode's pages. rescanCVRecords clears both modes directly.
        switch (mModeActivity) {
            case ModeActivity.CallRecords:
                clearDataCRFragments();
                break;
            case ModeActivity.Dictaphone:
                clearDataVRFragments();
                break;
        }
    }

    /**
     * Detaches each call list's cursor and marks its content as not shown. rescanCVRecords calls
     * this before a scan, and the lists are reloaded by notifyCRFragmentsDataChanged when the
     * receiver gets the scan-finished broadcast.
     */
    public void clearDataCRFragments() {
        int count = getCRPagAdapter().getCount();
        for (int i = 0; i < count; i++) {
            CallRecordsFragment crFragm = getCRPagAdapter().getCRItem(i);
            if (crFragm != null)
                if (crFragm.getCallRecordsAdapter() != null) {
                    crFragm.getCallRecordsAdapter().changeCursor(null);
                    crFragm.setContentShownIsAdded(false);
                }
        }
    }

    public void clearDataVRFragments() {
        int count = getVRPagAdapter().getCount();

        for (int i = 0; i < count; i++)
            if (getVRPagAdapter().getVRItem(i) != null && getVRPagAdapter().getVRItem(i).getClass().getName().equals(VoiceRecordsFragment.class.getName())) {
                VoiceRecordsFragment vrFragm = (VoiceRecordsFragment) getVRPagAdapter().getVRItem(i);
                if (vrFragm.getVoiceRecordsAdapter() != null) {
                    vrFragm.getVoiceRecordsAdapter().changeCursor(null);
                    vrFragm.setContentShownIsAdded(false);
                }
            }
    }

    /**
     * Full group reload of every created call page. The receiver passes true after a scan and
     * false when a single call record was added or changed.
     */
    public void notifyCRFragmentsDataChanged(Boolean contentHide) {
        int count = getCRPagAdapter().getCount();
        for (int i = 0; i < count; i++)
            if (getCRPagAdapter().getCRItem(i) != null)
                getCRPagAdapter().getCRItem(i).updateGroupData(contentHide);
    }

    /**
     * Full group reload of the voice list pages. The dictaphone page is excluded by the class name
     * check.
     */
    public void notifyVRFragmentsDataChanged(Boolean contentHide) {
        int count = getVRPagAdapter().getCount();

        for (int i = 0; i < count; i++) {
            ICVRFragment tempFrgnt = getVRPagAdapter().getVRItem(i);

            if (tempFrgnt != null) {
                if (tempFrgnt.getClass().getName().equals(VoiceRecordsFragment.class.getName()))
                    tempFrgnt.updateGroupData(contentHide);
            }
        }
    }

    /**
     * Флаг прерывания метода onCreate (нет доступа к директории записи)
     */
    public boolean isInterruptedCreateActivity() {
        // Lets other code tell whether onCreate stopped early because the output directory was not
        // writable.
        return mInterruptedCreateActivity;
    }

    /**
     * Принял ли пользователь правила программы
     *
     * @return TRUE - если принял, иначе FALSE
     */
    public Boolean isRulesAccept() {
        // Reads the accepted flag stored in the general settings table. showDialogRules uses the
        // same source to decide whether to show the rules.
        return mDataHelper.GeneralSettings().getRulesAccept();
    }

    /**
     * Получить статус процесса сканирования данных
     * @return TRUE - если сканирование проходит, иначе FALSE
     */
    public Boolean isDataScanning() {
        // A static query on the service class, so it answers even while no scan service is bound.
        return CVRDataScanService.isDataScanning();
    }

    //region Settings Activity Start/Finish - метод запуска/завершения активити настроек

    /**
     * Начать активити настроек
     */
    public void startSettingsActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, CVRSettingsActivity.class);
        // Started for a result with REQ_CODE_ACTIVITY_SETTINGS, but onActivityResult here only
        // passes to super.
        startActivityForResult(intent, REQ_CODE_ACTIVITY_SETTINGS);
    }


    /**
     * Начать активити настроек фильтра записей телефонных разговоров
     */
    public void startSettingsActivityFilterCR() {
        Intent intent = new Intent(mContext, CVRSettingsActivity.class);
        // The same settings activity, opened with an action that selects the call-record filter
        // screen. It is reached from drawer id 103 in call mode.
        intent.setAction("com.PelvoVia.General.Activity.action.ACTION_PREF_FILTER_CALL_RECORDER");
        startActivityForResult(intent, REQ_CODE_ACTIVITY_SETTINGS);
    }
//endregion

    /**
     * Получить состояние выбранного элемента телефонного разговора
     *
     * @return состояние выбранного элемента телефонного разговора
     */
    public PlayerService.PlayState getStateSelectedElementCR() {
        return mStatePlayElemCR;
    }

    /**
     * Получить состояние выбранного элемента диктофона
     *
     * @return состояние выбранного элемента диктофона
     */
    public PlayerService.PlayState getStateSelectedElementVR() {
        return mStatePlayElemVR;
    }

    /**
     * Установить состояние выбранного элемента телефонного разговора
     *
     * @param value Состояние выбранного элемента телефонного разговора
     */
    public void setStateSelectedElementCR(PlayerService.PlayState value) {
        // onChangeStatePlayService maps Stopped to Paused before calling through
        // setStateSelectedElementSwitch, so that path never stores Stopped. restoreState can store
        // it.
        mStatePlayElemCR = value;
    }

    /**
     * Установить состояние выбранного элемента диктофона
     *
     * @param value Состояние выбранного элемента диктофона
     */
    public void setStateSelectedElementVR(PlayerService.PlayState value) {
        // Voice counterpart. It receives the same Stopped-to-Paused mapping from the player state
        // handler.
        mStatePlayElemVR = value;
    }

    /**
     * Показать диалог
     *
     * @param dialogType - тип диалогового окна (1 - правила, 2 - информация об обновлении)
     */
    private void showMainDialog(int dialogType) {
        MainDialogFragment dlgFragment = new MainDialogFragment();
        // The dialog type travels in the fragment's arguments rather than through a setter, so a
        // dialog recreated by the fragment manager can still read which content to show.
        Bundle args = new Bundle();
        args.putInt("ARG_DIALOG_TYPE", dialogType);
        dlgFragment.setArguments(args);
        dlgFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Показать диалоговое окно правил пользования программы
     *
     * @return TRUE - если диалог с правилами программы был показан, иначе FALSE
     */
    private Boolean showDialogRules() {
        // Rules are shown only in call-recording builds. Any exception ends in false, which lets
        // onCreate go on to the update dialog.
        if (!Utils.isCallRec(mApp.getTypeApplication()))
            return false;

        try {
            PackageManager pm = mContext.getPackageManager();
            pm.getPackageInfo(mContext.getPackageName(), 0);

            Boolean showRules = false;

            if (!getDataHelper().GeneralSettings().getRulesAccept()) {//Если пользователь не принял правила
                showRules = true;
            }

            if (showRules) {
                showMainDialog(1);
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Показать диалоговое окно со списком нововведений, после обновления версии
     */
    public Boolean showInfoUpdating() {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            int versionCodeApp = packInfo.versionCode;

            Boolean showDialog = false;

            // Version code 1 never shows the dialog. Otherwise the stored code is compared and
            // overwritten before showing. Example: stored 40 with 41 installed shows once and
            // stores 41; the next launch compares 41 with 41 and skips it.
            if (versionCodeApp != 1 &&
                    getDataHelper().GeneralSettings().getVersionAppShowInfoUpdating() != versionCodeApp) {//Если версия не была показана
                showDialog = true;
                getDataHelper().GeneralSettings().setVersionAppShowInfoUpdating(versionCodeApp);
            }

            if (showDialog) {
                showMainDialog(MainDialogFragment.DialogType.INFO_UPDATING);
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Установить состояние в заисимости от режима активити
     *
     * @param state состояние
     */
    private void setStateSelectedElementSwitch(PlayerService.PlayState state) {
        // Stores the play state for the current mode only. The other mode's selected element keeps
        // its last state.
        switch (getModeActivity()) {
            case ModeActivity.CallRecords:
                setStateSelectedElementCR(state);
                break;
            case ModeActivity.Dictaphone:
                setStateSelectedElementVR(state);
                break;
        }
    }

    /**
     * Изменение состояния воспроизведения от сервиса
     *
     * @param state                    состояние воспроизведения
     * @param releaseCursorDataFragmen true - освободить данные фрагментов
     */
    private void onChangeStatePlayService(PlayerService.PlayState state, Boolean releaseCursorDataFragmen, Boolean resetProgressPlay) {
        // Playing starts the poll and shows the pause icon. Paused and Stopped stop the poll,
        // resetting the views only when resetProgressPlay is set, and if bound redraw the player's
        // duration and position once so the bar shows where playback halted.
        switch (state) {
            case Playing:
                startUpdateProgressPlay();
                ibPlay.setImageResource(R.drawable.ic_nav_pmenu_pause);

                break;

            case Paused:
                stopUpdateProgressPlay(resetProgressPlay);
                if (mPlayerService != null)
                    updateProgressPlay(mPlayerService.getMediaPlayer().getDuration(), mPlayerService.getMediaPlayer().getCurrentPosition());
                ibPlay.setImageResource(R.drawable.ic_nav_pmenu_play);
                break;

            case Stopped:
                stopUpdateProgressPlay(resetProgressPlay);
                if (mPlayerService != null)
                    updateProgressPlay(mPlayerService.getMediaPlayer().getDuration(), mPlayerService.getMediaPlayer().getCurrentPosition());
                ibPlay.setImageResource(R.drawable.ic_nav_pmenu_play);
                break;
        }

        // A stopped player leaves the selected element recorded as Paused. The current mode's rows
        // are then redrawn, releasing cursors when asked.
        setStateSelectedElementSwitch(state == PlayerService.PlayState.Stopped ? PlayerService.PlayState.Paused : state);
        notifyFragmentsDataChildSetChangedSwitch(releaseCursorDataFragmen, false);
    }

    /**
     * Получить идентификатор текущей выбранной записи телефонного разговора
     *
     * @return идентификатор текущей выбранной записи телефонного разговора
     */
    public int getIdSelectedElementCR() {
        return mIdSelectedElementCR;
    }

    /**
     * Получить идентификатор текущей выбранной записи диктофона
     *
     * @return идентификатор текущей выбранной записи диктофона
     */
    public int getIdSelectedElementVR() {
        return mIdSelectedElementVR;
    }

    /**
     * Установить идентификатор текущей выбранной записи телефонного разговора
     *
     * @param id идентификатор текущей выбранной записи телефонного разговора
     */
    public void setIdSelectedElementCR(int id) {
        mIdSelectedElementCR = id;
    }

    /**
     * Установить идентификатор текущей выбранной записи диктофона
     *
     * @param id идентификатор текущей выбранной записи диктофона
     */
    public void setIdSelectedElementVR(int id) {
        mIdSelectedElementVR = id;
    }

    /**
     * Подключение к базе данных
     */
    public void connectDB() {
        // The DataHelper is the application-wide model from CVRApplication. Each connect registers
        // a fresh client id that disconnectDB removes again, which pairs onCreate with onDestroy.
        if (mDataHelper == null)
            mDataHelper = mApp.Model();
        mIdClientDB = mDataHelper.generateIdNextClient();
        mDataHelper.addClientDB(mIdClientDB);
    }

    /**
     * Отключение от базы данных
     */
    public void disconnectDB() {
        // Removes the client id registered by connectDB. It runs only from onDestroy after a
        // completed onCreate.
        if (mDataHelper != null)
            mDataHelper.removeClientDB(mIdClientDB);
    }

    /**
     * Остановка сервиса воспроизведения
     */
    public void stopPlayerService() {
        // Acts only while bound. The listener is removed and the connection unbound first. A
        // playing service is left running so playback continues after this activity is gone; in
        // any other state it is stopped as well.
        if (mFlagConnPlayerService) {
            mPlayerService.removePlayerServiceListener(this);
            unbindService(mServCon);
            if (mPlayerService.getPlayState() != PlayerService.PlayState.Playing) {
                stopService(mIntentPlayerServ);
            }
        }
    }

    /**
     * Получить тип текущего фрагмента в пэйджере (TAB)
     *
     * @return тип текущего фрагмента в пэйджере (TAB)
     */
    public int getActiveTypeFragment() {
        return mTypeFragment;
    }

    /** Обновить данные в навигационной панели */
    public void updateNavPanelData() {
        // Asks the drawer to reload its data, passing -1.
        mNavigationDrawerFragment.updateNavData(-1);
    }

    public void showInterstitialAd() {
    }

    /**
     * In call mode, if the edit panel has no record yet, it loads the record that
     * getCaseRangeCallRecordID picks. In dictaphone mode, tab 0 uses the recorder's record and
     * gets the recorder bar, while other tabs use the picked list record. The edit data reloads
     * only when its id differs. The player bar shows everywhere except the dictaphone tab.
     */
    private void switchLayoutNavigate() {
        Boolean showPlayNav = true;

        int id = 0;
        switch (getModeActivity()) {
            case ModeActivity.CallRecords:
                if (mCREditFragment.getIdRecord() <= 0) {
                    CallRecordsFragment fragment = (CallRecordsFragment) getActiveFragment();
                    if (fragment != null)
                        id = getCaseRangeCallRecordID(fragment);

                    if (id > 0)
                        changeCRData(id);
                }
                break;
            case ModeActivity.Dictaphone:
                ICVRFragment fragment = getActiveFragment();

                if (fragment != null) {
                    if (fragment.getTypeFragment() == VoiceRecordsFragment.TypeFragment.D_Dict) {
                        id = ((DictaphoneFragment) fragment).getIdRecord();
                        showPlayNav = false;
                    } else
                        id = getCaseRangeVoiceRecordID((VoiceRecordsFragment) fragment);

                    if (mVREditFragment.getIdRecord() != id)
                        changeVRData(id);
                }
                break;
        }
        showLayoutPlayerNavigate(showPlayNav);
    }

    private void showLayoutPlayerNavigate(Boolean visible) {
        // Exactly one of the two bars is visible, and that bar becomes the panel's drag handle, so
        // dragging works from whichever bar is shown.
        llPlayerNavigate.setVisibility(visible ? View.VISIBLE : View.GONE);
        llRecorderNavigate.setVisibility(!visible ? View.VISIBLE : View.GONE);
        if (visible)
            mSlidingUpPanelLayout.setDragView(llPlayerNavigate);
        else
            mSlidingUpPanelLayout.setDragView(llRecorderNavigate);
    }

    /**
     * Обработчик событий кнопки воспроизведения записи
     */
    private void onIbPlay() {
        // Ignored during a scan. With no bound player or a stopped one, the selected record plays
        // from the bar's position, or from 0 when the bar sits at its end: 120000 of 120000
        // restarts at 0, while 45000 resumes at 45000. Without a selection the first row is
        // selected and played from 0. Otherwise the button toggles pause and continue.
        if (!isDataScanning()) {
            if (mPlayerService == null || mPlayerService.getPlayState() == PlayerService.PlayState.Stopped) {
                switch (getModeActivity()) {
                    case ModeActivity.CallRecords:
                        if (getIdSelectedElementCR() > 0)
                            startPlay(getIdSelectedElementCR(), mSbPlayProgress.getProgress() == mSbPlayProgress.getMax() ? 0 : mSbPlayProgress.getProgress());
                        else {
                            int idFirstRec = ((CallRecordsFragment) getActiveFragment()).getCallRecordsAdapter().getIdFirst();
                            setIdSelectedElementCR(idFirstRec);
                            startPlay(idFirstRec, 0);
                        }
                        break;
                    case ModeActivity.Dictaphone:
                        if (getIdSelectedElementVR() > 0)
                            startPlay(getIdSelectedElementVR(), mSbPlayProgress.getProgress() == mSbPlayProgress.getMax() ? 0 : mSbPlayProgress.getProgress());
                        else {
                            // The voice fallback is wrapped in try. When the cast or the adapter
                            // lookup throws, for example while the dictaphone tab is active, the
                            // exception is printed and nothing plays.
                            try {
                                int idFirstRec = ((VoiceRecordsFragment) getActiveFragment()).getVoiceRecordsAdapter().getIdFirst();
                                setIdSelectedElementVR(idFirstRec);

                                startPlay(idFirstRec, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                notifyFragmentsDataChildSetChangedSwitch(false, false);
            } else
                switch (mPlayerService.getPlayState()) {
                    case Playing:
                        pausePlay();
                        break;
                    case Paused:
                        continuePlay();
                        break;
                }
        }
    }

    /**
     * Начать воспроизведения записи
     *
     * @param id         идентификатор записи
     * @param curPos     текущая позиция воспроизведения записи
     */
    private void startPlay(int id, int curPos) {
        // When bound, the service is told directly. Play type 1 means call and 2 means voice, the
        // same codes onServiceConnected reads back. When not bound, the id, position and type go
        // as extras on an ACTION_PLAY start intent, and the bind delivers onServiceConnected
        // later. Either way, the edit panel and marks switch to the record.
        if (mFlagConnPlayerService) {
            switch (getModeActivity()) {
                case ModeActivity.CallRecords:
                    mPlayerService.actionStartPlay(id, curPos, Const.TypeRecord.CALL_RECORD);
                    changeCRData(id);
                    break;
                case ModeActivity.Dictaphone:
                    mPlayerService.actionStartPlay(id, curPos, Const.TypeRecord.DICTAPHONE_RECORD);
                    changeVRData(id);
                    break;
            }
        } else {
            mIntentPlayerServ = new Intent(mContext, PlayerService.class);
            mIntentPlayerServ.setAction("com.PelvoVia.Intent.action.ACTION_PLAY");
            mIntentPlayerServ.putExtra("ID_RECORD", id);
            mIntentPlayerServ.putExtra("CURRENT_POSITION_PLAY", curPos);
            int modeRecord = 0;
            switch (getModeActivity()) {
                case ModeActivity.CallRecords:
                    modeRecord = Const.TypeRecord.CALL_RECORD;
                    changeCRData(id);
                    break;
                case ModeActivity.Dictaphone:
                    modeRecord = Const.TypeRecord.DICTAPHONE_RECORD;
                    changeVRData(id);
                    break;
            }
            mIntentPlayerServ.putExtra("TYPE_RECORD", modeRecord);
            startService(mIntentPlayerServ);
            bindService(mIntentPlayerServ, mServCon, 0);
        }
    }

    private void pausePlay() {
        // Pause, continue and stop do nothing until the player is bound. Before that there is no
        // playback for them to act on.
        if (mFlagConnPlayerService) {
            mPlayerService.actionPausePlay();
        }
    }

    private void continuePlay() {
        if (mFlagConnPlayerService) {
            mPlayerService.actionContinuePlay();
        }
    }

    public void stopPlay() {
        if (mFlagConnPlayerService) {
            mPlayerService.actionStopPlay();
        }
    }

    /**
     * Restores a selection only if its record still exists. A saved state text that matches no
     * PlayState name leaves Stopped. The button icon and seek bar are set only for the current
     * mode, both from the single saved position.
     */
    private void restoreState(Bundle bundle) {
        if (bundle != null) {
            Cursor cursor = null;
            String state;
            PlayerService.PlayState playState;

            int idCR = bundle.getInt(SS_ID_SEL_ELEM_CR);
            int idVR = bundle.getInt(SS_ID_SEL_ELEM_VR);

            if (idCR > 0) {
                state = bundle.getString(SS_STATE_SEL_ELEM_CR);
                playState = PlayerService.PlayState.Stopped;

                // The state text is compared against each enum name in turn. A value that matches
                // none of them keeps the Stopped default set just above.
                if (state.equals(PlayerService.PlayState.Playing.toString()))
                    playState = PlayerService.PlayState.Playing;

                if (state.equals(PlayerService.PlayState.Paused.toString()))
                    playState = PlayerService.PlayState.Paused;

                if (state.equals(PlayerService.PlayState.Stopped.toString()))
                    playState = PlayerService.PlayState.Stopped;

                try {
                    cursor = mDataHelper.CallRecords().getOfId(idCR);
                    if (cursor.moveToFirst()) {
                        setIdSelectedElementCR(idCR);
                        setStateSelectedElementCR(playState);
                        if (mModeActivity == ModeActivity.CallRecords) {
                            switch (playState) {
                                case Playing:
                                    ibPlay.setImageResource(R.drawable.ic_nav_pmenu_pause);
                                    break;
                                case Paused:
                                case Stopped:
                                    ibPlay.setImageResource(R.drawable.ic_nav_pmenu_play);
                                    break;
                            }
                            updateProgressPlay(CRCHelper.getDuration(cursor), bundle.getInt(SS_CURRENT_POS_PROGR_PLAY));
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }

            if (idVR > 0) {
                state = bundle.getString(SS_STATE_SEL_ELEM_VR);
                playState = PlayerService.PlayState.Stopped;

                if (state.equals(PlayerService.PlayState.Playing.toString()))
                    playState = PlayerService.PlayState.Playing;

                if (state.equals(PlayerService.PlayState.Paused.toString()))
                    playState = PlayerService.PlayState.Paused;

                if (state.equals(PlayerService.PlayState.Stopped.toString()))
                    playState = PlayerService.PlayState.Stopped;

                try {
                    cursor = mDataHelper.VoiceRecords().getOfId(idVR);
                    if (cursor.moveToFirst()) {
                        setIdSelectedElementVR(idVR);
                        setStateSelectedElementVR(playState);
                        if (mModeActivity == ModeActivity.Dictaphone) {
                            switch (playState) {
                                case Playing:
                                    ibPlay.setImageResource(R.drawable.ic_nav_pmenu_pause);
                                    break;
                                case Paused:
                                case Stopped:
                                    ibPlay.setImageResource(R.drawable.ic_nav_pmenu_play);
                                    break;
                            }
                            updateProgressPlay(VRCHelper.getDuration(cursor), bundle.getInt(SS_CURRENT_POS_PROGR_PLAY));
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
    }

    /**
     * Turns broadcasts into reloads. Scan-finished actions reload groups with contentHide true; a
     * new or changed record and recorder start, pause or stop reload with false. The close-all
     * action finishes this activity.
     */
    private class MainActivityReceiver extends BroadcastReceiver  {
        public MainActivityReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.PelvoVia.Intent.action.ACTION_SCAN_CALL_RECORDS_FINISH"))
                notifyCRFragmentsDataChanged(true);
            else if (intent.getAction().equals("com.PelvoVia.Intent.action.ACTION_SCAN_VOICE_RECORDS_FINISH"))
                notifyVRFragmentsDataChanged(true);
            else if (intent.getAction().equals("com.PelvoVia.Intent.action.ACTION_SCAN_CALL_VOICE_RECORDS_FINISH")) {
                notifyCRFragmentsDataChanged(true);
                notifyVRFragmentsDataChanged(true);
            }
            else if (intent.getAction().equals("com.PelvoVia.Intent.Action.ACTION_ADD_CALL_RECORD_CALLING"))
                    notifyCRFragmentsDataChanged(false);
            else if (intent.getAction().equals("com.PelvoVia.Intent.Action.ACTION_CHANGE_VOICE_RECORDS"))
                notifyVRFragmentsDataChanged(false);

            else if (intent.getAction().equals("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_START_RECORD"))
                notifyVRFragmentsDataChanged(false);
            else if (intent.getAction().equals("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_PAUSE_RECORD"))
                notifyVRFragmentsDataChanged(false);
            else if (intent.getAction().equals("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_STOP_RECORD"))
                notifyVRFragmentsDataChanged(false);

            else if (intent.getAction().equals("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS"))
                notifyCRFragmentsDataChanged(false);
            else if (intent.getAction().equals("com.PelvoVia.Intent.Action.ACTION_CLOSE_ALL_ACTIVITY"))
                finish();
        }
    }

    private void registerReceiverMainActivity() {
        onRegisterReceiverMainActivity(true);
    }

    private void unRegisterReceiverMainActivity() {
        onRegisterReceiverMainActivity(false);
    }

    /**
     * The filter lists the same ten actions that onReceive handles. Registration happens last in
     * onCreate and unregistration in onDestroy, and both are skipped when onCreate stopped early.
     */
    private void onRegisterReceiverMainActivity(Boolean enabled) {
        if (enabled) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.PelvoVia.Intent.action.ACTION_SCAN_CALL_RECORDS_FINISH");
            filter.addAction("com.PelvoVia.Intent.action.ACTION_SCAN_VOICE_RECORDS_FINISH");
            filter.addAction("com.PelvoVia.Intent.action.ACTION_SCAN_CALL_VOICE_RECORDS_FINISH");
            filter.addAction("com.PelvoVia.Intent.Action.ACTION_ADD_CALL_RECORD_CALLING");
            filter.addAction("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS");
            filter.addAction("com.PelvoVia.Intent.Action.ACTION_CHANGE_VOICE_RECORDS");
            filter.addAction("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_START_RECORD");
            filter.addAction("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_PAUSE_RECORD");
            filter.addAction("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_STOP_RECORD");
            filter.addAction("com.PelvoVia.Intent.Action.ACTION_CLOSE_ALL_ACTIVITY");
            mMainActivityReceiver = new MainActivityReceiver();
            registerReceiver(mMainActivityReceiver, filter);
        } else {
            if (mMainActivityReceiver != null)
            unregisterReceiver(mMainActivityReceiver);
        }
    }

    //region Update Progress - Логика изменения seebar и его состояния (визуальное отображение и воспроизведение)
    private void startUpdateProgressPlay() {
        // Removing the runnable first keeps at most one poll chain running even if Playing is
        // reported twice. The first tick comes after 100 ms, then every 300 ms.
        handler.removeCallbacks(rnUpdateProgressPlay);
        handler.postDelayed(rnUpdateProgressPlay, 100);
    }

    private void stopUpdateProgressPlay(Boolean resetProgress) {
        // A reset puts the default time text in both labels and sets the bar to 0 of 0. Without a
        // reset, only the poll is cancelled and the bar stays where it was.
        if (resetProgress) {
            tvDuration.setText(getString(R.string.msg_timeDefForView));
            tvPlayTime.setText(getString(R.string.msg_timeDefForView));
            mSbPlayProgress.setMax(0);
            mSbPlayProgress.setProgress(0);
        }
        handler.removeCallbacks(rnUpdateProgressPlay);
    }

    /**
     * The max and duration label change only when the value differs. A curValue of -1 updates the
     * max alone, which onLoadDataFinished uses to set a new duration without moving the position.
     */
    private void updateProgressPlay(int maxValue, int curValue) {
        if (mSbPlayProgress.getMax() != maxValue) {
            tvDuration.setText(Utils.convertTimeUnixToNormal(maxValue));
            mSbPlayProgress.setMax(maxValue);
        }

        if (curValue > -1) {
            tvPlayTime.setText(Utils.convertTimeUnixToNormal(curValue));
            mSbPlayProgress.setProgress(curValue);
        }
    }

    /**
     * Reposts itself every 300 ms until stopUpdateProgressPlay removes it. With no service bound
     * it skips the update but keeps reposting.
     */
    private Runnable rnUpdateProgressPlay = new Runnable() {
        @Override public void run() {
            if (mPlayerService != null)
                updateProgressPlay(mPlayerService.getMediaPlayer().getDuration(),
                        mPlayerService.getMediaPlayer().getCurrentPosition());

            handler.postDelayed(this, 300);
        }
    };
//endregion

    public void setActionBarTranslation(float y) {
        // Hides the window's non-content siblings once they would be shifted fully out of view,
        // and otherwise shifts them. Example: with a 168 px action bar, y = -200 hides them and y
        // = -50 moves them up 50 px. Below API 11, AnimatorProxy does the translation.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();

        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        final ViewGroup content = (ViewGroup) findViewById(android.R.id.content).getParent();
        final int children = content.getChildCount();

        for (int i = 0; i < children; i++) {
            View child = content.getChildAt(i);
            if (child.getId() != android.R.id.content)
                if ((y <= -actionBarHeight)) {
                    child.setVisibility(View.GONE);
                } else {
                    child.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        child.setTranslationY(y);
                    else
                        AnimatorProxy.wrap(child).setTranslationY(y);
                }
        }
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the time label here. Programmatic changes come from
        // updateProgressPlay, which already set the label.
        if (fromUser)
            updateProgressPlay(seekBar.getMax(), progress);
    }

    /**
     * The poll is stopped during a drag so player updates do not pull the thumb back while the
     * user moves it.
     */
    @Override public void onStartTrackingTouch(SeekBar seekBar) { handler.removeCallbacks(rnUpdateProgressPlay); }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, a playing or paused player seeks to the chosen position, and the poll
        // restarts only when playing. A stopped player keeps the bar position for onIbPlay to use
        // as its start.
        if (mFlagConnPlayerService) {
            if (mPlayerService.getPlayState() != PlayerService.PlayState.Stopped)
                mPlayerService.getMediaPlayer().seekTo(seekBar.getProgress());

            if (mPlayerService.getPlayState() == PlayerService.PlayState.Playing)
                startUpdateProgressPlay();
        }
    }

    /**
     * Closes the search view first, then posts the real rebuild to the pager's queue. This
     * requires mViewPager to be set, which initialize does before any caller reaches here.
     */
    @Override public void invalidateOptionsMenu() {
        try {
            closeSearchView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mViewPager.post(new Runnable() {
            @Override public void run() {
                MainActivity.super.invalidateOptionsMenu();
            }
        });
    }

    /**
     * Начальная инициализация элементов активити
     */
    private void initialize(Bundle savedInstanceState) {
        // The layout must be set first, since every findViewById below and the pager lookups in
        // switchModeActivity depend on it.
        setContentView(R.layout.activity_main_2);

        handler = new Handler();

        llPlayerNavigate = (RelativeLayout) findViewById(R.id.llPlayerNavigate);
        llRecorderNavigate = (LinearLayout) findViewById(R.id.am_llRecorderNavigate);

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mSlidingUpPanelLayout.setEnableDragViewTouchEvents(true);
        // The panel listener keeps mFlagExpandSlidingUpPanelLayout in step with the panel.
        // onCreateOptionsMenu, onBackPressed, onCancel and the data-load handler all branch on
        // that flag.
        mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                // Expanding locks the drawer and hands the options menu and header to the current
                // mode's edit fragment.
                mFlagExpandSlidingUpPanelLayout = true;
                mNavigationDrawerFragment.setLockNavigationPanel(true);
                switch (getModeActivity()) {
                    case ModeActivity.CallRecords:
                        mCREditFragment.setHasOptionsMenu(true);
                        mCREditFragment.updateHeadActionBar();
                        break;
                    case ModeActivity.Dictaphone:
                        mVREditFragment.setHasOptionsMenu(true);
                        mVREditFragment.updateHeadActionBar();
                        break;
                }
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Collapsing unlocks the drawer, hides the keyboard, saves the edit fragment,
                // removes its options menu and gives the header back to the active tab.
                mFlagExpandSlidingUpPanelLayout = false;
                mNavigationDrawerFragment.setLockNavigationPanel(false);

                //Скрыть клавиатуру
                try {
                    // Wrapped in try, so a missing focused view does not stop the save and header
                    // update that follow.
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    getCurrentFocus().clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                switch (getModeActivity()) {
                    case ModeActivity.CallRecords:
                        mCREditFragment.saveData();
                        mCREditFragment.setHasOptionsMenu(false);
                        showInterstitialAd();
                        break;
                    case ModeActivity.Dictaphone:
                        mVREditFragment.saveData();
                        mVREditFragment.setHasOptionsMenu(false);
                        // In dictaphone mode, showInterstitialAd is skipped while the dictaphone
                        // tab is active.
                        if (mTypeFragment != 0)
                            showInterstitialAd();
                        break;
                }
                getActiveFragment().updateHeadActionBar();
            }

            @Override
            public void onPanelAnchored(View panel) {
            }
        });

        // Restores the expanded flag before the first menu is built. The panel itself restores its
        // own expanded state.
        if (savedInstanceState != null && savedInstanceState.getBoolean(SS_SLIDING_UP_PANEL_SHOW, false))
            mFlagExpandSlidingUpPanelLayout = true;

        ibPlay = (ImageButton) findViewById(R.id.ibPlay);
        ibPlay.setOnClickListener(this);
        ibForward = (ImageButton) findViewById(R.id.ibForward);
        ibForward.setOnClickListener(this);
        ibBack = (ImageButton) findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        ibNextMark = (ImageButton) findViewById(R.id.ibNextMark);
        ibNextMark.setOnClickListener(this);
        ibPreviousMark = (ImageButton) findViewById(R.id.ibPreviousMark);
        ibPreviousMark.setOnClickListener(this);

        mSbPlayProgress = (SeekBar) findViewById(R.id.sbPlayProgress);
        mSbPlayProgress.setOnSeekBarChangeListener(this);

        tvPlayTime = (TextView) findViewById(R.id.tvCurPlayPos);
        CVRApplication.setTypeFace(tvPlayTime);
        tvDuration = (TextView) findViewById(R.id.tvDuration);
        CVRApplication.setTypeFace(tvDuration);

        // The drawer fragment comes from the platform fragment manager and is set up against the
        // drawer layout before the action bar is configured.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.am_drawer_layout);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer_content, mDrawerLayout);

        mActionBar = getActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        //Шрифт заголовков ActionBar
        try {
            // The action bar title views are looked up through the platform's internal ids. A
            // missing view or a failed lookup leaves the default font without stopping
            // initialization.
            int actionBarTitle = getResources().getIdentifier("action_bar_title", "id", "android");
            TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);
            if (actionBarTitleView != null)
                CVRApplication.setTypeFace(actionBarTitleView);

            int actionBarSubTitle = getResources().getIdentifier("action_bar_subtitle", "id", "android");
            TextView actionBarSubTitleView = (TextView) getWindow().findViewById(actionBarSubTitle);
            if (actionBarSubTitleView != null)
                CVRApplication.setTypeFace(actionBarSubTitleView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mslMarks = (SlidingLayer) findViewById(R.id.slMark);
        mlvMarks = (ListView) findViewById(R.id.sl_lvMarks);
        TextView tvEmpty = (TextView) findViewById(android.R.id.empty);
        CVRApplication.setTypeFace(tvEmpty);
        mlvMarks.setEmptyView(tvEmpty);

        //Переход к позиции выбранной пометки
        mlvMarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS");
                tf.setTimeZone(TimeZone.getTimeZone("UTC"));

                int idRecord = 0;
                int curProgress = 0;
                boolean updProgress = false;
                String time = null;

                switch (getModeActivity()) {
                    case ModeActivity.CallRecords:
                        CRMarksAdapter.ViewHolder crHolder = (CRMarksAdapter.ViewHolder) view.getTag();
                        time = crHolder.timeDB;
                        idRecord = crHolder.idRecord;
                        break;
                    case ModeActivity.Dictaphone:
                        VRMarksAdapter.ViewHolder vrHolder = (VRMarksAdapter.ViewHolder) view.getTag();
                        time = vrHolder.timeDB;
                        idRecord = vrHolder.idRecord;
                        break;
                }

                if (getModeActivity() == ModeActivity.CallRecords || getModeActivity() == ModeActivity.Dictaphone) {
                    if (!TextUtils.isEmpty(time)) {
                        try {
                            Date date = tf.parse(time);
                            curProgress = (int) date.getTime();
                            updProgress = true;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // A mark time outside 0 to the bar's max is ignored. Unlike the arrow buttons,
                    // nothing here is clamped.
                    if (curProgress < 0 || curProgress > mSbPlayProgress.getMax())
                        updProgress = false;
                }

                if (updProgress) {
                    // Playing just seeks. Paused seeks and resumes. Stopped starts the mark's
                    // record from the mark position.
                    switch (mPlayerService.getPlayState()) {
                        case Playing:
                            mPlayerService.getMediaPlayer().seekTo(curProgress);
                            break;
                        case Paused:
                            mPlayerService.getMediaPlayer().seekTo(curProgress);
                            continuePlay();
                            break;
                        case Stopped:
                            startPlay(idRecord, curProgress);
                            break;
                    }
                }
            }
        });
        // A long press on a mark goes to onCreateContextMenu, which checks the view id against
        // mlvMarks.
        mlvMarks.setOnCreateContextMenuListener(this);

        // Both adapters start without a cursor. changeCRData and changeVRData give them one when a
        // record is loaded.
        mCRMarkAdapter = new CRMarksAdapter(this, null, false);
        mVRMarkAdapter = new VRMarksAdapter(this, null, false);

        mIbAddMark = (ImageButton) findViewById(R.id.sl_btnAddMark);
        mIbAddMark.setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.am_pager);
        mPagerSlidTab = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // Page changes reach onPageSelected through the tab strip, which forwards them from the
        // pager it is bound to.
        mPagerSlidTab.setOnPageChangeListener(this);
    }

    /**
     * Переключить фрагмент редактирования и список пометок в зависимости от режима
     */
    private void switchFragmentEdit() {
        // The add-mark button is hidden in the dictaphone tab while its recorder is stopped, and
        // shown in every other case.
        Fragment fragment = null;
        int visible = View.VISIBLE;

        switch (getModeActivity()) {
            case ModeActivity.CallRecords:
                fragment = mCREditFragment;
                mlvMarks.setAdapter(mCRMarkAdapter);
                break;
            case ModeActivity.Dictaphone:
                fragment = mVREditFragment;
                mlvMarks.setAdapter(mVRMarkAdapter);
                if (getActiveFragment().getTypeFragment() == VoiceRecordsFragment.TypeFragment.D_Dict) {
                    DictaphoneFragment dFragment = (DictaphoneFragment) getActiveFragment();
                    if (dFragment.getRecorderState() == DVAMediaRecorder.State.STOP)
                        visible = View.GONE;
                    else
                        visible = View.VISIBLE;
                }
                break;
        }

        mIbAddMark.setVisibility(visible);

        Fragment oldFragment = getFragmentManager().findFragmentById(R.id.am_flBody);
        // The body container is replaced only when it holds no fragment or a different one. This
        // avoids re-adding the same edit fragment, for example after recreation.
        if (oldFragment == null || oldFragment.getId() != fragment.getId())
            getFragmentManager().beginTransaction().replace(R.id.am_flBody, fragment).commit();
    }

    /**
     * Инициализация фрагментов редактирования
     */
    private void initializeEditFragment(Bundle savedInstanceState) {
        // After recreation, the fragment manager's existing body fragment is reused for the mode
        // that was saved. The other mode's edit fragment, and every edit fragment on a fresh
        // start, is created new with no record (-1). Both are then set up with the shared
        // DataHelper.
        if (mCREditFragment == null) {
            if (savedInstanceState != null && savedInstanceState.getInt(SS_MODE_ACTIVITY) == ModeActivity.CallRecords)
                mCREditFragment = (CREditFragment) getFragmentManager().findFragmentById(R.id.am_flBody);

            if (mCREditFragment == null)
                mCREditFragment = CREditFragment.newInstance(CREditFragment.MODE_EDIT, -1, false);

            mCREditFragment.setUp(getDataHelper(), false);
        }

        if (mVREditFragment == null) {
            if (savedInstanceState != null && savedInstanceState.getInt(SS_MODE_ACTIVITY) == ModeActivity.Dictaphone)
                mVREditFragment = (VREditFragment) getFragmentManager().findFragmentById(R.id.am_flBody);

            if (mVREditFragment == null)
                mVREditFragment = VREditFragment.newInstance(VREditFragment.MODE_EDIT, -1);

            mVREditFragment.setUp(getDataHelper(), false);
        }
    }

    private void changeCRData(int id) {
        // Loads the call record into the edit panel and re-queries its marks. In call mode the
        // add-mark button is shown.
        mCREditFragment.changeData(id);
        mCRMarkAdapter.changeCursor(mDataHelper.CallRecordsComments().getOfCallRecordId(id));
        mIbAddMark.setVisibility(View.VISIBLE);
    }

    private void changeVRData(int id) {
        // Loads the voice record into the edit panel and re-queries its marks. The add-mark button
        // is hidden only when the dictaphone tab is active and its recorder is stopped.
        mVREditFragment.changeData(id);
        mVRMarkAdapter.changeCursor(mDataHelper.VoiceRecordsComments().getOfVoiceRecordId(id));

        int visible = View.VISIBLE;
        if (getModeActivity() == ModeActivity.Dictaphone && getActiveFragment().getTypeFragment() == VoiceRecordsFragment.TypeFragment.D_Dict) {
            DictaphoneFragment fragment = (DictaphoneFragment) getActiveFragment();
            if (fragment.getRecorderState() == DVAMediaRecorder.State.STOP)
                visible = View.GONE;
            else
                visible = View.VISIBLE;
        }
        mIbAddMark.setVisibility(visible);
    }

    /**
     * Получить количество пометок записи телефонного разговора
     */
    private int getCountCRComment(int id) {
        // Counts the marks of a record for the one-mark limit of free builds. The cursor is closed
        // in finally even though only its count is used.
        Cursor cursor = null;
        try {
            cursor = mDataHelper.CallRecordsComments().getOfCallRecordId(id);
            return cursor.getCount();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Получить количество пометок записи диктофона
     */
    private int getCountVRComment(int id) {
        // Same count for a voice record. The add-mark paths in the menu and onClick check it in
        // free voice builds.
        Cursor cursor = null;
        try {
            cursor = mDataHelper.VoiceRecordsComments().getOfVoiceRecordId(id);
            return cursor.getCount();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void updateVRMarks() {
        int visible = View.VISIBLE;
        // In the dictaphone tab, the marks come from the recorder's record and the button is
        // hidden while the recorder is stopped. Other tabs show the marks of the selected voice
        // record.
        if (getActiveFragment().getTypeFragment() == VoiceRecordsFragment.TypeFragment.D_Dict) {
            DictaphoneFragment fragment = (DictaphoneFragment) getActiveFragment();
            mVRMarkAdapter.changeCursor(mDataHelper.VoiceRecordsComments().getOfVoiceRecordId(fragment.getIdRecord()));
            if (fragment.getRecorderState() == DVAMediaRecorder.State.STOP)
                visible = View.GONE;
            else
                visible = View.VISIBLE;
        } else
            mVRMarkAdapter.changeCursor(mDataHelper.VoiceRecordsComments().getOfVoiceRecordId(mIdSelectedElementVR));

        mIbAddMark.setVisibility(visible);
    }

    public void updateCRMarks() {
        // Re-queries the marks of the selected call. It runs after a mark is deleted so the list
        // drops the row.
        mCRMarkAdapter.changeCursor(mDataHelper.CallRecordsComments().getOfCallRecordId(mIdSelectedElementCR));
        mIbAddMark.setVisibility(View.VISIBLE);
    }

    private void initializePagingOld(Bundle savedInstanceState) {
        new ArrayList<>();
        new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        }
        // Registers this activity as the tab strip's page listener, the same registration
        // initialize makes.
        mPagerSlidTab.setOnPageChangeListener(this);
    }

    private void initializePaging2(Bundle savedInstanceState) {
        new ArrayList<>();
        new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        }
        // Registers this activity as the tab strip's page listener.
        mPagerSlidTab.setOnPageChangeListener(this);
    }

    /**
     * Called from onCreate before the first mode switch. It keeps this activity as the tab strip's
     * page listener and, with a saved state, looks up a fragment by the tag stored under
     * SS_CR_TAG_FRAGM_ALL.
     */
    private void initializePaging3(Bundle savedInstanceState) {
        new ArrayList<>();
        if (savedInstanceState != null)
            getFragmentManager().findFragmentByTag(savedInstanceState.getString(SS_CR_TAG_FRAGM_ALL));
        mPagerSlidTab.setOnPageChangeListener(this);
    }

    /**
     * Режимы работы активити
     */
    public static class ModeActivity {
        /**
         * The field starts at 0, which matches neither constant. Every switch on the mode
         * therefore does nothing until the first switchModeActivity sets 1 or 2.
         */
        public static final int CallRecords = 1;
        public static final int Dictaphone = 2;
    }

    public static class Actions {
        /**
         * Intent actions checked in onCreate and onNewIntent to pick a mode. Any other action
         * keeps the default or the current mode.
         */
        public static final String ACTION_SET_MODE_ACTIVITY_CALL_RECORDS = "com.PelvoVia.ACTION_SET_MODE_ACTIVITY_CALL_RECORDS";
        public static final String ACTION_SET_MODE_ACTIVITY_DICTAPHONE = "com.PelvoVia.ACTION_SET_MODE_ACTIVITY_DICTAPHONE";
    }

}
