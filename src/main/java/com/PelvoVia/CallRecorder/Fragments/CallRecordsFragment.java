/*
 * Shows one tab of call recordings in an expandable list grouped by a column from the recording
 * settings, loading rows through a Loader whose SQL depends on the tab type and the current search
 * text. onAttach reads the tab type and registers the fragment with the activity's pager adapter.
 * onActivityCreated wires the adapter, listeners and saved state, and starts a load when no cursor
 * is held. The cursor arrives in onLoadFinished, which expands every group. Checked rows in the
 * adapter drive an ActionMode whose menu mirrors the long-press context menu, and both act on
 * record ids through the activity's data helper.
 */
package com.PelvoVia.CallRecorder.Fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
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

import com.PelvoVia.CallRecorder.Adapter.CallRecordsAdapter;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CallRecordItem;
import com.PelvoVia.CallRecorder.Loaders.CallRecordsLoader;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Fragments.ProgressFragment;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.General.Interface.IViewHolder;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;

import java.util.ArrayList;

/**
 * The fragment passes itself as every listener: loader, child click, adapter check, action mode,
 * scroll and search. The host must be a MainActivity that also implements
 * OnCallRecordsFragmentListener, or onAttach throws.
 */
public class CallRecordsFragment extends ProgressFragment 
						   implements  LoaderManager.LoaderCallbacks<Cursor>,	
						   			   ExpandableListView.OnChildClickListener, 							   							   
						   			   CallRecordsAdapter.OnCallRecordsAdapterListener,
						   			   ActionMode.Callback, 
						   			   AbsListView.OnScrollListener,
						   			   SearchView.OnQueryTextListener,
						   			   ICVRFragment{
	
	/**
	 * Bundle key under which newInstance stores the tab type that onAttach reads back.
	 */
	private static final String ARG_TYPE_LIST = "ARG_TYPE_LIST";
	/**
	 * States of the favorite flag across the checked records, folded row by row in
	 * getFlagSelectedFavorite; NO_DATA means no row has been seen yet.
	 */
	private static final int FLAG_FAVORITE_NO_DATA = 0;
	private static final int FLAG_FAVORITE_All_FAV = 1;
	private static final int FLAG_FAVORITE_All_NO_FAV = 2;
	private static final int FLAG_FAVORITE_DIFFERENT = 3;
	private static final String SS_CHECKED_GROUP_COUNT = "SS_CHECKED_GROUP_COUNT";
	/**
	 * Keys written in onSaveInstanceState and read in onActivityCreated to restore checked ids,
	 * list state and scroll offset.
	 */
	private static final String SS_CHECKED_LIST = "SS_CHECKED_LIST";
	private static final String SS_LIST = "SS_LIST";
	private static final String SS_LIST_POSITION = "SS_LIST_POSITION";
	private static final String SS_ITEM_POSITION = "SS_ITEM_POSITION";
	
	/**
	 * Tab types, used as an offset to the loader id, to pick the where clause in onCreateLoader
	 * and to pick the action bar title; any other value leaves the where clause empty, as for
	 * CR_All.
	 */
	public static class TypeFragment{
		public static final int CR_All = 0;
		public static final int CR_Inc = 1;
		public static final int CR_Out = 2;
		public static final int CR_Fav = 3;
		public static final int SIZE = 4; // - количество вкладок		
	}
	
	/**
	 * Rebuilt in onAttach with the tab type appended, so each tab logs under its own tag.
	 */
	private String logTag = CallRecordsFragment.class.getName();
	
	/**
	 * Callbacks the host activity receives; onAttach casts the activity to this type.
	 */
	public interface OnCallRecordsFragmentListener{
		 
 	     boolean onChildClick(ExpandableListView parent, 
	    		   View v, 
	    		   int groupPosition, 
	    		   int childPosition,
	    		   long id);
 	     
 	    /**
 	     * onCheck is called after the action bar has been updated for a check change;
 	     * onLoadDataFinished receives the tab type at the end of every load.
 	     */
 	    void onCheck(View v);
 	    void onLoadDataFinished(int typeFragment);
	}	
	
	private View mContentView;
	private FloatingGroupExpandableListView mElv;
	private CallRecordsAdapter mAdapter;	
	private OnCallRecordsFragmentListener	mListener;
	private ActionMode mActionMode;
	/**
	 * Set to this in onAttach; mActionMode is non-null only from startOrUpdateActionMode until
	 * onDestroyActionMode.
	 */
	private ActionMode.Callback mActionModeCallback;
	private MainActivity mActivity;
	private int mTypeFragment = TypeFragment.CR_All;
	/**
	 * Current search text, empty for no filter; the query listeners compare against it so
	 * unchanged text does not restart the loader.
	 */
	private String mCurFilter = "";
	/**
	 * Set when a load finishes; onLoadFinished clears it after expanding, but if the list view did
	 * not exist yet, onActivityCreated does the expansion later.
	 */
	private boolean mExecExpandAll = false;
	
	/**
	 * The tab type travels in the arguments so it survives recreation; onAttach reads
	 * getArguments() directly, so instances need to be made here rather than with the bare
	 * constructor.
	 */
	public static CallRecordsFragment newInstance(final int typeFragment){
		CallRecordsFragment crf = new CallRecordsFragment();
		Bundle args = new Bundle();
        args.putInt(ARG_TYPE_LIST, typeFragment);
        crf.setArguments(args);
        return crf;
	}
	
	public CallRecordsFragment(){		
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, 
							 final ViewGroup container, 
			           		 final Bundle savedInstanceState) {
		
		// Kept in a field and handed to ProgressFragment through setContentView in
		// onActivityCreated; the view returned is the one from super.
		mContentView = inflater.inflate(R.layout.fragment_data,
                container, false);
		
		mElv = (FloatingGroupExpandableListView) mContentView.findViewById(R.id.fm_explv_Data); 
        return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				
		setContentView(mContentView);
				
		// Ends up true only when there is no cursor, no scan is running and the rules are
		// accepted. It later decides whether saved state restores the scroll position or only the
		// checked ids.
		Boolean isRecheckData = false;
		
		// The adapter lives in a field, so it outlives view recreation and is built once per
		// fragment instance.
		if (mAdapter == null){
			mAdapter = new CallRecordsAdapter(null, mActivity);
		}
		
		// With no cursor a load starts, unless a scan is running or the rules are not accepted. In
		// that case the list stays empty until another caller starts the loader.
		if (mAdapter.getCursor() == null){
			
			isRecheckData = ((mActivity.isDataScanning()) == false);
			isRecheckData &= mActivity.isRulesAccept();
			
			if (isRecheckData){
	        	//если ранее нет загруженных данных, то при показе фрагмента
	        	//необходимо показать индикатор загрузки данных до момента
	        	//пока будут заполнены данные
	        	this.startLoaderFragment(true);
	        }
		}
		else{
			// Data is already in the adapter, so the content is shown at once with no load.
			setContentShown(true);
		};
		
		mAdapter.setOnCallRecordsAdapterListener(this);
		 
		// The floating-group list view is given the adapter through the library's wrapper rather
		// than directly.
		WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(mAdapter);
		mElv.setAdapter(wrapperAdapter);
		
		TextView emptyText = (TextView)mContentView.findViewById(android.R.id.empty);
		CVRApplication.setTypeFace(emptyText);
		emptyText.setText(R.string.cr_msg_NoDataForDisplay);
		mElv.setEmptyView(emptyText);
		
		//Устанавливаем обработчики поведения вкладки
		mElv.setOnChildClickListener(this);
		mElv.setOnScrollListener(this);
		
		/**Устанавливаем расположение параметров индикатора**/
		DisplayMetrics dm = new DisplayMetrics();
        // Screen width in pixels anchors the group indicator near the right edge.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        
		// The indicator spans 50 dp to 10 dp from the right edge. For a 1080-pixel-wide screen
		// where those convert to 150 and 30 pixels, it spans 930 to 1050. The relative variant
		// exists only from API 18.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mElv.setIndicatorBounds(screenWidth-Utils.convertDpToPixel(50, mActivity), 
									screenWidth-Utils.convertDpToPixel(10, mActivity));
		} else {
			mElv.setIndicatorBoundsRelative(screenWidth-Utils.convertDpToPixel(50, mActivity), 
					screenWidth-Utils.convertDpToPixel(10, mActivity));
		}		
		
		/**Устанавливаем контекстное меню на вкладку**/
		registerForContextMenu(mElv);
		
		//Восстанвливаем сохраненную информацию списка
		if (savedInstanceState != null){
			// A load started above has cleared the cursor, so saved list state would describe old
			// rows; only checked ids are kept, and onLoadFinished reapplies them with
			// checkSelectedList. The same path is taken when no list state was saved.
			if (isRecheckData || (savedInstanceState.getParcelable(SS_LIST) == null) ) {
				mAdapter.addSelectedListId(savedInstanceState.getIntegerArrayList(SS_CHECKED_LIST));
			}else{
				mElv.onRestoreInstanceState(savedInstanceState.getParcelable(SS_LIST));				
				mElv.setSelectionFromTop(savedInstanceState.getInt(SS_LIST_POSITION), 
										 savedInstanceState.getInt(SS_ITEM_POSITION));	
			}
		}
		
		// Performs an expansion that onLoadFinished could not do because the list view was null at
		// that time.
		try{
			/**Разворачиваем все группы**/
			if (mExecExpandAll && mAdapter.getCursor() != null) {
	        	for (int i=0; i<mAdapter.getGroupCount(); i++)
	        		mElv.expandGroup(i);	        	
	        	
	        	mExecExpandAll = false;
	        }
		} catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity); 
		// Fails fast with a ClassCastException whose message names the activity.
		try{
          	 mListener = (OnCallRecordsFragmentListener) activity;
       	 	}
       	 	catch(ClassCastException ex){
   			throw new ClassCastException(activity.toString() + " должен реализовать OnCallRecordsFragmentListener");
       	 	}
		
		Bundle arguments = getArguments();
    	mTypeFragment = arguments.getInt(ARG_TYPE_LIST);		
		mActivity = (MainActivity)getActivity();
		// The tab type must be read before logTag, the pager registration and any loader id use
		// it.
		logTag = CallRecordsFragment.class.getName()+" "+mTypeFragment;
		mActionModeCallback = this;				
		
		// Registers this instance in the pager adapter slot for its tab type, so the activity can
		// reach it.
		mActivity.getCRPagAdapter().setFragment(mTypeFragment,this, true);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;		
	}
	
	@Override
	public void onDestroyView() {
		// Dropping the views makes onSaveInstanceState skip list state and makes onLoadFinished
		// defer expansion through mExecExpandAll.
		mElv = null;
		mContentView = null;
		super.onDestroyView();
		
	}
		
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// With no view, nothing is saved, and onActivityCreated then finds no SS_LIST and restores
		// nothing.
		if (mElv != null) {
			outState.putParcelable(SS_LIST, mElv.onSaveInstanceState());
			outState.putInt(SS_LIST_POSITION, mElv.getFirstVisiblePosition());
			outState.putIntegerArrayList(SS_CHECKED_LIST, mAdapter.getSelectedListId());
			
			// Pixel offset of the first visible row, or 0 when the list has no children; it is
			// paired with the first visible position in setSelectionFromTop.
			View item = mElv.getChildAt(0);
			outState.putInt(SS_ITEM_POSITION,(item == null) ? 0 : item.getTop());
		}
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Switch-mode returns false so other handlers can process it; check-all is consumed here
		// without action.
		if (item.getItemId() == R.id.menu_SwitchMode){				
			return false;
		}			
		if (item.getItemId() == R.id.menu_CheckAll){			
			return true;
		}			

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		     
		MenuInflater inflater = mActivity.getMenuInflater();

		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
	    IViewHolder vh = (IViewHolder) info.targetView.getTag();
		//только для дочерних элементов
		if (vh.getTypeView() != IViewHolder.TypeView.GROUP ){
			    
			inflater.inflate(R.menu.cr_cntx_menu, menu);		
		    String headerTitle = getString(R.string.cr_cm_Actions);
					
			Cursor cur = null;
	    	
	    	try{
				//Получаем данные из БД
				cur = mActivity.getDataHelper().CallRecords().getOfId((int)info.id);
							
				if (cur.moveToFirst()){
					final CallRecordItem crItem = new CallRecordItem(cur);
					
					// When the stored name matches the Unknown text, ignoring case, the header
					// shows the phone number instead. The date and time are appended after a
					// comma.
					if (crItem.getNameSubscr().toUpperCase().equals(getString(R.string.cr_txt_Unknown).toUpperCase()))
						headerTitle = crItem.getPhoneSubscr();
					else headerTitle = crItem.getNameSubscr();
					
					headerTitle = headerTitle +", "+ DateUtils.formatDateTime(mActivity,
							crItem.getDate().getTime(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					
					MenuItem mi = menu.findItem(R.id.crcmAddFavorite);
					
					// The title set here is read back in onContextItemSelected to choose between
					// adding and removing, so these titles and that comparison must stay in step.
					if (crItem.getFavorite()){
						mi.setTitle(getString(R.string.cr_cm_DelFavorite));
						mi.setIcon(R.drawable.ic_menu_favorite_gray_1);
					}
					else {	
						mi.setTitle(getString(R.string.cr_cm_AddFavorite));
						mi.setIcon(R.drawable.ic_menu_favorit_color);
					}
					
					Boolean isExists = Utils.existContact(mActivity, crItem.getPhoneSubscr());
					
					/**Устанавливаем текст пункта - "добавить в контакты" **/
					mi = menu.findItem(R.id.crcmAddInContacts);					
					if (isExists){
						mi.setTitle(getString(R.string.cr_cm_OpenContact));
					}
					else {
						mi.setTitle(getString(R.string.cr_cm_AddInContacts));
					}
				}				  	
	    	} finally{
	        	// The cursor is closed even if building the header throws. If no row was found,
	        	// the header keeps the generic Actions title.
	        	if (cur!=null) 
	        		cur.close();
	        }	    
		    menu.setHeaderTitle(headerTitle);			    
		    super.onCreateContextMenu(menu, v, menuInfo);
		}		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();		
		
		// Every tab fragment receives context item callbacks. Only the active tab acts; the others
		// return false so the event reaches the right one.
		if (mActivity.getActiveTypeFragment() == getTypeFragment()){
			if (item.getItemId() == R.id.crcmEdit){
				mActivity.editCallRecord((int)info.id);		
				return true;
			}
			if (item.getItemId() == R.id.crcmAddFavorite){
				Boolean isAddFavorite = false;
				String msg = "";
				// If the title matches neither text, the records are marked not favorite and the
				// toast text is empty.
				if (item.getTitle().equals(getString(R.string.cr_cm_AddFavorite))){
					isAddFavorite = true;
					msg = getString(R.string.cr_msg_AddRecFavorite);
				}
				else if (item.getTitle().equals(getString(R.string.cr_cm_DelFavorite))){
					isAddFavorite = false;
					msg = getString(R.string.cr_msg_DelRecFavorite);
				}
				
				ArrayList<Integer> ids = new ArrayList<Integer>();
				ids.add((int)info.id);
				// setFavorite also finishes any action mode and notifies the activity; the
				// returned row count fills the toast message.
				int count = setFavorite(ids, isAddFavorite);
				msg = String.format(msg, count);
				Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
				mActivity.showInterstitialAd();
				return true;
				
			}
			if (item.getItemId() == R.id.crcmCall){
				CRDialogFragment.showDialogCallSubscriber(mActivity, (int)info.id);	
				return true;
			}
			if (item.getItemId() == R.id.crcmFilterNumber){
				//устанавливаем фильтр
				MenuItem menuSearch = mActivity.getMenu().findItem(R.id.menu_Search);
				menuSearch.expandActionView();
				
				//получаем номер записи по id
				String phoneNumber = CRCHelper.getPhoneSubscr(
						mActivity.getDataHelper().CallRecords().getOfId((int) info.id), true, true);
				SearchView searchView = (SearchView) menuSearch.getActionView();
				searchView.setQuery(phoneNumber, true);
				searchView.clearFocus();
				return true;
			} 
			if (item.getItemId() == R.id.crcmAddInContacts){
				//получаем номер записи по id
				final String phoneNumber = CRCHelper.getPhoneSubscr(
						mActivity.getDataHelper().CallRecords().getOfId((int) info.id), true, true);
				addOrOpenContact(phoneNumber);
				return true;
			}
			if (item.getItemId() == R.id.crcmShare){
				ArrayList<String> sendFileList = new ArrayList<String>();
				
				//получаем путь к файлу записи по id
				String pathToFile = CRCHelper.getPathFile(
						mActivity.getDataHelper().CallRecords().getOfId((int) info.id), true, true);
				sendFileList.add(pathToFile);
				
				// The record's file path is wrapped in an audio sharing intent and offered through
				// a chooser.
				startActivity(Intent.createChooser(
						Utils.createAudioSharingIntent(sendFileList), 
						getString(R.string.cr_cm_Send))
						);			
				return true;
			}
			if (item.getItemId() == R.id.crcmCheckAll){
				// Checking every row and then updating the head starts the action mode, because
				// the selection count becomes positive.
				mAdapter.selectAll(true);
				updateHeadActionBar();
				return true;
			}
			if (item.getItemId() == R.id.crcmDelete){
				ArrayList<Integer> ids = new ArrayList<Integer>();
				ids.add((int)info.id);
				// Deletion goes through a confirmation dialog with a one-element id list.
				CRDialogFragment.showDialogDelete(mActivity, ids);
				return true;
			}
		}
		else {
			return false;
		}
		
		return super.onContextItemSelected(item);
	 }
	
	/**
	 * Both walk every group of the adapter and need a live list view.
	 */
	public void collapseAll(){
		for (int i=0; i<mAdapter.getGroupCount(); i++)
			mElv.collapseGroup(i);
	}

	public void expandAll(){
		for (int i=0; i<mAdapter.getGroupCount(); i++)
			mElv.expandGroup(i);
	}

	/**
	 * Выполняет запуск загрузчика по типу
	 * @param isVisibleContent true - скрыть содержимое и показать индикатор загрузки
	 */
	public void startLoaderFragment(Boolean isVisibleContent){
    	
    	// Each tab gets its own id in the activity's shared LoaderManager: the hash of the class
    	// name plus the tab type. If the hash is H, the incoming tab uses H+1.
    	int idLoader = this.getClass().getName().hashCode()+mTypeFragment;
    	Loader<Object> l = null;
    	
    	// True hides the content and drops the cursor so a progress state is shown; false keeps
    	// the current rows visible while loading.
    	if (isVisibleContent){
    		setContentShown(false);
    		mAdapter.changeCursor(null);
    	}
    	else setContentShown(true);
    	
    	// An existing loader is restarted so that onCreateLoader builds fresh SQL with the current
    	// filter; initLoader alone would reuse the old query.
    	l = mActivity.getSupportLoaderManager().getLoader(idLoader);
		
    	if (l != null)
			mActivity.getSupportLoaderManager().restartLoader(idLoader, null, this);
		else 
			mActivity.getSupportLoaderManager().initLoader(idLoader, null, this);
	}
	
	/**LoaderCallbacks**/
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		StringBuilder sbWhere = new StringBuilder();
		switch(mTypeFragment){
			case TypeFragment.CR_All: 
				sbWhere.append(""); 
				break;
			case TypeFragment.CR_Inc: 
				sbWhere.append("CallType").append(" = ").append(Const.TypeCall.INC); 
				break;
			case TypeFragment.CR_Out: 
				sbWhere.append("CallType").append(" = ").append(Const.TypeCall.OUT); 
				break;
			case TypeFragment.CR_Fav: 
				sbWhere.append("Favorite").append(" = ").append(1); 
				break; 
		}
		
		// The search condition is joined to the tab condition with "and" and wrapped in
		// parentheses. This keeps its "or" terms from escaping the tab restriction.
		if (!mCurFilter.equals("")){
			
			if (!sbWhere.toString().equals("")) 
				sbWhere.append(" and "); 
			
			// Lowercasing and doubling single quotes keep the text inside the quoted like literal.
			// For example, O'Neil becomes o''neil and yields like '%o''neil%'.
			final String searchExpression = mCurFilter.toLowerCase().replace("'", "''");
			
			sbWhere.append("(")
				   .append("PhoneSubscr").append(" like '%").append(searchExpression).append("%' or ")
				   .append("NameSubscr_SRC").append(" like '%").append(searchExpression).append("%' or ")
				   .append("CALL_RECORDS").append(".").append("Comment_SRC").append(" like '%").append(searchExpression).append("%')");
		}
				
		String whereStr = sbWhere.toString();
		
		// Grouping by the raw date-time column is replaced by the day string alias value_1, so
		// records from one day share a group.
		String colGroup = mActivity.getDataHelper().CallRecSettings().getGroupCol();
		
		if (colGroup.equals("DateTimeRec"))
			colGroup = "value_1";  
		
		String sort = String.format("%s %s", 
							mActivity.getDataHelper().CallRecSettings().getSortCol(),
							mActivity.getDataHelper().CallRecSettings().getSortType()
							);
		
		// The strftime patterns are passed as arguments because a literal %Y in the format string
		// would be read as a format specifier. For the incoming tab with no filter, the result is
		// Select *, strftime('%Y-%m-%d', DateTimeRec) as value_1 from CALL_RECORDS where CallType
		// = <INC value> group by value_1 order by <sort column> <sort type>.
		String sql = String.format("Select *, strftime('%s-%s-%s', %s) as %s from %s %s group by %s order by %s", 
				"%Y",
				"%m",
				"%d",
				"DateTimeRec",
				"value_1",
				"CALL_RECORDS",
				whereStr.equals("") ? "" : "where "+whereStr,
				colGroup, 
				sort);
		
		// The adapter receives the same where clause, sort and grouping; calcAllRecordsCount later
		// reuses this where clause for the total.
		mAdapter.setWhereFilter(whereStr);
		mAdapter.setColSort(sort);
		mAdapter.setColGroup(colGroup);		
		
		return new CallRecordsLoader(mActivity, mActivity.getDataHelper(), sql, null );
    }
	
	 @Override
     public void onLoadFinished(Loader<Cursor> loader, Cursor data){
	 	mAdapter.changeCursor(data);
	 	
	 	// Set before the check, so it stays true only if the list view was missing and expansion
	 	// is still owed.
	 	mExecExpandAll = true;
	 	
	 	/**Разворачиваем все группы**/
		 if (mElv != null){
        	for (int i=0; i<mAdapter.getGroupCount(); i++){
        		mElv.expandGroup(i);
        	}
        	
        	mExecExpandAll = false;
        }
		
		// Checked ids restored from saved state are matched against the new cursor.
		if (mAdapter.getCountSelected() > 0){
			mAdapter.checkSelectedList();
		}
	  	
     	/*Если фрагмент активен, то отображение стандартное
         *иначе отображение без анимации*/
		if (isAdded()){
	     	if (this.isResumed()) setContentShown(true);
	     	else setContentShownNoAnimation(true);
		}
     	
     	// Only the active tab updates the action bar, so a background tab finishing its load does
     	// not overwrite the title.
     	if (mActivity.getActiveTypeFragment() == getTypeFragment())
     		updateHeadActionBar();
     	
     	if (mListener!=null){
        	mListener.onLoadDataFinished(getTypeFragment());
        }
   }
	 
	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
	}
	
	/**------------------OnChildClickListener---------------------**/
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		//Запоминаем id выбранного элемента
		mActivity.setIdSelectedElementCR((int)id);
		
		if (mListener != null)
			return mListener.onChildClick(parent, v, groupPosition, childPosition, id);	
		
		return false;
	}
	
	/**-----------------OnCallRecordsAdapterListener----------------**/
	
	@Override
	public void OnCheck(View v) {
		
		// Checking a row starts, refreshes or ends the action mode before the activity is told.
		updateHeadActionBar();
		
		if (mListener!=null){
			mListener.onCheck(v);
		}				
	}
	
	public ExpandableListView getExpandableListView(){
		return mElv;
	}
	
	public CallRecordsAdapter getCallRecordsAdapter(){
		return mAdapter;
	}
	
	/**
	 * Перезапускает загрузку данных, если фрагмент виден,
	 * иначе сбрасывает курсор адаптера
	 */
	public void updateGroupData(Boolean isVisibleContent){
		// A hidden tab does not reload; dropping its cursor makes onActivityCreated start a fresh
		// load when its view is next created.
		if (this.isVisible() & this.isAdded()){
			startLoaderFragment(isVisibleContent);
		} else {
			if (mAdapter != null) {
				mAdapter.changeCursor(null);
			}
		}
	}
		
	/**
	 * Используется для переопределения стандартной
	 * булево переменной проверки видимости элемента
	 */
	public void setContentShownIsAdded(boolean shown){
        // Make sure that we are currently visible
        if (this.isVisible() & this.isAdded()) {
        	super.setContentShown(shown);
        }
    }

	/**-----------------------CallBack ActionMode------------------------**/
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The action mode reuses the context menu resource, so both handlers serve the same item
		// ids.
		mode.getMenuInflater().inflate(R.menu.cr_cntx_menu, menu);
		return true;
	}
	
	/**
	 * Reads the checked records and folds their favorite flags. It returns NO_DATA when nothing is
	 * checked and stops early once the flags disagree.
	 */
	private int calcFlagSelectedFavorite(){
		
		ArrayList<Integer> ids = mAdapter.getSelectedListId();
		
		int result = FLAG_FAVORITE_NO_DATA;
		
		Cursor cur = null;
    	
    	try{
			cur = mActivity.getDataHelper().CallRecords().getOfIds(ids);
			
			while (cur.moveToNext()){
				Boolean isFavorite = (CRCHelper.getFavorite(cur) == 1);
				
				result = getFlagSelectedFavorite(result, isFavorite);				
				
				if (result == FLAG_FAVORITE_DIFFERENT) break;
			}		    
    	} finally{
        	if (cur!=null) 
        		cur.close();
        }
    	
    	return result;	
	}
	
	/**
	 * Transition table for one more record. For example, flags 1 then 0 go NO_DATA to All_FAV to
	 * DIFFERENT, and DIFFERENT never changes back.
	 */
	private int getFlagSelectedFavorite(int  fSelectedFavorite, Boolean isFavorite){
		
		int result = FLAG_FAVORITE_NO_DATA;
		
		switch(fSelectedFavorite){
			case FLAG_FAVORITE_All_FAV:
				result = isFavorite ? FLAG_FAVORITE_All_FAV : FLAG_FAVORITE_DIFFERENT;
				break;
			case FLAG_FAVORITE_All_NO_FAV:	
				result = isFavorite ? FLAG_FAVORITE_DIFFERENT : FLAG_FAVORITE_All_NO_FAV;
				break;
			case FLAG_FAVORITE_DIFFERENT:
				result = FLAG_FAVORITE_DIFFERENT;
				break;
			case FLAG_FAVORITE_NO_DATA:
				result = isFavorite ? FLAG_FAVORITE_All_FAV : FLAG_FAVORITE_All_NO_FAV;
				break;		
		}
		
		return result;
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		
		// A mixed selection offers Add, so applying it marks every checked record as favorite.
		// NO_DATA leaves the item as it was.
		int fFavoriteSelected = calcFlagSelectedFavorite();
		
		MenuItem mi = menu.findItem(R.id.crcmAddFavorite);
		
		switch (fFavoriteSelected){
			case FLAG_FAVORITE_All_FAV:
				mi.setTitle(getString(R.string.cr_cm_DelFavorite));
				mi.setIcon(R.drawable.ic_menu_favorite_gray_1);
				break;
			case FLAG_FAVORITE_All_NO_FAV:
			case FLAG_FAVORITE_DIFFERENT:
				mi.setTitle(getString(R.string.cr_cm_AddFavorite));
				mi.setIcon(R.drawable.ic_menu_favorit_color);
				break;
		}			
		
		MenuItem miContacts = menu.findItem(R.id.crcmAddInContacts);
		MenuItem miEdit = menu.findItem(R.id.crcmEdit);
		MenuItem miCall = menu.findItem(R.id.crcmCall);
		MenuItem miFilter = menu.findItem(R.id.crcmFilterNumber);
		// Edit, call, filter and contact act on the first checked id only, so they are hidden for
		// more than one selection and shown again for exactly one.
		if (mAdapter.getCountSelected() > 1) {
			miContacts.setVisible(false);
			miEdit.setVisible(false);
			miCall.setVisible(false);
			miFilter.setVisible(false);
		}
		
		if (mAdapter.getCountSelected() == 1) {
			miContacts.setVisible(true);
			miEdit.setVisible(true);
			miCall.setVisible(true);
			miFilter.setVisible(true);
			
			//получаем номер записи по id
			String phoneStr = CRCHelper.getPhoneSubscr(
					mActivity.getDataHelper().CallRecords().getOfId(mAdapter.getIdFirstSelected()), true, true);
			
			Boolean isExists = Utils.existContact(mActivity, phoneStr);
			/**Устанавливаем текст пункта - "добавить в контакты" **/
			if (isExists){
				miContacts.setTitle(getString(R.string.cr_cm_OpenContact));
			}
			else {
				miContacts.setTitle(getString(R.string.cr_cm_AddInContacts));
			}
		}
		
		// The mode title reads checked/total, such as 3/42, where the total counts rows matching
		// the current where filter.
		int alCount = calcAllRecordsCount();
		
		mode.setTitle(String.format("%s/%s", 
				Integer.valueOf(mAdapter.getCountSelected()),
				Integer.valueOf(alCount)));
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
    	String newFilter = query;
    	// Whitespace-only text counts as no filter.
    	if (TextUtils.isEmpty(newFilter.trim())){
    		newFilter = "";
     	}
     	
     	if (!mCurFilter.equals(newFilter)) {		    	            	        
             mCurFilter = newFilter;
	     	 // During a data scan the new filter is only stored, and the next load picks it up.
	     	 if (!mActivity.isDataScanning())
	     		 startLoaderFragment(false);
        }

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Same logic as submit, so typing filters as each character changes.
		String newFilter = newText;
    	if (TextUtils.isEmpty(newFilter.trim())){
    		newFilter = "";
     	}
     	
     	if (!mCurFilter.equals(newFilter)) {		    	            	        
             mCurFilter = newFilter;
	     	 if (!mActivity.isDataScanning())
	     		 startLoaderFragment(false);
         }

		return true;
	}
	
	private int calcAllRecordsCount(){
		int result = 0;
		// Runs a separate count over the adapter's where filter and returns 0 while the adapter
		// has no cursor. It counts records, not day groups.
		if (getCallRecordsAdapter() != null && getCallRecordsAdapter().getCursor() != null){
		 	Cursor cur = null;
			try{
			 	cur = mActivity.getDataHelper().CallRecords().getData(mAdapter.getWhereFilter(), null);
			 	result = cur.getCount();
		 	} finally {
		 		if (cur != null)
		 			cur.close();
		 	}
		}
		return result;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.crcmEdit){
			// Single-record actions use the first checked id; onPrepareActionMode shows them only
			// when exactly one row is checked.
			mActivity.editCallRecord(mAdapter.getIdFirstSelected());		
			return true;
		}
		if (item.getItemId() == R.id.crcmAddFavorite){
			Boolean isAddFavorite = false;
			String msg = "";
			if (item.getTitle().equals(getString(R.string.cr_cm_AddFavorite))){
				isAddFavorite = true;
				msg = getString(R.string.cr_msg_AddRecFavorite);
			}
			else if (item.getTitle().equals(getString(R.string.cr_cm_DelFavorite))){
				isAddFavorite = false;
				msg = getString(R.string.cr_msg_DelRecFavorite);
			}
			// The favorite change applies to every checked id, and setFavorite finishes the mode
			// afterwards.
			int count = setFavorite(mAdapter.getSelectedListId(), isAddFavorite);
			msg = String.format(msg, count);
			Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
			mActivity.showInterstitialAd();
			return true; 			
		}
		if (item.getItemId() == R.id.crcmCall){			
			CRDialogFragment.showDialogCallSubscriber(mActivity, mAdapter.getIdFirstSelected());	
			return true;
		}
		if (item.getItemId() == R.id.crcmFilterNumber){
			//устанавливаем фильтр
			MenuItem menuSearch = mActivity.getMenu().findItem(R.id.menu_Search);
			menuSearch.expandActionView();
			
			//получаем номер записи по id
			String phoneNumber = CRCHelper.getPhoneSubscr(
					mActivity.getDataHelper().CallRecords().getOfId(mAdapter.getIdFirstSelected()), true, true);
			SearchView searchView = (SearchView) menuSearch.getActionView();
			searchView.setQuery(phoneNumber, true);
			searchView.clearFocus();
			return true;
		} 
		if (item.getItemId() == R.id.crcmAddInContacts){
			//получаем номер записи по id
			final String phoneNumber = CRCHelper.getPhoneSubscr(
					mActivity.getDataHelper().CallRecords().getOfId(mAdapter.getIdFirstSelected()), true, true);
			
			addOrOpenContact(phoneNumber);
			
			return true;
		}
		if (item.getItemId() == R.id.crcmCheckAll){	
			mAdapter.selectAll(true);
			updateHeadActionBar();
			return true;
		}
		if (item.getItemId() == R.id.crcmDelete){			
			CRDialogFragment.showDialogDelete(mActivity, mAdapter.getSelectedListId());
			return true;
		}
		if (item.getItemId() == R.id.crcmShare){
			ArrayList<String> pathList = new ArrayList<String>();
			Cursor cur = null;
			
			try{
				//получаем записи по выбранным id
				ArrayList<Integer> ids = mAdapter.getSelectedListId();
				// One cursor over all checked ids collects every file path for a single share
				// intent.
				cur = mActivity.getDataHelper().CallRecords().getOfIds(ids);
				
				while(cur.moveToNext()){
					pathList.add(CRCHelper.getPathFile(cur));
				}
				
			}finally{
				if (cur != null)
					cur.close();
			}
			
			startActivity(Intent.createChooser(
					Utils.createAudioSharingIntent(pathList), 
					getString(R.string.cr_cm_Send))
					);	
			return true;
		}					
		
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the field lets the next check start a new mode; clearing the selection keeps
		// the adapter consistent with a closed mode.
		mActionMode = null;		
		mAdapter.clearSelectedList(true);		
	}

	@Override
	public int getTypeFragment() {
		return mTypeFragment;
	}

	/**--------------------OnScrollListener---------------------**/
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		 // The adapter is marked busy only during a fling. When scrolling stops, it is refreshed
		 // through notifyDataSetChanged(false).
		 switch (scrollState) {
         case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
             mAdapter.setBusy(false);
             break;
         case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
             mAdapter.setBusy(false);
             mAdapter.notifyDataSetChanged(false);
             break;
         case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
             mAdapter.setBusy(true);
             break;
		 }
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**-------------ICVRFragment--------------------**/
	
	@Override
	public void updateHeadActionBar() {
		// Any checked row puts the bar into action mode. Otherwise the mode is ended and the title
		// shows the tab's record count.
		int countSel = mAdapter.getCountSelected();
		
		if (countSel>0){
			startOrUpdateActionMode();
		}
		else {
			
			finishActionMode();	    	
			
			String headTitle = "";
			int count = calcAllRecordsCount();
			
			switch (mTypeFragment){
				case CallRecordsFragment.TypeFragment.CR_All:
					headTitle = String.format(mActivity.getString(R.string.cr_msg_title_CallRecAll), Integer.valueOf(count));
					break;
					
				case CallRecordsFragment.TypeFragment.CR_Inc:
					headTitle = String.format(mActivity.getString(R.string.cr_msg_title_CallRecInc), Integer.valueOf(count));
					break;
					
				case CallRecordsFragment.TypeFragment.CR_Out:
					headTitle = String.format(mActivity.getString(R.string.cr_msg_title_CallRecOut), Integer.valueOf(count));
					break;
					
				case CallRecordsFragment.TypeFragment.CR_Fav:
					headTitle = String.format(mActivity.getString(R.string.cr_msg_title_CallRecFav), Integer.valueOf(count));
					break;
			}
			
			mActivity.getActionBar().setTitle(headTitle);
			mActivity.getActionBar().setSubtitle(null);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void startOrUpdateActionMode(){
		// Starts the mode once; later calls invalidate it, which runs onPrepareActionMode again to
		// refresh titles and visible items.
		if (mActionMode==null) {
			mActionMode = mActivity.startActionMode(mActionModeCallback);

		} else {
			mActionMode.invalidate();
		}
	}
	
	@Override
	public void finishActionMode(){
		// Finishing runs onDestroyActionMode, which also clears the checked list.
		if (mActionMode!=null){
			mActionMode.finish();
		}
	}
	
	private int setFavorite(ArrayList<Integer> ids, Boolean isAddFavorite){
		// Only the favorite argument varies, as 1 or 0, and every other argument is passed as null
		// or -1. The update targets the given ids through an _id IN section and returns the
		// affected row count.
		ContentValues event = CRCHelper.createContentValues(null, null,
				-1, null, null, -1, -1, null, isAddFavorite ? 1 : 0, -1, -1, null);
		int count = mActivity.getDataHelper().getDB().update("CALL_RECORDS", event, Utils.genSectionIn("_id", ids), null);
		this.finishActionMode();
		// The activity is told that favorites changed so other tabs can refresh.
		mActivity.notifyCRFavFragmentDataChangedOtherChildChanged(false, true, true);
		return count;
	}
	
    private void addOrOpenContact(final String phoneNumber){
    	
    	Intent intent = new Intent();
    	
    	// A positive id opens the existing contact by its content URI; otherwise an insert form
    	// opens with the number prefilled.
    	final int contactId = Utils.findContactId(mActivity, phoneNumber);
    	
    	if (contactId > 0){
    		intent.setAction(Intent.ACTION_VIEW);
    		Uri contactUri = Uri.withAppendedPath(
    				ContactsContract.Contacts.CONTENT_URI, 
    				String.valueOf(contactId));
    		intent.setData(contactUri);
    	}
    	else {
    		intent.setAction(Intent.ACTION_INSERT);
    		intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
    		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
    	}
    	
    	startActivity(intent);
    }
}
