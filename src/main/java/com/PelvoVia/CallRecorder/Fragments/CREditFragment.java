/*
 * Shows one stored call recording's details and lets the user edit only its comment and favorite
 * flag, writing them back through mDataHelper's CallRecords. A record is picked through
 * changeData, which queries the row, rebuilds mCRItem and copies it into the views with
 * fillViewData. If the view is not ready yet, the id is kept and the load is replayed in
 * onActivityCreated. With lock-edit set, the row's edited flag is raised on start or on load and
 * cleared on stop, on switching records and on detach. The host activity must implement
 * OnCREditFragmentListener and call setUp before any record is loaded, saved or locked.
 */
package com.PelvoVia.CallRecorder.Fragments;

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

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.CallRecorder.DataModel.CallRecordItem;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Fragments.ProgressFragment;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

public class CREditFragment extends ProgressFragment {

	
	/**
	 * Mode constants passed to newInstance and stored in mMode; these fields are not final, so
	 * code can reassign them.
	 */
	public static int MODE_REVIEW = 1;
	public static int MODE_EDIT = 2;

	// the fragment initialization parameters
	private static final String ARG_MODE = "ARG_MODE";
	private static final String ARG_LOCK_EDIT = "ARG_LOCK_EDIT";	
	private static final String ARG_ID_RECORD = "ARG_ID_RECORD";
	private static final String ARG_FAVORITE = "ARG_FAVORITE";

	/**
	 * Stays -1 (set by the constructor) until onAttach reads ARG_MODE from the arguments.
	 */
	private int mMode;
	private FragmentActivity mActivity;
	/**
	 * Never null: it holds an empty item (id 0 or below) whenever no record is loaded, and every
	 * id check in this class tests getId() > 0.
	 */
	private CallRecordItem mCRItem;
	private DataHelper mDataHelper;
	private OnCREditFragmentListener mListener;
	
	/**
	 * When true, this fragment owns the row's edited flag and must raise and clear it across its
	 * lifecycle.
	 */
	private boolean mLockEdit;
	/**
	 * Set through setUp; it makes onActivityCreated refresh the action bar title once the views
	 * exist.
	 */
	private boolean mUpdHeadActBarOnActivityCreated;
	/**
	 * Set with mIdRecordChange when changeData is called before the view exists. onActivityCreated
	 * clears it and replays the call.
	 */
	private boolean mChangeDataOnActivityCreated;
	private int mIdRecordChange;
	
	private View mContentView;
	private TextView etNameSubscrider;
	private TextView etNumberSubscrider;
	private TextView etDuration;
	private TextView etFileName;
	private TextView etFileType;	
	private TextView etFileSize;
	private TextView etPath;
	
	private ImageView ivFavorite;
	private LinearLayout llFavorite;
	/**
	 * Working copy of the favorite state. The icon click toggles it, and saveData compares it with
	 * mCRItem to decide whether anything changed.
	 */
	private boolean mFavorite;
	private EditText etComment;
	
	

	
	public CREditFragment() {
		mMode = -1;
		mCRItem = new CallRecordItem();
		mUpdHeadActBarOnActivityCreated = false;
	}
	
	/**
	 * The host gets onSaveData after every save attempt, with true only when there was a change to
	 * write, and onCancel after the views are reset.
	 */
	public interface OnCREditFragmentListener {
        public void onSaveData(boolean changeDataRecord);
        public void onCancel(MenuItem item);
    }
	
	/**
	 * The favorite value is read in onActivityCreated: 0 forces off, 1 forces on, -1 keeps the
	 * loaded record's value.
	 */
	public static CREditFragment newInstance(int mode, int favorite, boolean lockEdit) {
		CREditFragment fragment = new CREditFragment();
		Bundle args = new Bundle();
		
        args.putBoolean(ARG_LOCK_EDIT, lockEdit);
        args.putInt(ARG_FAVORITE, favorite);
		args.putInt(ARG_MODE, mode);
		fragment.setArguments(args);
		return fragment;
	}

