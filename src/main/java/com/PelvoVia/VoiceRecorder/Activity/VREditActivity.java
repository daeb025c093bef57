/*
 * Hosts the edit fragment for one voice record and registers itself as a database client for as
 * long as it lives. onCreate takes a new client id, creates or reattaches the fragment, and loads
 * the record id given in the intent. onStop saves through the fragment unless a finish path has
 * already set the flag. onDestroy unregisters the client and broadcasts that records changed.
 * Leaving by home or back may start the main activity.
 */
package com.PelvoVia.VoiceRecorder.Activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Fragmens.VREditFragment;

public class VREditActivity extends FragmentActivity implements VREditFragment.OnVREditFragmentListener  {
	public static class IntentKey{
		public static final String EXT_ID_RECORD = "EXT_ID_RECORD";
		public static final String EXT_FAVORITE  = "EXT_FAVORITE";
	}
// Private data
	private DataHelper     mDataHelper;
	private VREditFragment mVREditFragment;
	/**
	 * Set by the home, save and cancel paths so onStop skips its own save; otherwise stopping
	 * calls the fragment's saveData.
	 */
	private boolean        mFlagFinishRun;
	private int            idClientDB = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vr_edit);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		mDataHelper = ((CVRApplication) getApplication()).Model();
		// Each instance gets its own client id, which onDestroy removes again.
		idClientDB = mDataHelper.generateIdNextClient();
		mDataHelper.addClientDB(idClientDB);
		int id = getIntent().getIntExtra(IntentKey.EXT_ID_RECORD, 0);
		// Stays -1 when the extra is absent and is passed to the fragment unchanged.
		int favorite = getIntent().getIntExtra(IntentKey.EXT_FAVORITE, -1);
		// On recreation the framework restores the fragment, so a new one is added only on first
		// creation.
		if (savedInstanceState == null) {
			mVREditFragment = VREditFragment.newInstance(VREditFragment.MODE_EDIT, favorite);
			getFragmentManager().beginTransaction().add(R.id.container, mVREditFragment).commit();
		} else
			mVREditFragment = (VREditFragment) getFragmentManager().
					findFragmentById(R.id.container);
		// Runs on both branches, so a restored fragment also gets the helper and the record id
		// again.
		mVREditFragment.setHasOptionsMenu(true);
		mVREditFragment.setUp(mDataHelper, true);
		mVREditFragment.changeData(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
		if (item.getItemId() == android.R.id.home) {
			mFlagFinishRun = true;
			finish();
            startMainActivity();
		} else
			bRet = super.onOptionsItemSelected(item);
		return bRet;
	}

    // VREditFragment.OnVREditFragmentListener interface
    public void onSaveData(boolean isOnlyLabel) {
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
		// onBackPressed does not set the flag, so leaving by back still calls saveData here.
		if (!mFlagFinishRun)
			mVREditFragment.saveData();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mDataHelper.removeClientDB(idClientDB);
		sendBroadcastChangeVoiceRecord();
		super.onDestroy();
	}

	private void sendBroadcastChangeVoiceRecord() {
		Intent iBrTrigger = new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_VOICE_RECORDS");
		sendBroadcast(iBrTrigger);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startMainActivity();
    }

    private void startMainActivity(){
        AudioManager audioMngr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // During a call or communication mode the main activity is not started.
        if (audioMngr.getMode() != AudioManager.MODE_IN_CALL &&
                audioMngr.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            Utils.startMainActivityIfRoot(this, "com.PelvoVia.ACTION_SET_MODE_ACTIVITY_DICTAPHONE");
        }
    }
}
