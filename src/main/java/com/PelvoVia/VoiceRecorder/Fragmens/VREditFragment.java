/*
 * Shows one stored voice recording in an editable form and writes the user's label, comment and
 * favorite changes back to the database. The host calls setUp to supply the data helper, then
 * changeData with a record id; if the view does not exist yet, the id is held until
 * onActivityCreated. changeData loads the row into mVRItem and fillViewData copies it into the
 * views. The Ok menu item runs saveData, which compares the views against mVRItem, renames the
 * audio file when the label changed, updates the row and broadcasts refresh intents. The host
 * activity hears about cancel and save through OnVREditFragmentListener.
 */
package com.PelvoVia.VoiceRecorder.Fragmens;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Fragments.ProgressFragment;
import com.PelvoVia.General.Utils.FileUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VoiceRecordItem;

import java.io.File;

/**
 * Relies on the ProgressFragment base for the loading and empty states; the inflated form is only
 * installed as content in onActivityCreated.
 */
public class VREditFragment extends ProgressFragment {

	/**
	 * Mode constants stored under ARG_MODE; the value is read into mMode in onAttach.
	 */
	public static int MODE_REVIEW=1;
	public static int MODE_EDIT=2;
	
	/**
	 * Bundle keys for the fragment arguments; newInstance writes only ARG_FAVORITE and ARG_MODE.
	 */
	private static final String ARG_LOCK_EDIT  = "ARG_LOCK_EDIT";
	private static final String ARG_FAVORITE  = "ARG_FAVORITE";
	private static final String ARG_ID_RECORD  = "ARG_ID_RECORD";
	private static final String ARG_MODE  = "ARG_MODE";

	private FragmentActivity mActivity;
	private OnVREditFragmentListener mListener;
	private DataHelper mDataHelper;
	
	/**
	 * Stays -1 when the fragment has no arguments.
	 */
	private int mMode = -1;
	
	/**
	 * Flags set before the view exists, so that onActivityCreated can replay the pending load and
	 * the action bar update.
	 */
	private boolean mChangeDataOnActivityCreated;
	private boolean mUpdHeadActBarOnActivityCreated =  false;
	/**
	 * Record id waiting for replay; if changeData is called several times before the view exists,
	 * the last id wins.
	 */
	private int mIdRecordChange;
	
	private EditText etLabel;
	private TextView etDuration;
	private EditText etComment;

	private TextView etFileName;
	private TextView etFileType;
	private TextView etPath;
	private TextView etFileSize;
	private ImageView ivFavorite;
	private LinearLayout llFavorite;
	
	/**
	 * Favorite state being edited, separate from mVRItem until saveData copies it in; isChange
	 * compares the two.
	 */
	private boolean mFavorite;
	
	private View mContentView;
	
	/**
	 * Record being shown; the code treats getId() <= 0 as no record, which drives the empty view,
	 * the action bar text and the Ok item's visibility.
	 */
	private VoiceRecordItem mVRItem = new VoiceRecordItem();
	
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mode Display mode
     * @param enableFav Initial favorite state (0 - off, 1 - on)
     * @return A new instance of fragment VREditFragment.
     */
    public static VREditFragment newInstance(int mode, int enableFav) {
    	// enableFav is read in onActivityCreated, where 0 clears and 1 sets the favorite flag and
    	// any other value leaves it as it was.
    	VREditFragment fragment = new VREditFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FAVORITE, enableFav);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Takes the title from the label field rather than from mVRItem, so unsaved edits show up; the
     * subtitle is the record date with abbreviated date and time.
     */
    public void updateHeadActionBar() {
        String head = null, subhead = null;
        if (mVRItem.getId()>0) {
        	head = etLabel.getText().toString();
			subhead = DateUtils.formatDateTime(mActivity, mVRItem.getDate().getTime(),  DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_ABBREV_ALL); 
	        } else {
	        	head = getActivity().getString(R.string.vr_msg_NoItemForDisplay);
			subhead = null;
        }

        mActivity.getActionBar().setTitle(head);
        mActivity.getActionBar().setSubtitle(subhead);

    }

    public VREditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the form and keeps it in mContentView, but returns the base class view; the form
     * replaces the base content in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		mContentView = inflater.inflate(R.layout.fragment_vr_edit, container, false);

