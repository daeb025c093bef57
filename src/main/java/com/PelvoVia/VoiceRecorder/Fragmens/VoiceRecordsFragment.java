/*
 * Shows one tab of voice recordings as a grouped, expandable list and lets the user search,
 * select, share, delete and mark recordings as favorites. The tab type, passed in the arguments,
 * fixes the SQL filter that onCreateLoader builds; the loader's cursor goes to the adapter, and
 * onLoadFinished expands the groups and refreshes the action bar. Selected ids live in the
 * adapter, and their count decides whether the contextual action mode is open
 * (updateHeadActionBar) or the plain tab title is shown. The hosting MainActivity supplies the
 * database helper, the loader manager and the active tab type, and it must implement
 * OnVoiceRecordsFragmentListener.
 */
package com.PelvoVia.VoiceRecorder.Fragmens;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Fragments.ProgressFragment;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Adapter.VoiceRecordsAdapter;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VoiceRecordItem;
import com.PelvoVia.VoiceRecorder.Loaders.VoiceRecordsLoader;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;

import java.util.ArrayList;

/*
    Класс фрагмента с записями в ExpandebleListView.
 */
public class VoiceRecordsFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnChildClickListener, VoiceRecordsAdapter.OnVoiceRecordsAdapterListener, ActionMode.Callback, AbsListView.OnScrollListener,SearchView.OnQueryTextListener, ICVRFragment{

    /**
     * Replaced in onAttach by the class name plus the tab type, so that each tab gets its own log
     * tag.
     */
    private String logTag = VoiceRecordsFragment.class.getName();

    /**
     * Argument key for the tab type that newInstance writes and onAttach reads back.
     */
    private static final String ARG_TYPE_LIST = "ARG_TYPE_LIST"; // тип групп в списке
    /**
     * Keys for the saved state: the selected record ids, the list view's own state, the first
     * visible position, and the pixel offset of the first visible row.
     */
    private static final String SS_CHECKED_LIST = "SS_CHECKED_LIST";
    private static final String SS_LIST = "SS_LIST";
    private static final String SS_LIST_POSITION = "SS_LIST_POSITION";
    private static final String SS_ITEM_POSITION = "SS_ITEM_POSITION";

    /*
        Константы для определения типов текущих выделенных записей при создании контекстного меню.
     */
    private static final int FLAG_FAVORITE_NO_DATA = 0; // не определен
    /**
     * Results of folding the favorite flags of the selected records in calcFlagSelectedFavorite;
     * NO_DATA stays only when no selected record was read.
     */
    private static final int FLAG_FAVORITE_All_FAV = 1; // все избранные
    private static final int FLAG_FAVORITE_All_NO_FAV = 2; // все не избранные
    private static final int FLAG_FAVORITE_DIFFERENT = 3; // различные


    /**
     * Set in onAttach and cleared in onDetach, so every callback that uses it checks it for null
     * first.
     */
    private OnVoiceRecordsFragmentListener mListener; // ссылка для обратной связи с активностью

    private MainActivity mActivity; // ссылка на главную активность (в своем типе)

    /**
     * Picks the loader filter, the loader id and the title format. The default is replaced in
     * onAttach by the argument value.
     */
    private int mTypeFragment = TypeFragment.D_All_Rec;
    private View mContentView;
    /**
     * Created in onCreateView and set to null in onDestroyView; onLoadFinished checks it for null
     * because the loader can finish while no view exists.
     */
    private FloatingGroupExpandableListView mElv;
    private VoiceRecordsAdapter mAdapter;

    /**
     * The current search text, where an empty string means no search. The query callbacks change
     * it, and onCreateLoader puts it into the SQL filter.
     */
    private String mCurFilter = "";

    /**
     * Holds this fragment (set in onAttach). It is passed to startActionMode so that the action
     * mode callbacks below handle the selection menu.
     */
    private ActionMode.Callback mActionModeCallback;
    private ActionMode mActionMode;
    /**
     * Set when loaded data arrives while there is no list to expand, so that onActivityCreated
     * expands all groups once the list exists.
     */
    private boolean mExecExpandAll = false;


//---------------------------------------------------------------------
    /*
        Вспомогательные классы
     */
    // Спсиок вариантов фрагментов
    public static class TypeFragment{
        /**
         * Tab type values. SIZE is the number of types, and D_Dict gets no filter and no title in
         * this class.
         */
        public static final int D_Dict = 0; // справочная информация
        public static final int D_All_Rec = 1; // все записи
        public static final int D_Fav = 2; // избранное
        public static final int SIZE = 3; // размерность
    }

//---------------------------------------------------------------------
    /*
        Интерфейсы
     */