	public void updateHeadActionBar() {
		String strTitle;
		String strSubtitle;
		// A loaded record gives the subscriber name as title and its date and time as subtitle.
		// Otherwise the title becomes the no-item message and the subtitle is cleared. The name
		// field must already exist, so this needs onCreateView to have run.
		if (mCRItem.getId() > 0) {
			strTitle = etNameSubscrider.getText().toString();
			strSubtitle = DateUtils.formatDateTime(mActivity, mCRItem.getDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
		} else {
			strTitle = getActivity().getString(R.string.cr_msg_NoItemForDisplay);
			strSubtitle = null;
		}
		mActivity.getActionBar().setTitle(strTitle);
		mActivity.getActionBar().setSubtitle(strSubtitle);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The layout is kept in mContentView rather than returned; onActivityCreated hands it to
		// ProgressFragment through setContentView.
		mContentView = inflater.inflate(R.layout.fragment_cr_edit_2, container, false);
		
		// установка шрифтов для текстовых меток		
		TextView tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvComment);
		CVRApplication.setTypeFaceDefBold(tvTmp);		
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvGeneral);
		CVRApplication.setTypeFaceDefBold(tvTmp);		
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvNameSubscrider_lbl);
		CVRApplication.setTypeFaceRegular(tvTmp);		
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvNumberSubscrider);
		CVRApplication.setTypeFaceRegular(tvTmp);	
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvDuration);
		CVRApplication.setTypeFaceRegular(tvTmp);		
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvFavorite);
		CVRApplication.setTypeFaceRegular(tvTmp);		
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvAddit);
		CVRApplication.setTypeFaceDefBold(tvTmp);		
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvFileName);
		CVRApplication.setTypeFaceRegular(tvTmp);		
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvFileType);
		CVRApplication.setTypeFaceRegular(tvTmp);		
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvPath);
		CVRApplication.setTypeFaceRegular(tvTmp);		
		tvTmp = (TextView) mContentView.findViewById(R.id.cre_tvFileSize);
		CVRApplication.setTypeFaceRegular(tvTmp);
		
		
		// поиск id полей для последующей инициализации
		etNameSubscrider = (TextView) mContentView.findViewById(R.id.cre_etNameSubscrider);
		etNumberSubscrider = (TextView) mContentView.findViewById(R.id.cre_etNumberSubscrider);
		CVRApplication.setTypeFaceRegular(etNameSubscrider);
		CVRApplication.setTypeFaceRegular(etNumberSubscrider);
		etDuration = (TextView) mContentView.findViewById(R.id.cre_etDuration);
		CVRApplication.setTypeFaceRegular(etDuration);
		etComment = (EditText) mContentView.findViewById(R.id.cre_etComment);
		CVRApplication.setTypeFaceRegular(etComment);
		etFileName = (TextView) mContentView.findViewById(R.id.cre_etFileName);
		CVRApplication.setTypeFaceRegular(etFileName);		
		etFileType = (TextView) mContentView.findViewById(R.id.cre_etFileType);
		CVRApplication.setTypeFaceRegular(etFileType);		
		etPath = (TextView) mContentView.findViewById(R.id.cre_etPath);
		CVRApplication.setTypeFaceRegular(etPath);		
		etFileSize = (TextView) mContentView.findViewById(R.id.cre_etFileSize);
		CVRApplication.setTypeFaceRegular(etFileSize);		
		ivFavorite = (ImageView) mContentView.findViewById(R.id.cre_ivFavorite);
		llFavorite = (LinearLayout) mContentView.findViewById(R.id.cre_llFavorite);
		// Tapping the favorite row only flips the local flag and icon. Nothing reaches the
		// database until saveData runs.
		llFavorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFavorite = !mFavorite;
				setImageFavorite(mFavorite);				
			}
		});	
		
		return super.onCreateView(inflater, container, savedInstanceState);
	} 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		
		// This must run before the empty-state and content-shown calls below, which act on the
		// content set here.
		setContentView(mContentView);
        // манипуляции для назначения шрифта и размером для текста метки Empty состояния ProgressFragment
        TextView tvEmpty = (TextView) getView().findViewById(android.R.id.empty);
        setEmptyText(R.string.cr_msg_NoItemForDisplay);
        tvEmpty.setTextAppearance(mActivity, android.R.style.TextAppearance_Medium);
        CVRApplication.setTypeFace(tvEmpty);
        
        setContentShown(true);
        		
        // With no record loaded yet, the empty state is shown and the views are filled from the
        // blank item.
        if (mCRItem.getId() <= 0) {
        	// по умолчанию View-Empty
        	setContentEmpty(true);
        	fillViewData();
        }
        
        // выполним отложенный вызов changeData, если он был до создания View
        if (mChangeDataOnActivityCreated) {
        	mChangeDataOnActivityCreated = false;
        	// Replays a load requested before the view existed. It runs after the empty-state
        	// setup above, so a real record replaces that state.
        	changeData(mIdRecordChange);
        }
        
        if (mUpdHeadActBarOnActivityCreated) {
        	updateHeadActionBar();
        }
        
        // проинициализируем состояние иконки
    	// с параметрами, которые предпочтительно получить
        // при создании заданным
        if (getArguments() != null) {
        	// This runs after any deferred load, so a 0 or 1 argument overrides the favorite just
        	// read from the record. Values other than 0 and 1 leave mFavorite as it is.
        	int iTmp = getArguments().getInt(ARG_FAVORITE);
        	switch (iTmp) {
        	case 0:
        		mFavorite = false;
        		break;
        	case 1:
        		mFavorite = true;
        		break;
        	case -1:
        		// do nothing		
        		break;
        	}
        	setImageFavorite(mFavorite);
        }
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// проверим, что бы активити подписалось на событие интерфейса
		try {
			// Fails fast with a clearer message when the host does not implement the listener,
			// because saveData and Cancel call it without a null check.
			mListener = (OnCREditFragmentListener) activity;
		} catch (ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement OnCREditFragmentListener");
		}
		mActivity = (FragmentActivity) getActivity();
		
		// проинициализируем параметры, с которыми было произведно создание данного фрагмента
		if (getArguments() != null) {
			// Reading the arguments here makes mMode and mLockEdit ready before onCreateView and
			// onStart.
			mMode = getArguments().getInt(ARG_MODE);
			mLockEdit = getArguments().getBoolean(ARG_LOCK_EDIT);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cr_edit_menu, menu);
		MenuItem mi = menu.findItem(R.id.crem_Ok);
		if (mi != null) {
			// The Ok action is offered only when a real record is loaded.
			mi.setVisible(mCRItem.getId() > 0);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		
		int itemId = item.getItemId();
		if (itemId == R.id.crem_Ok) {
			saveData();
		} else if (itemId == R.id.crem_Cancel) {
			// Cancel reloads the views from mCRItem, which throws away unsaved comment and
			// favorite edits before the host is told.
			fillViewData();		// возвращаем исходные данные записи
			mListener.onCancel(item);
		} else {
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Raises the edited flag only when a record is loaded and not already marked, so a restart
		// does not write to the database again.
		if (mLockEdit) {
			// если взведен атрибут lock_edit,
			// помечаем запись как редактируемую в данный момент
			if (mCRItem.getId() > 0 && !mCRItem.isEdited()) {
				lockRecord(true);
			}
		}
	}
	
	@Override
	public void onStop() {
		if (mLockEdit) {
			// Clears the flag only when mCRItem says this fragment holds it. lockRecord sets that
			// state only after a successful update.
			if (mCRItem.getId() > 0 && mCRItem.isEdited()) { 
				lockRecord(false);
			}
		}
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Only a fragment that locks the record releases it. This runs even when no record is
		// loaded, so the update then targets id 0 or below.
		if (mLockEdit)
			lockRecord(false);
		
		mListener = null;
	}

	/**
	 * Must be called before changeData, saveData or any lock call, since they all use mDataHelper
	 * without a null check.
	 */
	public void setUp(DataHelper dataHelper, boolean updHeadActBarOnActivCreated) {
		mDataHelper = dataHelper;
		mUpdHeadActBarOnActivityCreated = updHeadActBarOnActivCreated;
	}
	
	public void changeData(int idRecord) {		
		// Releases the old record before switching, even when lock-edit is off.
		if (mCRItem.getId() > 0) {
			// если редактировали старую запись, то по скольку мы идем на смену записи,
			// мы должны снять с неё флаг редактирования
			lockRecord(false);
		}
		
		// Without an attached fragment and a view, the request is stored for onActivityCreated
		// instead of being run now.
		if (this.isAdded() && getView() != null) {
			Cursor cAllItemGroup = null;
			boolean isEmptyData = true;
			try {
				if (idRecord > 0) {
					 cAllItemGroup = mDataHelper.CallRecords().getOfId(idRecord);
					 // An id of 0 or below, or a query with no rows, leaves isEmptyData true, so
					 // the fragment falls back to a blank item and the empty state.
					 if (cAllItemGroup.moveToFirst()) {
						 
						 mCRItem = new CallRecordItem(cAllItemGroup);
						 if (mLockEdit) {							 
							 // взведем флаг редактирования записи
							 // но сделаем это только если параметр lockEdit установлен
							 lockRecord(true);
						 }
						 
						 setContentEmpty(false);
						 isEmptyData = false;
					 }
				}
				if (isEmptyData) {
					mCRItem = new CallRecordItem();
					setContentEmpty(true);
				}				
				
				// Runs for both outcomes, so the views never keep the previous record's data.
				fillViewData();				
			} finally {
				// The cursor is closed in finally, so it is also released if building the item or
				// locking throws.
				if (cAllItemGroup != null) {
					cAllItemGroup.close();
				}
			}
		} else {
			mChangeDataOnActivityCreated = true;
			mIdRecordChange = idRecord;
		}
	}
	
	/**
	 * Each view is null-checked because this can run from Cancel or onActivityCreated before or
	 * after the views exist. It also resets mFavorite from the record.
	 */
	private void fillViewData() {
		if (etNameSubscrider != null) {
			etNameSubscrider.setText(mCRItem.getNameSubscr());
		}
		if (etNumberSubscrider != null) {
			etNumberSubscrider.setText(mCRItem.getPhoneSubscr());
		}
		if (etDuration != null) {
			etDuration.setText(mCRItem.getDuration());
		}
		if (etComment != null) {
			etComment.setText(mCRItem.getComment());
		}		
		if (etFileName != null) {
			etFileName.setText(mCRItem.getFileName());
		}
		if (etFileType != null) {
			etFileType.setText(mCRItem.getFileFormat());
		}
		if (etPath != null) {
			etPath.setText(mCRItem.getPath());
		}
		if (etFileSize != null) {
			etFileSize.setText(Utils.getFileSizeForView(mActivity, mCRItem.getFileSize(), true));
		}
		if (ivFavorite != null) {
			mFavorite = mCRItem.getFavorite();
			setImageFavorite(mFavorite);			
		}
	}
	
	public int getIdRecord() {
		// Narrows the item's id to int; 0 or below means no record is loaded.
		return (int) mCRItem.getId();
	}
	
	public boolean isChange() {
		String strComment = etComment.getText().toString();
		// Uses the non-short-circuit |, so both comparisons always run. A stored null comment
		// never equals the field text, so that case counts as a change.
		return !strComment.equals(mCRItem.getComment()) | (mFavorite != mCRItem.getFavorite());
	}

	public boolean saveData() {
		boolean bRet;
		// Only the comment and favorite are written. The -1 and null arguments mean
		// "leave this column unchanged" in CRCHelper.createContentValues.
		if (isChange()) {
			
			// изменим атрибуты экземпляра: здесь меняются только комментарий и favorite
			mCRItem.setComment(etComment.getText().toString());
			mCRItem.setFavorite(mFavorite);
			
			ContentValues cv = CRCHelper.createContentValues(null, null, -1, null, null, -1, -1, null, (mCRItem.getFavorite()) ? 1 : 0, -1, -1, mCRItem.getComment());
			// The toast and the update broadcast happen only when at least one row was updated.
			// bRet below is still true if none was.
			if (mDataHelper.CallRecords().updateRecord(cv, (int)mCRItem.getId()) > 0) {
				// изменения сохранены
				
				Toast.makeText(mActivity, getString(R.string.cr_msg_ChangeSave), Toast.LENGTH_SHORT).show();
				
				// Отправить в приложение Intent
				// на обновление информации о записи
				mActivity.sendBroadcast(new Intent("com.PelvoVia.Intent.action.ACTION_RECEIVER_UPDATE_NOTIFICATION"));
			}
			
			bRet = true;
		} else {
			bRet = false;
		}
		// The listener hears about every save attempt, including the no-change case, which passes
		// false.
		mListener.onSaveData(bRet);
		return bRet;
	}
	
	// процедура управления измнением в БД параметра EDITED
	private void lockRecord(boolean lockEdit) {
		// Passes 1 or 0 in the edited position, and also resends the in-memory comment along with
		// it.
		ContentValues cv = CRCHelper.createContentValues(null, null, -1, null, null, -1, -1, null, -1, -1, (lockEdit) ? 1 : 0, mCRItem.getComment());
		// mCRItem's edited state follows the database only when the update touched a row, so
		// onStart and onStop keep matching the stored flag.
		if (mDataHelper.CallRecords().updateRecord(cv, (int)mCRItem.getId()) > 0) {
			// изменения сохранены
			mCRItem.setEdited(lockEdit);
		}
	}
	
	// Установка изображения иконки отметки favorite
	// согласно переданному признаку
	private void setImageFavorite(boolean favorite) {
		// Shows the colored icon when favorite and the gray one otherwise. ivFavorite must already
		// be set, so this needs onCreateView to have run.
		ivFavorite.setImageResource((favorite) ? R.drawable.ic_menu_favorit_color : R.drawable.ic_menu_favorite_gray_1);
	}
	
}
