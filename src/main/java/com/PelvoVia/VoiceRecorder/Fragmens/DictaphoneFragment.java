/*
 * Shows the dictaphone screen and drives recording through VoiceRecorderService, which does the
 * recording itself. onAttach stores the MainActivity and registers the fragment with the
 * activity's pager adapter. onCreateView finds the fragment's views and the activity's record and
 * stop buttons. onActivityCreated wires click handling and binds to the service if it is already
 * running. The connection callbacks set mFlagConnVoiceRecServ and mVoiceRecServ, which other
 * methods check before using the service. They also switch the view state and a Handler timer that
 * refreshes the shown duration, and onDestroyView releases the binding.
 */
package com.PelvoVia.VoiceRecorder.Fragmens;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;
import com.MelroTec.DVAMediaRecorder;

/**
 * The fragment is its own click listener and service connection; onCreate stores this in mServCon.
 */
public class DictaphoneFragment extends Fragment implements View.OnClickListener, ServiceConnection, ICVRFragment {
    //region Fields
    private static final String ARG_TYPE_LIST = "ARG_TYPE_LIST";

    /**
     * Set in onAttach, and used without a null check in onCreateView, onActivityCreated and
     * onDestroyView, so those rely on onAttach having run first.
     */
    private MainActivity mActivity;
    private OnDictaphoneFragmentListener mListener;
    private ServiceConnection mServCon;
    private VoiceRecorderService mVoiceRecServ;
    private Intent mIntentVoiceRecServ;
    private Handler mHandler;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroyView. It guards
     * every use of mVoiceRecServ.
     */
    private boolean mFlagConnVoiceRecServ = false;

    private boolean mFavorite;

    /**
     * The tab index is read from the arguments in onAttach. It is compared with the activity's
     * active tab to decide whether this fragment sets the action bar.
     */
    private int mTypeFragment = 0;

    private TextView tvTitle;
    private ImageButton ibRec;
    private Button btnRec;
    private Button btnStop;
    private TextView tvDuration;
    //endregion

