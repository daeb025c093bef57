/*
 * Hosts a CREditFragment in edit mode for the record id and favourite flag taken from the intent.
 * The screen closes when the fragment reports save or cancel, or when the user presses up.
 * mFlagFinishRun tells onStop whether the screen is being left by one of those paths; otherwise
 * onStop asks the fragment to save, so leaving by back or by switching away keeps the edits. On up
 * and back, the main screen is opened unless a call is in progress.
 */
package com.PelvoVia.CallRecorder.Activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.PelvoVia.CallRecorder.Fragments.CREditFragment;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

/**
 * Edits one call record (comment, favourite) outside the main screen; opened from the recording
 * notification. The record is locked for editing while the screen is open.
 */
public class CREditActivity extends FragmentActivity implements CREditFragment.OnCREditFragmentListener {
	public static class IntentKey{
		public static final String EXT_ID_RECORD = "EXT_ID_RECORD";
		public static final String EXT_FAVORITE  = "EXT_FAVORITE";
	}
// Private data
	private DataHelper     mDataHelper;
	private CREditFragment mCREditFragment;
	/**
	 * True once the screen closes through up, save or cancel; onStop then skips saveData.
	 */
	private boolean        mFlagFinishRun;
	private int            idClientDB = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cr_edit);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		mDataHelper = ((CVRApplication) getApplication()).Model();
		idClientDB = mDataHelper.generateIdNextClient();
		mDataHelper.addClientDB(idClientDB);
		int id = getIntent().getIntExtra(IntentKey.EXT_ID_RECORD, 0);
		// -1 when the intent carries no favourite value; it is passed to the fragment as is.
		int favorite = getIntent().getIntExtra(IntentKey.EXT_FAVORITE, -1);
		// After recreation the fragment manager restores the fragment, so it is looked up instead
		// of being added a second time. setUp and changeData run in both cases, so the restored
		// instance gets the helper and the record id again.
		if (savedInstanceState == null) {
			mCREditFragment = CREditFragment.newInstance(CREditFragment.MODE_EDIT, favorite, true);
			getFragmentManager().beginTransaction().add(R.id.container, mCREditFragment).commit();
		} else
			mCREditFragment = (CREditFragment) getFragmentManager().findFragmentById(R.id.container);
		mCREditFragment.setHasOptionsMenu(true);
		mCREditFragment.setUp(mDataHelper, true);
		mCREditFragment.changeData(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		if (item.getItemId() == android.R.id.home) {
			mFlagFinishRun = true;
			finish();
			// The flag set above keeps onStop from saving on this path.
			startMainActivity();
		} else
			bRet = super.onOptionsItemSelected(item);
		return bRet;
	}

	// CREditFragment.OnCREditFragmentListener interface
	public void onSaveData(boolean changeDataRecord) {
		// isFinishing keeps a report from the fragment from finishing a screen that is already
		// closing.
		if (!isFinishing()) {
			mFlagFinishRun = true;
			finish();
		}
	}

	public void onCancel(MenuItem item) {
		if (!isFinishing()) {
			mFlagFinishRun = true;
			finish();
		}
	}

	@Override
	protected void onStop() {
		// Back and leaving the app reach here with the flag false, so the edits are saved.
		if (!mFlagFinishRun)
			mCREditFragment.saveData();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mDataHelper.removeClientDB(idClientDB);
		// Sent on every close, whether or not anything was changed.
		sendBroadcast(new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS"));
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startMainActivity();
	}

	private void startMainActivity(){
		AudioManager audioMngr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Skipped while a call or a communication session is active, so the main screen is not
		// brought up over it.
		if (audioMngr.getMode() != AudioManager.MODE_IN_CALL &&
				audioMngr.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
			Utils.startMainActivityIfRoot(this, "com.PelvoVia.ACTION_SET_MODE_ACTIVITY_CALL_RECORDS");
		}
	}
}
