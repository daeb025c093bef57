package com.PelvoVia.General.Service;

import android.app.IntentService;
import android.content.Intent;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class InitializeIService extends IntentService {

    // region Private members
    private DataHelper mDataHelper;
    private CVRApplication mApp;
    private int mIdClientDB = 0;
    // endregion

    // region Public methods
    public InitializeIService() {
        super("InitializeIService");
    }
    // endregion

    // region Override methods
    @Override
    protected void onHandleIntent(Intent intent) {
        // The DB client is held only for the settings reads below and released at the end.
        mApp = (CVRApplication)this.getApplication();
        mDataHelper = mApp.Model();
        // Connect DB
        mIdClientDB = mDataHelper.generateIdNextClient();
        mDataHelper.addClientDB(mIdClientDB);
        // Check for Applications parameters
        if (mDataHelper.VoiceRecSettings().getAlwaysNotification() == true && VoiceRecorderService.getServiceState() == VoiceRecorderService.ServiceState.STOP)
        {
            VoiceRecorderService.updateNotification(this,
                    false,
                    VoiceRecorderService.NotifyButtonAction.StartRecord,
                    mDataHelper.VoiceRecSettings().getTickerNotification(),
                    mDataHelper.VoiceRecSettings().getEditNotifBtn(),
                    mDataHelper.VoiceRecSettings().getFavNotifBtn(),
                    mDataHelper.VoiceRecSettings().getAddMarkNotifBtn());
        }
        // Disconnect DB
        mDataHelper.removeClientDB(mIdClientDB);
    }
    // endregion

}