    /*
        Интерфейс с событиями для активности
     */
    public interface OnVoiceRecordsFragmentListener {
        /**
         * onCheck is forwarded after a row's check state changes, onChildClick after a row tap,
         * and onLoadDataFinished after each loader result, carrying the tab type.
         */
        void onCheck(View view);
        boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id);
        void onLoadDataFinished(int typeFragment);
    }

//---------------------------------------------------------------------
    /*
        Фабра дл создания экземпляра с параметрами
     */

    public static VoiceRecordsFragment newInstance(int typeFragment) {
        // The tab type is stored in the arguments rather than in a field so that it survives when
        // the system recreates the fragment; onAttach reads it from there.
        VoiceRecordsFragment fragment = new VoiceRecordsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE_LIST, typeFragment);
        fragment.setArguments(args);
        return fragment;
    }
//---------------------------------------------------------------------

// переопределенные методы
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the base fragment's creation.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflates and keeps the real content here; the base ProgressFragment builds the
        // returned view, and onActivityCreated puts this content into it with setContentView.
        mContentView = inflater.inflate(R.layout.fragment_data, container, false);
        mElv = (FloatingGroupExpandableListView) mContentView.findViewById(R.id.fm_explv_Data);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setContentView(mContentView);

        // Records whether this call started a load, which later decides how the saved state is
        // restored.
        Boolean startLoader = false;

        if(mAdapter == null){
            // The adapter starts with no cursor. It outlives the view, so after a rotation its
            // existing cursor is reused and the content is shown at once without a reload.
            mAdapter = new VoiceRecordsAdapter(null, mActivity);
        }

        if(mAdapter.getCursor() == null){
            // While the activity is scanning data no loader is started here, so the content stays
            // as the base fragment left it until a later load.
            if(mActivity.isDataScanning() == false) {
                startLoaderFragment(true);
                startLoader = true;
            }
        } else {
            setContentShown(true);
        }

        mAdapter.setOnVoiceRecordsAdapterListener(this);
        // The list gets the library wrapper rather than the adapter itself, which the floating
        // group headers of FloatingGroupExpandableListView need.
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(mAdapter);

        mElv.setAdapter(wrapperAdapter);

        TextView emptyView = (TextView) mContentView.findViewById(android.R.id.empty);
        CVRApplication.setTypeFace(emptyView);
        emptyView.setText(R.string.cr_msg_NoDataForDisplay);
        // The list switches to this text when the adapter has no groups, for example when the
        // search matches nothing.
        mElv.setEmptyView(emptyView);

        mElv.setOnChildClickListener(this);
        mElv.setOnScrollListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        // setIndicatorBoundsRelative exists only from API 18, so older devices use the absolute
        // form. The expand indicator sits from 50dp to 10dp before the right edge; on a 1080 px
        // wide screen at density 3 that is 930 to 1050 px.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mElv.setIndicatorBounds(
                    width - Utils.convertDpToPixel(50, mActivity),
                    width - Utils.convertDpToPixel(10, mActivity)
            );
        }else {
            mElv.setIndicatorBoundsRelative(
                    width - Utils.convertDpToPixel(50, mActivity),
                    width - Utils.convertDpToPixel(10, mActivity));
        }

        // Long-pressing a row opens the context menu built in onCreateContextMenu, with the record
        // id in its menu info.
        registerForContextMenu(mElv);

        // востановление
        if (savedInstanceState != null) {
            // The saved scroll state is applied only when the data already exists. If a load was
            // just started, the rows are not there yet, so only the selected ids are handed to the
            // adapter, and onLoadFinished applies them through checkSelectedList.
            if(startLoader == false && savedInstanceState.getParcelable(SS_LIST) != null) {
                mElv.onRestoreInstanceState(savedInstanceState.getParcelable(SS_LIST)); // востановление состояния item`ов View
                mElv.setSelectionFromTop(savedInstanceState.getInt(SS_LIST_POSITION),savedInstanceState.getInt(SS_ITEM_POSITION));
            } else {
                mAdapter.addSelectedListId(savedInstanceState.getIntegerArrayList(SS_CHECKED_LIST));
            }
        }

        try {
            // Finishes an expansion that onLoadFinished could not do because the list did not
            // exist then; the flag is cleared so that it runs once.
            if ((mExecExpandAll == true) && (mAdapter.getCursor() != null)) {
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    mElv.expandGroup(i);
                }
                mExecExpandAll = false;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The activity must implement the listener interface; otherwise attaching fails at
            // once with a ClassCastException that names the activity.
            mListener = (OnVoiceRecordsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " должен реализовать OnVoiceRecordsFragmentListener");
        }

        /*
            Устанавливаем параметры, специальные для конкретного экземпляра
         */
        mTypeFragment = getArguments().getInt(ARG_TYPE_LIST);
        // The activity is assumed to be a MainActivity; many methods below call its helpers
        // through this field.
        mActivity = (MainActivity) getActivity();
        logTag = VoiceRecordsFragment.class.getName() + " " + mTypeFragment;

        // Registers this instance with the activity's pager adapter under its tab type.
        mActivity.getVRPagAdapter().setFragment(mTypeFragment, this, true); // для адаптера

        mActionModeCallback = this;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that loader and adapter callbacks arriving after detach skip the listener.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        // Если фрагмент удаляется, то значит данные в нем можно уничтожить, т.е. заранее
        // зачистить ссылки на объекты View и прочие можно правильно выполнить
        mElv = null;
        // The adapter and its cursor are kept and only the view references are dropped, so that a
        // recreated view can reuse the loaded data.
        mContentView = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // данная комбинация сохраняет и восстанавливает позицию в списке групп при повороте.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The first visible position and the top offset of its row are saved so that
        // onActivityCreated can return to the same pixel position; with no rows the offset is 0.
        // State is only saved while the view exists, since mElv is set to null in onDestroyView.
        if (mElv != null) {
            outState.putParcelable(SS_LIST, mElv.onSaveInstanceState());
            outState.putInt(SS_LIST_POSITION, mElv.getFirstVisiblePosition());
            // The selected ids are saved as well, because when a reload runs after recreation they
            // are the only thing restored.
            outState.putIntegerArrayList(SS_CHECKED_LIST, mAdapter.getSelectedListId());
            View v = mElv.getChildAt(0);
            outState.putInt(SS_ITEM_POSITION, (v == null) ? 0 : v.getTop());
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Returning false for the mode switch leaves the item to other handlers, while select all
        // is reported as handled here.
        if (id == R.id.menu_SwitchMode) {
            return false;
        } else if(id == R.id.menu_CheckAll) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        mActivity.getMenuInflater().inflate(R.menu.vr_cntx_menu, menu);

        // The menu info of an expandable list carries the row id, which is the record's _id and is
        // used for the lookup below.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        // Used as the header when the record is not found; otherwise it is replaced by the label
        // and the abbreviated date and time.
        String headerTitle = getString(R.string.vr_cm_Actions);

        Cursor cursor = null;
        try {
            cursor = mActivity.getDataHelper().VoiceRecords().getOfId((int) info.id);
            if(cursor.moveToFirst()) {
                VoiceRecordItem elem = new VoiceRecordItem(cursor);
                headerTitle = elem.getLabel();
                headerTitle = headerTitle + ", " + DateUtils.formatDateTime(mActivity, elem.getDate().getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);

                MenuItem itemAddFav = menu.findItem(R.id.vrcmAddFavorite);

                // The favorite item's title is set to the opposite of the record's current state.
                // onContextItemSelected later compares this title to decide whether to add or
                // remove.
                if(elem.getFavorite() == true) {
                    itemAddFav.setTitle(getString(R.string.vr_cm_DelFavorite));
                    itemAddFav.setIcon(R.drawable.ic_menu_favorite_gray_1);
                } else {
                    itemAddFav.setTitle(getString(R.string.vr_cm_AddFavorite));
                    itemAddFav.setIcon(R.drawable.ic_menu_favorit_color);
                }

            }
        } finally {
            // Closed in finally so that the cursor is released even if building the item or
            // formatting the date throws.
            if(cursor != null) cursor.close();
        }
        menu.setHeaderTitle(headerTitle);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        // Context item events reach every added fragment, so only the fragment of the active tab
        // acts; the others return false to pass the event on.
        if (mActivity.getActiveTypeFragment() == getTypeFragment()) {

            int itemId = item.getItemId();
            if (itemId == R.id.vrcmEdit) {
                mActivity.editVoiceRecord((int) info.id);
                return true;
            } else if (itemId == R.id.vrcmAddFavorite) {

                // определяем, что делаем
                Boolean favorite = false;
                String message = "";
                // The action is read from the title set in onCreateContextMenu. If neither string
                // matches, the favorite is cleared and the message stays empty.
                if(item.getTitle().equals(getString(R.string.vr_cm_AddFavorite))){
                    favorite = true;
                    message = getString(R.string.vr_msg_AddRecFavorite);
                } else if(item.getTitle().equals(getString(R.string.vr_cm_DelFavorite))) {
                    favorite = false;
                    message = getString(R.string.vr_msg_DelRecFavorite);
                }

                ArrayList<Integer> listId = new ArrayList<Integer>();
                listId.add((int) info.id);
                int countUpd = setFavorite(listId, favorite);

                // show result message
                message = String.format(message, countUpd);
                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

                // After the database change, the notification and all widgets are told to refresh
                // through these broadcast actions.
                mActivity.sendBroadcast(new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_UPDATE_NOTIFICATION")); // update notification
                Intent intent = new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_UPDATE_WIDGET");
                intent.putExtra("EXTRA_UPDATE_ALL", true);
                mActivity.sendBroadcast(intent); // update widget

                mActivity.showInterstitialAd();

                return true;
            } else if (itemId == R.id.vrcmShare) {
                // создаем список путей к аудио записи для прикрепления к письму
                ArrayList<String> list = new ArrayList<String>();
                // Builds a one-element list of this record's file path, which the sharing chooser
                // attaches.
                list.add(VRCHelper.getPathFile(mActivity.getDataHelper().VoiceRecords().getOfId((int) info.id), true, true));
                startActivity(Intent.createChooser(Utils.createAudioSharingIntent(list), getString(R.string.vr_cm_Send)));
                return true;
            } else if (itemId == R.id.vrcmCheckAll) {
                // Selects all rows in the adapter; updateHeadActionBar then opens or refreshes the
                // action mode, since the count is now above zero.
                mAdapter.selectAll(true);
                updateHeadActionBar(); // update action bar
                return true;
            } else if (itemId == R.id.vrcmDelete) {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add((int)info.id);
                // Only opens a confirmation dialog with the id; this method deletes nothing
                // itself.
                VRDialogFragment.showDialogDelete(mActivity, ids);
                return true;

            }
            return super.onContextItemSelected(item);
        }
        return false;
    }

    // Свернуть все группы списка
    public void collapseAll(){
        // Group indices run from 0 to getGroupCount() minus 1, so both loops cover exactly the
        // groups of the current cursor and do nothing while it is null.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mElv.collapseGroup(i);
        }
    }

    // Раскрыть все группы списка
    public void expandAll(){
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mElv.expandGroup(i);
        }
    }

    /**
     * Starts or reloads this tab's query. With contentHide set, the progress view shows and the
     * adapter is emptied until onLoadFinished; otherwise the current rows stay visible while the
     * query runs.
     */
    public void startLoaderFragment(Boolean contentHide) {
        /*
            Запуск загрузчика
         */

        int idLoader = this.getClass().getName().hashCode() + mTypeFragment;

        // The loader id is the class name's hash plus the tab type, so that each tab has its own
        // loader in the activity's shared loader manager, for example hash+1 for all records and
        // hash+2 for favorites. An existing loader is restarted so that onCreateLoader runs again
        // with the current filter.
        Loader<Object> loader = mActivity.getSupportLoaderManager().getLoader(idLoader);

        if (loader != null) {
            mActivity.getSupportLoaderManager().restartLoader(idLoader, null, this);
        } else {
            mActivity.getSupportLoaderManager().initLoader(idLoader, null, this);
        }

        if(contentHide) {// скрываем содержимое, пока идет загрузка
            setContentShown(false);
            // очитска адаптера
            mAdapter.changeCursor(null);
        } else {
            setContentShown(true);
        }
    }