    //region Constructors
    public static DictaphoneFragment newInstance(int typeFragment) {
        // The type goes into the arguments so that onAttach can read it back.
        DictaphoneFragment fragment = new DictaphoneFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE_LIST, typeFragment);
        fragment.setArguments(args);
        return fragment;
    }

    public DictaphoneFragment() {
    }
    //endregion

    //region Base events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mServCon = this;
        mHandler = new Handler();

        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewFragment = inflater.inflate(R.layout.fragment_dictaphone, container, false);

        tvTitle = (TextView)viewFragment.findViewById(R.id.fd_tvTitle);
        CVRApplication.setTypeFace(tvTitle);

        //region инициализация изображений управления
        ibRec = (ImageButton)viewFragment.findViewById(R.id.fd_ibRec);

        // These two buttons belong to the activity's layout, not the fragment's, so they are
        // looked up through mActivity.
        btnRec = (Button) mActivity.findViewById(R.id.am_btnRec);
        CVRApplication.setTypeFace(btnRec);

        btnStop = (Button) mActivity.findViewById(R.id.am_btnStop);
        CVRApplication.setTypeFace(btnStop);
        //endregion

        tvDuration = (TextView)viewFragment.findViewById(R.id.fd_tvDuration);
        CVRApplication.setTypeFace(tvDuration);

        return viewFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the fragment on the active tab writes the action bar title.
        if(mActivity.getActiveTypeFragment() == getTypeFragment())
            updateHeadActionBar();

        refreshView();

        ibRec.setOnClickListener(this);
        btnRec.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        connectService();
    }

    public void connectService(){
        if(mActivity != null
                && mServCon != null){
            mIntentVoiceRecServ = new Intent(mActivity, VoiceRecorderService.class);
            // Flags 0 leave out BIND_AUTO_CREATE, so this binds only to a service that is already
            // running, such as one still recording, and never creates one.
            mActivity.bindService(mIntentVoiceRecServ, mServCon, 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments must be non-null here, so the fragment has to be built through newInstance.
        mTypeFragment = getArguments().getInt(ARG_TYPE_LIST);
        mActivity = (MainActivity) getActivity();
        try {
            mListener = (OnDictaphoneFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " должен реализовать OnDictaphoneFragmentListener");
        }
        // Registers this instance under its type with the activity's pager adapter.
        mActivity.getVRPagAdapter().setFragment(mTypeFragment, this, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        // The binding made in connectService is released, connected or not, and the duration
        // timer stops with the view; a new view binds and starts it again. The service is stopped
        // only when it is not recording, so a recording in progress survives the view being
        // destroyed.
        mActivity.unbindService(mServCon);
        stopUpdateProgressPlay(false);
        if(mFlagConnVoiceRecServ) {
            mFlagConnVoiceRecServ = false;

            if(mVoiceRecServ.getRecorderState() == DVAMediaRecorder.State.STOP)
                mActivity.stopService(mIntentVoiceRecServ);
        }

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.drmAddFavorite)
            return true;
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Base events
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.fd_ibRec){
            // The mic button toggles. When connected and the recorder is in any state other than
            // STOP, it stops the recording, otherwise it starts one.
            if(mFlagConnVoiceRecServ
                    && mVoiceRecServ.getRecorderState() != DVAMediaRecorder.State.STOP)
                stopRecord();
            else
                startRecord();
        } else if(id == R.id.am_btnRec){
            startRecord();
        } else if(id == R.id.am_btnStop){
            stopRecord();
        }
        // The listener hears every click after the fragment has handled it.
        if (mListener != null)
            mListener.onClick(view);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // A connection from any other service is ignored.
        if(className.getClassName().equals(VoiceRecorderService.class.getName())){
            mFlagConnVoiceRecServ = true;
            VoiceRecorderService.VoiceRecorderServiceBinder vrsBinder =
                    (VoiceRecorderService.VoiceRecorderServiceBinder) service;
            mVoiceRecServ = vrsBinder.getService();

            // Only a service that is already recording refreshes the view and starts the timer. A
            // stopped service just leaves the connected flag set.
            if(mVoiceRecServ.getRecorderState() == DVAMediaRecorder.State.RECORD) {
                refreshView();

                // The header and edit panel are updated only when the activity is in dictaphone
                // mode, the first tab is active and the sliding panel is collapsed.
                if(mActivity.getModeActivity() == MainActivity.ModeActivity.Dictaphone &&
                        mActivity.getActiveTypeFragment() == 0 &&
                        !mActivity.getFlagExpandSlidingUpPanelLayout()) {
                    updateHeadActionBar();
                    mActivity.updateVoiceRecordEditLayout(mVoiceRecServ.getIdRecord());
                }

                startUpdateProgressPlay();

                if (mListener != null) {
                }
            } else if(mVoiceRecServ.getRecorderState() == DVAMediaRecorder.State.STOP){
                if (mListener != null) {
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        if(className.getClassName().equals(VoiceRecorderService.class.getName())){
            mFlagConnVoiceRecServ = false;
            mVoiceRecServ = null;

            refreshView();

            // Passing true also resets the duration text to its default.
            stopUpdateProgressPlay(true);

            if (mActivity.getModeActivity() == MainActivity.ModeActivity.Dictaphone &&
                    mActivity.getActiveTypeFragment() == 0) {
                // With the panel expanded, its edits are saved; otherwise the header is reset to
                // the default title.
                if(mActivity.getFlagExpandSlidingUpPanelLayout())
                    mActivity.saveDataVoiceRecordEdit();
                else
                    updateHeadActionBar();
            }

            // Passes 0 as the record id, the same value getIdRecord returns with no service bound.
            mActivity.updateVoiceRecordEditLayout(0);

            if (mListener != null) {
            }
        }
    }
    //endregion

    //region Methods
    @Override
    public void updateHeadActionBar(){
        String titleActionBar;
        // The title comes from the database row of the bound recording. With no service bound, or
        // with id 0, the app name is shown and the fragment's title text is cleared.
        if(mFlagConnVoiceRecServ
                && mVoiceRecServ.getIdRecord() > 0){
            Cursor curItem = mActivity.getDataHelper().VoiceRecords().getOfId(mVoiceRecServ.getIdRecord());
            titleActionBar = VRCHelper.getLabel(curItem, true, true);

            tvTitle.setText(titleActionBar);
        } else {
            titleActionBar = mActivity.getString(R.string.app_name_Dictaphone);

            tvTitle.setText("");
        }

        mActivity.getActionBar().setTitle(titleActionBar);
        mActivity.getActionBar().setSubtitle(null);
    }

    @Override
    public int getTypeFragment(){
        return mTypeFragment;
    }

    @Override
    public void setContentShownIsAdded(boolean shown) {

    }

    @Override
    public void updateGroupData(Boolean contentHide) {

    }

    @Override
    public void finishActionMode() {

    }

    //region Recorder
    public int getIdRecord(){
        // These getters return 0 or STOP when no service is bound, so callers never touch a null
        // service.
        return mFlagConnVoiceRecServ ? mVoiceRecServ.getIdRecord() : 0;
    }

    public int getDurationRecord(){
        return mFlagConnVoiceRecServ ? mVoiceRecServ.getDurationRecord() : 0;
    }

    public DVAMediaRecorder.State getRecorderState(){
        return mFlagConnVoiceRecServ ? mVoiceRecServ.getRecorderState() : DVAMediaRecorder.State.STOP;
    }
    //endregion
    //endregion

    //region Progress
    private void startUpdateProgressPlay() {
        // The first refresh comes after 100 ms, and the runnable then reposts itself every second.
        mHandler.postDelayed(rnUpdateProgressRecord, 100);
    }

    private void stopUpdateProgressPlay(Boolean flagResetProgress) {
        if (flagResetProgress)
            tvDuration.setText(getString(R.string.msg_timeDefForView));
        // removeCallbacks drops every pending post of the runnable, which ends the repost loop.
        mHandler.removeCallbacks(rnUpdateProgressRecord);
    }

    // refreshes the shown recording duration once a second
    private Runnable rnUpdateProgressRecord = new Runnable() {
        public void run() {
            // The loop keeps running while the service is null and only skips the update. Only
            // stopUpdateProgressPlay ends it.
            if (mVoiceRecServ != null)
                updateProgressRecord(mVoiceRecServ.getDurationRecord());

            mHandler.postDelayed(this, 1000);
        }
    };

    private void updateProgressRecord(int intCurTime) {
        tvDuration.setText(Utils.convertTimeUnixToNormal(intCurTime));
    }
    //endregion

    //region Действия
    private void startRecord() {
        // With a bound service, recording starts directly and the edit panel gets the new record
        // id. Otherwise the service is started with the start-record action and bound. Recording
        // state then reaches the view through onServiceConnected.
        if (mFlagConnVoiceRecServ) {
            mVoiceRecServ.startRecord();
            mActivity.updateVoiceRecordEditLayout(mVoiceRecServ.getIdRecord());
            startUpdateProgressPlay();
            if (mListener != null) {
            }
        } else {
            mIntentVoiceRecServ = new Intent(mActivity, VoiceRecorderService.class);
            mIntentVoiceRecServ.setAction("com.PelvoVia.action.ACTION_START_RECORD");
            mActivity.startService(mIntentVoiceRecServ);
            mActivity.bindService(mIntentVoiceRecServ, mServCon, 0);
        }
    }

    private void pauseRecord() {
        if (mFlagConnVoiceRecServ) {
            mVoiceRecServ.pauseRecord();
            stopUpdateProgressPlay(false);
        }
    }

    private void stopRecord() {
        // Stopping the service ends the recording. The intent used is the one last built by
        // connectService or startRecord.
        mActivity.stopService(mIntentVoiceRecServ);
    }
    //endregion

    //region Прочее
    private void setImageFavorite(boolean favorite) {
    }

    private void refreshView() {
        //region Update view expand controls
        if(mFlagConnVoiceRecServ) {
            ibRec.setImageResource(R.drawable.ic_mic_red);

            btnRec.setVisibility(View.GONE);
            btnStop.setVisibility(View.VISIBLE);
        } else {
            ibRec.setImageResource(R.drawable.ic_mic_blue);

            btnRec.setVisibility(View.VISIBLE);
            btnStop.setVisibility(View.GONE);
        }
        //endregion

    }
    //endregion

    //region OnDictaphoneFragmentListener
    public interface OnDictaphoneFragmentListener {
        public void onClick(View view);
    }
    //endregion
}