		TextView vre_tvComment = (TextView)mContentView.findViewById(R.id.vre_tvComment);
		CVRApplication.setTypeFaceDefBold(vre_tvComment);
		TextView vre_tvGeneral = (TextView)mContentView.findViewById(R.id.vre_tvGeneral);
		CVRApplication.setTypeFaceDefBold(vre_tvGeneral);
		TextView vre_tvLabel = (TextView)mContentView.findViewById(R.id.vre_tvLabel);
		CVRApplication.setTypeFaceRegular(vre_tvLabel);
		TextView vre_tvDuration = (TextView)mContentView.findViewById(R.id.vre_tvDuration);
		CVRApplication.setTypeFaceRegular(vre_tvDuration);
		TextView vre_tvFavorite = (TextView)mContentView.findViewById(R.id.vre_tvFavorite);
		CVRApplication.setTypeFaceRegular(vre_tvFavorite);
		TextView vre_tvAddit = (TextView)mContentView.findViewById(R.id.vre_tvAddit);
		CVRApplication.setTypeFaceDefBold(vre_tvAddit);
		TextView vre_tvFileName = (TextView)mContentView.findViewById(R.id.vre_tvFileName);
		CVRApplication.setTypeFaceRegular(vre_tvFileName);
		TextView vre_tvFileType = (TextView)mContentView.findViewById(R.id.vre_tvFileType);
		CVRApplication.setTypeFaceRegular(vre_tvFileType);
		TextView vre_tvPath = (TextView)mContentView.findViewById(R.id.vre_tvPath);
		CVRApplication.setTypeFaceRegular(vre_tvPath);
		TextView vre_tvFileSize = (TextView)mContentView.findViewById(R.id.vre_tvFileSize);
		CVRApplication.setTypeFaceRegular(vre_tvFileSize);

		etLabel = (EditText)mContentView.findViewById(R.id.vre_etLabel);
		CVRApplication.setTypeFaceRegular(etLabel);
		etDuration = (TextView)mContentView.findViewById(R.id.vre_etDuration);
		CVRApplication.setTypeFaceRegular(etDuration);
		etComment = (EditText)mContentView.findViewById(R.id.vre_etComment);
		CVRApplication.setTypeFaceRegular(etComment);

		etFileName = (TextView)mContentView.findViewById(R.id.vre_etFileName);
		CVRApplication.setTypeFaceRegular(etFileName);
		etFileType = (TextView)mContentView.findViewById(R.id.vre_etFileType);
		CVRApplication.setTypeFaceRegular(etFileType);
		etPath = (TextView)mContentView.findViewById(R.id.vre_etPath);
		CVRApplication.setTypeFaceRegular(etPath);
		etFileSize = (TextView)mContentView.findViewById(R.id.vre_etFileSize);
		CVRApplication.setTypeFaceRegular(etFileSize);

		ivFavorite = (ImageView)mContentView.findViewById(R.id.vre_ivFavorite);
		