//---------------------------------------------------------------------
    /*
        Методы интерфейса LoaderManager.LoaderCallbacks<Cursor>
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // формируем фильтр
        StringBuilder sbWhere = new StringBuilder();

        // D_Dict and any unknown type add no condition, so they list every record.
        switch (mTypeFragment) {
            case TypeFragment.D_All_Rec: {
                // все записи
                sbWhere.append("");
                break;
            }
            case TypeFragment.D_Fav:{
                // записи из избранного
                sbWhere.append("Favorite").append(" = ").append(1);
                break;
            }
        }

        // поиск
        if(mCurFilter.equals("") == false) {
            // The search condition is joined with "and" only when a tab condition exists. For
            // favorites and the search it's, this gives: Favorite = 1 and (Label_SRC like
            // '%it''s%' or VOICE_RECORDS.Comment_SRC like '%it''s%').
            if(sbWhere.toString().equals("") == false){
                sbWhere.append(" and ");
            }
            // экранируем кавычки, чтобы текст поиска не менял SQL-запрос
            String curFilterLower = mCurFilter.toLowerCase().replace("'", "''");
            sbWhere.append("(")
                    .append("Label_SRC").append(" like '%").append(curFilterLower).append("%'")
                    .append(" or ")
                    .append("VOICE_RECORDS.Comment_SRC").append(" like '%").append(curFilterLower).append("%'")
                    .append(")")
            ;
        }

        String whereStr = sbWhere.toString();

        // A group column of DateTimeRec is replaced by the computed day column value_1, so that
        // records are grouped per calendar day rather than per exact timestamp.
        String colGroup = mActivity.getDataHelper().VoiceRecSettings().getGroupCol();
        if(colGroup.equals("DateTimeRec")){
            colGroup = "value_1";
        }

        String colSort = String.format(
                "%s %s",
                mActivity.getDataHelper().VoiceRecSettings().getSortCol(),
                mActivity.getDataHelper().VoiceRecSettings().getSortType()
        );


            // The strftime patterns are passed as %s arguments because String.format would reject
            // a literal %Y. For the favorites tab with no search this gives: Select *,
            // strftime('%Y-%m-%d', DateTimeRec) as value_1 from VOICE_RECORDS where Favorite = 1
            // group by <group column> order by <sort column> <sort type>.
            String rawSql = String.format(
                    "Select *, " +
                            "strftime('%s-%s-%s', %s) as %s" +
                            " from %s %s" +
                            " group by %s"+
                            " order by %s",
                    "%Y", "%m", "%d", "DateTimeRec", "value_1",
                    "VOICE_RECORDS", whereStr.equals("") ? "" : "where " + whereStr,
                    colGroup,
                    colSort

            );

        // сохраняем фильтр в адаптере чтобы его использовать в различных функциях для корректного
        // отбора записей при обработке, например, флага Избранное
        mAdapter.setWhereFilter(whereStr);
        // The adapter also keeps the sort order and group column of this query.
        mAdapter.setColSort(colSort);
        mAdapter.setColGroup(colGroup);

        // The loader runs the raw SQL on the activity's database helper, and its cursor arrives in
        // onLoadFinished.
        return new VoiceRecordsLoader(mActivity, mActivity.getDataHelper(), rawSql, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        Boolean startNullCursor = mAdapter.getCursor() == null;

        // Swapping the cursor replaces the adapter's data; this class itself never closes a loader
        // cursor.
        mAdapter.changeCursor(cursor);

        // раскрываем группы; если списка еще нет, это будет сделано в onActivityCreated()
        mExecExpandAll = true;
            // Groups are expanded here only when the list view exists; otherwise the flag stays
            // set for onActivityCreated.
            if(mElv != null) {
                for (int i = 0; i < mAdapter.getGroupCount(); i++)
                    mElv.expandGroup(i);
                mExecExpandAll = false;
            }

        // если поднят флаг необходимости установки выборки, то ставим
        if (mAdapter.getCountSelected() > 0) {
            // Selected ids kept across a reload or restore are matched against the new cursor.
            mAdapter.checkSelectedList();
        }

        // выводим содержимое. Иначе для фрагментов, не попадающих в зону, видимости результаты работы загрузчика
        // не будут отображены.
        if(this.isAdded()) if(this.isResumed()) {setContentShown(true);} else {setContentShownNoAnimation(true);}

        // обновляем шапку - это надо делать, когда появляются новые данные для списка
        if(mActivity.getActiveTypeFragment() == this.getTypeFragment()) {
            // Only the active tab changes the shared action bar, so a background tab finishing its
            // load does not replace the visible title.
            updateHeadActionBar();
        }

        // The activity is told which tab finished loading.
        if(mListener != null) mListener.onLoadDataFinished(getTypeFragment());

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // курсор не закрываем, т.к. его закрывает загрузчик
        mAdapter.changeCursor(null);
    }
//---------------------------------------------------------------------
    /*
        Методы интерфейса ExpandableListView.OnChildClickListener
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The tapped record's id is stored in the activity before the tap is forwarded, so the
            // activity's handling can use it.
            mActivity.setIdSelectedElementVR((int) id);

        if(mListener != null){
            return mListener.onChildClick(parent, v, groupPosition, childPosition, id);
        }
        return false;
    }

//---------------------------------------------------------------------
    /*
        Методы интерфейса VoiceRecordsAdapter.OnVoiceRecordsAdapterListener
     */
    @Override
    public void OnCheck(View view) {
        // обновляем шапку - это надо делать, когда установка записи в списке одновременно меняет состояние редимка action bar
        updateHeadActionBar();

        // After the header is updated, the check event is forwarded to the activity.
        if(mListener != null) mListener.onCheck(view);
    }

