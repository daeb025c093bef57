package com.PelvoVia.General.Service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DataTransferIService extends IntentService {
    // region Private members
    private static final String ACTION_DATA_TRANSFER = "com.PelvoVia.General.Service.action.DATA_TRANSFER";

    /**
     * Extras carry the source and target directories and whether the app model is reloaded after
     * the move.
     */
    private static final String EXTRA_NEW_DIRECTORY = "com.PelvoVia.General.Service.extra.NEW_DIRECTORY";
    private static final String EXTRA_OLD_DIRECTORY = "com.PelvoVia.General.Service.extra.OLD_DIRECTORY";
    private static final String EXTRA_RELOAD_APP_DATA = "com.PelvoVia.General.Service.extra.RELOAD_APP_DATA";
    private Handler mHandler;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private int notifyId = Const.NotificationsID.NOTIFY_DATA_TRANSFER;
    private int mAllCountFilesProcessing = 0;
    private int mAllCountFilesProcessed = 0;
    // endregion

    public DataTransferIService() {
        super("DataTransferIService");
    }

    // region Public methods
    /**
     * Starting Service to perform action DataTransfer
     *
     * @param context - context application
     * @param newDirectory - new directory to move data
     * @param oldDirectory - old directory from original data
     * @param reloadAppData - reload application or not
     *
     * @see IntentService
     */
    public static void startActionDataTransfer(Context context, String newDirectory, String oldDirectory, boolean reloadAppData)
    {
        Intent intent = new Intent(context, DataTransferIService.class);
        intent.setAction(ACTION_DATA_TRANSFER);
        intent.putExtra(EXTRA_NEW_DIRECTORY, newDirectory);
        intent.putExtra(EXTRA_OLD_DIRECTORY, oldDirectory);
        intent.putExtra(EXTRA_RELOAD_APP_DATA, reloadAppData);
        context.startService(intent);
    }
    // endregion

    // region Override methods
    @Override
    public void onCreate() {
        super.onCreate();

        // If killed mid-move, the intent is not replayed, so a partly moved directory is left as
        // it is.
        setIntentRedelivery(false);

        mHandler = new Handler();
        mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // This must come before the transfer, because generateNotification creates the
            // mBuilder that the progress and finish updates use.
            startForeground(notifyId, generateNotification());

            if (ACTION_DATA_TRANSFER.equals(action)) {
                final String newDirectory = intent.getStringExtra(EXTRA_NEW_DIRECTORY);
                final String oldDirectory = intent.getStringExtra(EXTRA_OLD_DIRECTORY);
                final boolean reloadAppData = intent.getBooleanExtra(EXTRA_RELOAD_APP_DATA, false);
                handleActionDataTransfer(newDirectory, oldDirectory, reloadAppData);
            }

            // The notification stays, so that the user sees how the move ended.
            stopForeground(false);
        }
    }

    /**
     * Handle action DataTransfer in the provided background thread with the provided
     * parameters.
     */
    private void handleActionDataTransfer(String newDirectory, String oldDirectory, boolean reloadAppData) {
        File newDir = new File(newDirectory);
        File oldDir = new File(oldDirectory);
        mAllCountFilesProcessed = 0;
        try {
            // listFiles returns null when oldDirectory is missing or unreadable; there is then
            // nothing to move.
            File[] files = oldDir.listFiles();
            if (files == null) files = new File[0];
            mAllCountFilesProcessing = files.length;
            startUpdateProgressScan();
            for (int i = 0; i < files.length; i++) {
                // The true argument creates newDir if it does not exist. An IOException stops the
                // loop, so files after the failing one stay in place.
                FileUtils.moveToDirectory(files[i], newDir, true);
                ++mAllCountFilesProcessed;
            }
            stopUpdateProgressScan();
            mBuilder.setContentText(getString(R.string.notify_msg_DataTransferFinish)).setProgress(0, 0, false);
            mNotifyManager.notify(notifyId, mBuilder.build());
        } catch (IOException e) {
            e.printStackTrace();
            stopUpdateProgressScan();
            mBuilder.setContentText(getString(R.string.notify_msg_DataTransferErr, e.getMessage())).setProgress(0, 0, false);
            mNotifyManager.notify(notifyId, mBuilder.build());
        }
        // The reload and the rescan run even if the move failed part way, since the settings
        // already name the new folder; the notification then tells of the failure.
        if (reloadAppData)
        {
            CVRApplication mApp = (CVRApplication)this.getApplication();
            DataHelper mDataHelper = mApp.Model();
            // Reset application model
            mDataHelper.prepareModel(this.getApplicationContext(), newDirectory);
            // Reset application font
            mApp.resetFont();
            // Reset Logger configure
            mApp.configureLogger();
            // Reset application
            final Intent i = this.getBaseContext().getPackageManager().getLaunchIntentForPackage(this.getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        // Start refresh data records
        CVRDataScanService.startActionScanCallVoiceRecords(this);
    }
    // endregion

    // region Notification methods
    public Notification generateNotification()
    {
        mBuilder = new NotificationCompat.Builder(getApplicationContext());

        Intent notifyIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setSmallIcon(R.drawable.ic_menu_data_transfer)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notify_msg_DataTransfer))
                .setTicker(getString(R.string.notify_msg_DataTransfer))
                .setProgress(100, 0, false);

        return mBuilder.build();
    }

    private void setCurProgress(int value) {
        mBuilder.setProgress(100, value, false);
        mNotifyManager.notify(notifyId, mBuilder.build());
    }

    private void startUpdateProgressScan()
    {
        mHandler.removeCallbacks(rnUpdateProgressScan);
        mHandler.postDelayed(rnUpdateProgressScan, 100);
    }

    private void stopUpdateProgressScan()
    {
        mHandler.removeCallbacks(rnUpdateProgressScan);
    }

    private Runnable rnUpdateProgressScan = new Runnable() {
        @Override
        public void run() {
            setCurProgress(getPercentageProgressScan());
            // The runnable stops rescheduling itself once all files are counted. The 100% value is
            // still posted on this final tick.
            if (mAllCountFilesProcessing != mAllCountFilesProcessed)
                mHandler.postDelayed(this, 1000);
        }
    };

    private int getPercentageProgressScan() {
        return Utils.getPercentageProgress(mAllCountFilesProcessing, mAllCountFilesProcessed);
    }
    // endregion
}