		llFavorite = (LinearLayout)mContentView.findViewById(R.id.vre_llFavorite);
    	// Tapping the favorite row only flips the in-memory flag and its icon; nothing is stored
    	// until saveData.
    	llFavorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFavorite=!mFavorite;
				setImageFavorite(mFavorite);
				
			}
		});
		
		// The base class view is returned, not mContentView.
		return super.onCreateView(inflater, container, savedInstanceState);
    }


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Content must be set before setContentEmpty or fillViewData run, because both act on the
		// views installed here.
		setContentView(mContentView);
		TextView tvEmpty = (TextView)getView().findViewById(android.R.id.empty);
		setEmptyText(R.string.vr_msg_NoItemForDisplay);
		tvEmpty.setTextAppearance(mActivity, android.R.style.TextAppearance_Medium);
		CVRApplication.setTypeFace(tvEmpty);
		setContentShown(true);
        // Before any record is loaded, shows the empty message and clears the fields from the
        // blank item.
        if (mVRItem.getId() <= 0) {
        	setContentEmpty(true);
        	fillViewData();
        }
		
		// Runs the load that changeData deferred; the view now exists, so this call takes the
		// loading branch.
		if (mChangeDataOnActivityCreated) {
			mChangeDataOnActivityCreated = false;
			changeData(mIdRecordChange);
		}
		if (mUpdHeadActBarOnActivityCreated)
			updateHeadActionBar();
		
        // Runs after any deferred load, so the favorite value in the arguments overrides the one
        // just read from the record.
        if (getArguments() != null) {
        	 int favorite = getArguments().getInt(ARG_FAVORITE);
        	 switch(favorite){
        	 case 0:
        		 mFavorite=false;
        		 break;
        	 case 1:
        		 mFavorite=true;
        		 break;
        	 }
        	 setImageFavorite(mFavorite);
        }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            mListener = (OnVREditFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        
		mActivity = (FragmentActivity) getActivity();
		
		if (getArguments()!=null) {
			mMode =  getArguments().getInt(ARG_MODE);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Ok is shown only while a record is loaded; its visibility is set when the menu is built.
		inflater.inflate(R.menu.vr_edit_menu, menu);
		MenuItem menuOk = menu.findItem(R.id.vrem_Ok);
		if (menuOk!=null) 
			menuOk.setVisible((mVRItem.getId()>0));
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		int Id = item.getItemId();
		// Ok saves and Cancel reloads the views from mVRItem, undoing unsaved edits, before
		// telling the host.
		if (Id == R.id.vrem_Ok) {
			saveData();
			res = true;
		} else if (Id == R.id.vrem_Cancel) {
			// Restore the views from the stored record
			fillViewData();
			res = true;
			mListener.onCancel(item);
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach; onAttach sets it again on the next attach.
		mListener = null;
	}

	/**
	 * Must be called before changeData with a positive id and before saveData, since both use
	 * mDataHelper.
	 */
	public void setUp(DataHelper dataHelper, boolean UpdHeadActBarOnActivCreated) {
		mDataHelper = dataHelper;
		mUpdHeadActBarOnActivityCreated=UpdHeadActBarOnActivCreated;
	}
	
    /**
     * Defers when the fragment is not added or has no view. Otherwise it loads the row; for
     * example, changeData(7) with a matching row fills mVRItem from the cursor, while an id of 0
     * or less, or a row that is not found, swaps in a blank item and shows the empty view.
     */
    public void changeData(int ID_RECORD) {
    	if (!isAdded() || getView()==null)  // view not created yet, defer until onActivityCreated
    	{
    		mChangeDataOnActivityCreated = true;
    		mIdRecordChange  = ID_RECORD;
    	} else {
            // Show the empty view if the record was not found.
    		boolean isEmpty = true;
    		Cursor cursorItem = null;
    		try {
        		if (ID_RECORD > 0) {
            		cursorItem = mDataHelper.VoiceRecords().getOfId(ID_RECORD);
            		if (cursorItem.moveToFirst()) {
            			mVRItem = new VoiceRecordItem(cursorItem);
                		setContentEmpty(false);
            			isEmpty = false;
            		} 
        		} 
        		if (isEmpty) {
        			mVRItem = new VoiceRecordItem();
            		setContentEmpty(true);
        		} 
        		fillViewData();	

        	} finally {
        		// The cursor is closed on every path, including when VoiceRecordItem construction
        		// throws.
        		if (cursorItem != null) cursorItem.close();
        	}
    	}
    }
    
    /**
     * Each view is null-checked, so it is harmless to call before onCreateView. It also resets
     * mFavorite from the record, discarding any unsaved toggle.
     */
    private void fillViewData() {
		if (etLabel!= null)
			etLabel.setText(mVRItem.getLabel());
		if (etDuration!= null)
			etDuration.setText(mVRItem.getDuration());
		if (etComment!= null)
			etComment.setText(mVRItem.getComment());
		if (etFileName!= null)
			etFileName.setText(mVRItem.getFileName());
		if (etFileType!= null)
			etFileType.setText(mVRItem.getFileFormat());
		if (etPath!= null)
			etPath.setText(mVRItem.getPath());
		if (etFileSize!=null)
			etFileSize.setText(Utils.getFileSizeForView(mActivity,  mVRItem.getFileSize(), true));
		if (ivFavorite!=null) {
			mFavorite=mVRItem.getFavorite();
			setImageFavorite(mFavorite);
		}
	}
    /**
     * Narrows the item's id to int, the type changeData and updateRecord take.
     */
    public int  getIdRecord() {
    	return (int)mVRItem.getId();
    }
    
    /**
     * Compares only label, comment and favorite against mVRItem; duration and file details are
     * display-only. It dereferences etLabel and etComment without checks, so the view must have
     * been created.
     */
    public boolean isChange() {
    	String etStr  = null;
    	boolean change = false;
    	
		etStr = etLabel.getText().toString(); 
		change |= 	!etStr.equals(mVRItem.getLabel());
		etStr = etComment.getText().toString(); 
		change |= 	!etStr.equals(mVRItem.getComment());
    	change |= mFavorite!=mVRItem.getFavorite() ;
    	
    	
    	return change;
    }
    
    /**
     * Returns whether there were edits, not whether the update succeeded; the host's onSaveData
     * receives the same value.
     */
    public boolean saveData() {
		boolean res = false,
				isChange;
		
		isChange = isChange();
				
		if (isChange) {
			String strLabel = etLabel.getText().toString(),
				   strrenameFileName,
				   strNewPathFile;
			
			// A new label renames the audio file. The name comes from the label with the
			// characters removed by removeIllegalCVRChar, passed through
			// VoiceRecordItem.replaceLabel with the old file name, and placed in the old file's
			// directory.
			if (!strLabel.equals(mVRItem.getLabel())) {
				//Label was change
				File fileSrc;
				
				strrenameFileName = FileUtils.removeIllegalCVRChar(strLabel);
				strrenameFileName = VoiceRecordItem.replaceLabel(strrenameFileName, mVRItem.getFileName());
				strNewPathFile =  Utils.normalDir(Utils.getDirOfPath(mVRItem.getPath())) + strrenameFileName;
				fileSrc = new File(mVRItem.getPath());
				// Only a successful rename changes the stored file name and path; if it fails, the
				// old name and path are saved while the new label is still applied.
				if (fileSrc.renameTo(new File(strNewPathFile))) {
					mVRItem.setFileName(strrenameFileName);
					mVRItem.setPath(strNewPathFile);
				}
			}
			
			// Apply the edited values to the item
			VoiceRecordItem item = mVRItem;
			item.setLabel(strLabel);
			item.setComment(etComment.getText().toString());
			item.setFavorite(mFavorite);
			
			// Only name, path, label, favorite (as 1 or 0) and comment come from the item; the
			// other arguments are fixed values passed as shown.
			ContentValues values  = 
					VRCHelper.createContentValues(item.getFileName(),
										item.getPath(), 
										-1L, 
										item.getLabel(), 
										-1, 
										null, 
										item.getFavorite() ? 1 : 0, 
										item.getComment(), 
										0, 
										-1);
			// Update the record in the database
        	long id = mDataHelper.VoiceRecords().updateRecord(values, (int)item.getId());
        	// A positive result from updateRecord counts as success and triggers the toast and the
        	// broadcasts.
        	res = id > 0;
        	if (res) {
        		Toast.makeText(mActivity, getString(R.string.vr_msg_ChangeSave), Toast.LENGTH_SHORT).show();
            	
            	// Broadcasts implicit intents by action name so that the notification and all
            	// widgets refresh with the new label and favorite state.
            	Intent iUpdateNotif = new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_UPDATE_NOTIFICATION");
        		mActivity.sendBroadcast(iUpdateNotif);
        		
        		Intent update = new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_UPDATE_WIDGET");
        		update.putExtra("EXTRA_UPDATE_ALL", true);
        		mActivity.sendBroadcast(update);
        	}
        	
        	// Shows the possibly renamed file name and path, whether or not the database update
        	// succeeded.
        	if (etFileName!=null)
        		etFileName.setText(mVRItem.getFileName());
			if (etPath!=null)
				etPath.setText(mVRItem.getPath());
        	
        	
		}
		// The host is told on every save attempt, including when nothing changed.
		mListener.onSaveData(isChange);
		return isChange;
	}

    /**
     * Needs ivFavorite, so callers run only after onCreateView.
     */
    private void setImageFavorite(boolean favorite){
    	ivFavorite.setImageResource(favorite ? R.drawable.ic_menu_favorit_color : R.drawable.ic_menu_favorite_gray_1);
    }


	/**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnVREditFragmentListener {
    	/** Вызывается когда фрагмент хочет отменить свою работу и закрыться
    	 * @param menu выбранный пункт меню
    	 */
        public void onCancel(MenuItem menu);
        /** Вызывается после попытки сохранения данных в редакторе
         * @param Update --- были ли изменения для сохранения
         */
        public void onSaveData(boolean Update);
    }

}