//---------------------------------------------------------------------
    /*
        Методы для действий-(action mode)
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The action mode uses the same menu as the row context menu, so onActionItemClicked
        // handles the same item ids.
        mode.getMenuInflater().inflate(R.menu.vr_cntx_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // определение статуса выбранных записей для настройки пунктов меню
        int flagFav = calcFlagSelectedFavorite();
        MenuItem menuAddFav = menu.findItem(R.id.vrcmAddFavorite);
        switch (flagFav){
            case FLAG_FAVORITE_All_FAV:{
                // все избранные
                menuAddFav.setTitle(getString(R.string.vr_cm_DelFavorite));
                menuAddFav.setIcon(R.drawable.ic_menu_favorite_gray_1);
                break;
            }
            case FLAG_FAVORITE_All_NO_FAV:
            case FLAG_FAVORITE_DIFFERENT:{
                // все не избранные или различные
                menuAddFav.setTitle(getString(R.string.vr_cm_AddFavorite));
                menuAddFav.setIcon(R.drawable.ic_menu_favorit_color);
                break;
            }
        }


        // если выбрано больше одно записи, то пункт редактировать не имеет смысла
        MenuItem menuEdit = menu.findItem(R.id.vrcmEdit);
        // Edit is hidden for more than one selected record and shown again for exactly one; with
        // zero the last state stays.
        if(mAdapter.getCountSelected()>1){
            menuEdit.setVisible(false);
        }

        if(mAdapter.getCountSelected()==1){
            menuEdit.setVisible(true);
        }

        // заголовок
        mode.setTitle(String.format(
                "%s/%s", mAdapter.getCountSelected(), calcAllRecordsCount()
        ));

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Whitespace-only text counts as no search, so typing only spaces does not reload. A
        // changed filter reloads without hiding the current rows, and no reload runs while the
        // activity is scanning data.
        if (TextUtils.isEmpty(newText.trim())) {
            newText = "";
        }

        if (mCurFilter.equals(newText) == false) {
            mCurFilter = newText;
            if(mActivity.isDataScanning() == false) {
                startLoaderFragment(false);
            }
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        if (TextUtils.isEmpty(newText.trim())) {
            // Handled exactly as a submit, so the list filters on every edit.
            newText = "";
        }

        // Don't do anything if the filter hasn't actually changed.
        if (mCurFilter.equals(newText) == false) {
            mCurFilter = newText;
            if(mActivity.isDataScanning() == false) {
                startLoaderFragment(false);
            }
        }

        return true;

    }

    // Расчитывает общее количество записей в режиме
    private int calcAllRecordsCount() {
        int allCount = 0;
        // The count is 0 until the adapter has a cursor. Otherwise it runs a separate query with
        // the adapter's saved filter, so it counts records and not groups.
        if(getVoiceRecordsAdapter() != null && getVoiceRecordsAdapter().getCursor() != null){

            Cursor cursor = null;
            try {
                cursor = mActivity.getDataHelper().VoiceRecords().getData(mAdapter.getWhereFilter(), null);
                allCount = cursor.getCount();
            } finally {
                if (cursor != null) cursor.close();
            }

        }
        return allCount;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // Stays true for every handled item; only an unknown item id returns false.
        boolean resultBool = true;

        int itemId = item.getItemId();
        if (itemId == R.id.vrcmEdit) {
            // Edit opens the first selected record; onPrepareActionMode shows this item only when
            // exactly one is selected.
            mActivity.editVoiceRecord(mAdapter.getIdFirstSelected());
        } else if (itemId == R.id.vrcmAddFavorite) {

            // определяем, что делаем
            Boolean favorite = false;
            String message = "";
            // As in the context menu, add or remove is read from the title set in
            // onPrepareActionMode.
            if(item.getTitle().equals(getString(R.string.vr_cm_AddFavorite))){
                favorite = true;
                message = getString(R.string.vr_msg_AddRecFavorite);
            } else if(item.getTitle().equals(getString(R.string.vr_cm_DelFavorite))) {
                favorite = false;
                message = getString(R.string.vr_msg_DelRecFavorite);
            }
            // The database update runs before setFavorite finishes the action mode, whose destroy
            // callback clears the selection.
            int countUpd = setFavorite(mAdapter.getSelectedListId(), favorite);

            // show result message
            message = String.format(message, countUpd);
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

            mActivity.sendBroadcast(new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_UPDATE_NOTIFICATION")); // update notification
            Intent intent = new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_UPDATE_WIDGET");
            intent.putExtra("EXTRA_UPDATE_ALL", true);
            mActivity.sendBroadcast(intent); // update widget

            mActivity.showInterstitialAd();
        } else if(itemId == R.id.vrcmCheckAll){
            mAdapter.selectAll(true);
            updateHeadActionBar(); // update action bar
        } else if (itemId == R.id.vrcmDelete) {
            // The dialog receives all selected ids; nothing is deleted here.
            VRDialogFragment.showDialogDelete(mActivity, mAdapter.getSelectedListId());
        } else if (itemId == R.id.vrcmShare) {
            ArrayList<String> pathList = new ArrayList<String>();
            Cursor cursor = null;
            try {
                // The file paths of all selected records are read in one query and attached
                // together to one share intent.
                cursor = mActivity.getDataHelper().VoiceRecords().getOfIds(mAdapter.getSelectedListId());
                while (cursor.moveToNext()) {
                    pathList.add(VRCHelper.getPathFile(cursor));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            startActivity(Intent.createChooser(Utils.createAudioSharingIntent(pathList), getString(R.string.vr_cm_Send)));
        } else {
            resultBool = false;
        }

        return resultBool;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared so that startOrUpdateActionMode starts a new mode next time. Clearing the
        // selection means finishing the mode by any route also deselects every row.
        mActionMode = null;

        mAdapter.clearSelectedList(true);
    }
//---------------------------------------------------------------------
    @Override
    public int getTypeFragment() {
        return mTypeFragment;
    }
//---------------------------------------------------------------------

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The adapter is marked busy only while flinging. Reaching idle clears the mark and
        // notifies the adapter, so rows drawn during the fling are refreshed.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mAdapter.setBusy(false);
                mAdapter.notifyDataSetChanged(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mAdapter.setBusy(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mAdapter.setBusy(true);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

//---------------------------------------------------------------------
    /*
        Механизм выделения записей
     */

    public void updateHeadActionBar() {
    /*
        Вызывается если зашли на вкладку или обновилось количество рекордов
     */

        int countSel = mAdapter.getCountSelected();

        // A selection above zero keeps the contextual action mode open and refreshes it. Otherwise
        // the mode is closed and the tab title shows the record count, for example the all-records
        // title format filled with 42; D_Dict gets an empty title.
        if (countSel > 0) {
            // надо востановить заголовок контекстного меню
            startOrUpdateActionMode();
        } else {
            finishActionMode();

            // восстанавливаем заголовок текущей
            String title = "";
            int count = calcAllRecordsCount();

            switch (mTypeFragment) {
                case TypeFragment.D_All_Rec: {
                    title = String.format(mActivity.getString(R.string.vr_msg_title_RecAll), count);
                    break;
                }
                case TypeFragment.D_Fav: {
                    title = String.format(mActivity.getString(R.string.vr_msg_title_RecFav), count);
                    break;
                }
            }

            // The subtitle is cleared so that no text from an earlier state is left on the action
            // bar.
            mActivity.getActionBar().setTitle(title);
            mActivity.getActionBar().setSubtitle(null);
        }
    }

    private void startOrUpdateActionMode() {
        if (mActionMode == null) {
            // The mode is started only once. After that, invalidate makes onPrepareActionMode run
            // again, which refreshes the count title and the favorite and edit items.
            mActionMode = mActivity.startActionMode(mActionModeCallback);
        } else {
            mActionMode.invalidate(); // update action bar
        }
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            // finish leads to onDestroyActionMode, which clears mActionMode and the selection.
            mActionMode.finish();
        }
    }

    public ExpandableListView getExpandableListView() {
        return mElv;
    }

    public VoiceRecordsAdapter getVoiceRecordsAdapter() {
        return mAdapter;
    }

    public void updateGroupData(Boolean contentHide) {

        // A visible, added fragment reloads. Otherwise the adapter's cursor is released, so that a
        // later onActivityCreated sees a null cursor and starts the loader.
        if(isVisible() & isAdded()) {
            startLoaderFragment(contentHide);
        } else {
            if(mAdapter != null) mAdapter.changeCursor(null); // освобождаем курсор
        }

    }

    // вроде логично, что, если фрагмент не добавлен, то его и не надо тогда дергать
    public void setContentShownIsAdded (boolean shown){
        // Changes the progress or content state only while the fragment is visible and added.
        if(isVisible() & isAdded()) {
            super.setContentShown(shown);
        }
    }

    /*
        Возвращает флаг состояния выбранных записей: все избранные/все не избранные/разные.
     */
    public int calcFlagSelectedFavorite() {
        // The selected records' favorite flags are folded in order. For flags 1, 1, 0 the result
        // goes NO_DATA, then ALL_FAV, ALL_FAV, then DIFFERENT, and the loop stops. An empty
        // selection returns NO_DATA.
        ArrayList<Integer> list = mAdapter.getSelectedListId();
        int result = FLAG_FAVORITE_NO_DATA;
        Cursor cursor = null;
        try {
            cursor = mActivity.getDataHelper().VoiceRecords().getOfIds(list);
            while (cursor.moveToNext()) {
                result = getFlagSelectedFavorite(result, VRCHelper.getFavorite(cursor) == 1);
                if(result == FLAG_FAVORITE_DIFFERENT) break; // если результат отличный, дальше циклится смысла нет
            }

        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * One step of the fold: the first record decides all favorite or all non-favorite, any
     * disagreement gives DIFFERENT, and DIFFERENT never changes again.
     */
    private int getFlagSelectedFavorite(int actualFlag, Boolean favorite) {
        // Выполняется инкрементная процедура вычисления общего флага между начальным флагом и состоянием флага записи.
        int result = FLAG_FAVORITE_NO_DATA;
        switch (actualFlag) {
            case FLAG_FAVORITE_NO_DATA: {
                if (favorite == true) {
                    result = FLAG_FAVORITE_All_FAV;
                } else {
                    result = FLAG_FAVORITE_All_NO_FAV;
                }
                break;
            }
            case FLAG_FAVORITE_All_FAV: {
                if (favorite == true) {
                    result = FLAG_FAVORITE_All_FAV;
                } else {
                    result = FLAG_FAVORITE_DIFFERENT;
                }
                break;
            }
            case FLAG_FAVORITE_All_NO_FAV: {
                if (favorite == true) {
                    result = FLAG_FAVORITE_DIFFERENT;
                } else {
                    result = FLAG_FAVORITE_All_NO_FAV;
                }
                break;
            }
            case FLAG_FAVORITE_DIFFERENT: {
                result = FLAG_FAVORITE_DIFFERENT;
                break;
            }

        }
        return result;
    }

    /**
     * Returns the number of rows the update changed.
     */
    private int setFavorite(ArrayList<Integer> listId, Boolean favorite){
        int countUpd = 0;

        // Only the favorite argument carries a value, 1 or 0; every other argument is null or -1.
        ContentValues cv = VRCHelper.createContentValues(
                null,
                null,
                -1L,
                null,
                -1,
                null,
                favorite ? 1 : 0,
                null,
                -1,
                -1
        );
        // The where clause limits the update to the given ids through Utils.genSectionIn on _id;
        // the return value is the number of rows updated.
        countUpd = mActivity.getDataHelper().getDB().update(
                "VOICE_RECORDS",
                cv,
                Utils.genSectionIn("_id", listId),
                null);

        // Finishing the action mode ends the selection and restores the tab title; the activity is
        // then told to refresh the list adapters.
        finishActionMode(); // обновляем заголовок
        // нужно обновить адаптеры списков
        mActivity.notifyVRFavFragmentDataChangedOtherChildChanged(false, true, true);
        return countUpd;
    }

//---------------------------------------------------------------------

}
