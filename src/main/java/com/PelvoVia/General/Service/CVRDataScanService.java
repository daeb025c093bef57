/*
 * Keeps the call-record and voice-record tables in step with the recording folders on disk. Each
 * request runs on the IntentService worker thread under a foreground notification. onHandleIntent
 * picks the action, and the prepare methods count the files into a shared total. The scan methods
 * then insert or update one row per file and delete rows whose file is gone. A Handler runnable
 * reads the two counters to redraw the notification's progress bar, and at the end a finish text
 * replaces the bar, the database client is released and a broadcast names which scan finished.
 */
package com.PelvoVia.General.Service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CVRDataScanService extends IntentService {
    // region Private members
    private static final String ACTION_SCAN_CALL_RECORDS = "com.PelvoVia.General.Service.action.SCAN_CALL_RECORDS";
    private static final String ACTION_SCAN_VOICE_RECORDS = "com.PelvoVia.General.Service.action.SCAN_VOICE_RECORDS";
    private static final String ACTION_SCAN_CALL_VOICE_RECORDS = "com.PelvoVia.General.Service.action.ACTION_SCAN_CALL_VOICE_RECORDS";
    /**
     * These three public finish actions are what other components can listen for;
     * sendBroadcastScanDataFinish maps each request action to one of them.
     */
    public static final String ACTION_SCAN_CALL_RECORDS_FINISH = "com.PelvoVia.Intent.action.ACTION_SCAN_CALL_RECORDS_FINISH";
    public static final String ACTION_SCAN_VOICE_RECORDS_FINISH = "com.PelvoVia.Intent.action.ACTION_SCAN_VOICE_RECORDS_FINISH";
    public static final String ACTION_SCAN_CALL_VOICE_RECORDS_FINISH = "com.PelvoVia.Intent.action.ACTION_SCAN_CALL_VOICE_RECORDS_FINISH";

    /**
     * Created in onCreate, which runs on the main thread, so the progress runnable posted to it
     * runs there while the scan itself runs on the worker thread.
     */
    private Handler mHandler;
    private Context mContext;
    /**
     * Id this instance registers with the data helper in connectDB and hands back in disconnectDB;
     * each handled intent takes a fresh one.
     */
    private int mIdClientDB;
    public DataHelper mDataHelper;
    /**
     * Static, so isDataScanning can answer callers that hold no reference to the service;
     * onHandleIntent sets it only around the scan, and onDestroy clears it too.
     */
    private static Boolean mDataScanning = false;
    /**
     * Returned from onBind so a bound client can reach this instance through getService.
     */
    private CVRDataScanServiceBinder mBinder = new CVRDataScanServiceBinder();

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * The same id is used for startForeground, each progress tick and the finish text, so every
     * update replaces the one notification rather than adding another.
     */
    private int notifyId = Const.NotificationsID.NOTIFY_DATA_SCAN_ID;

    /**
     * Set by prepareCRFilesScan and read by scanCallRecords, so the call scan must follow its
     * prepare step or filesInc and filesOut are still null. Paths are built by joining the
     * directory string and the file name directly, so the stored directory has to end with a
     * separator.
     */
    private String dirInc = "";
    private File filesInc = null;

    private String dirOut = "";
    private File filesOut = null;

    /**
     * Set by prepareVRFilesScan for scanVoiceRecords in the same way.
     */
    private String dirVoice = "";
    private File filesVoice = null;

    /**
     * These counters start from zero for each intent. The percentage comes from their ratio; for
     * example 40 of 200 files gives 20.
     */
    private int mAllCountFilesProcessing = 0;
    private int mAllCountFilesProcessed = 0;
    // endregion

    // region Private enums
    private enum ScanType
    {
        CallRecord,
        VoiceRecord
    }
    // endregion

    public CVRDataScanService()
    {
        // Name given to the IntentService worker thread.
        super("DataScanService");
    }

    // region Public methods
    /**
     * Starting Service to perform action ScanCallRecords.
     *
     * @see IntentService
     */
    public static void startActionScanCallRecords(Context context)
    {
        // Each starter only sends its action; several requests queue and run one after another on
        // the single worker thread.
        Intent intent = new Intent(context, CVRDataScanService.class);
        intent.setAction(ACTION_SCAN_CALL_RECORDS);
        context.startService(intent);
    }

    /**
     * Starting Service to perform action ScanVoiceRecords.
     *
     * @see IntentService
     */
    public static void startActionScanVoiceRecords(Context context)
    {
        Intent intent = new Intent(context, CVRDataScanService.class);
        intent.setAction(ACTION_SCAN_VOICE_RECORDS);
        context.startService(intent);
    }

    /**
     * Starting Service to perform action ScanCallVoiceRecords.
     *
     * @see IntentService
     */
    public static void startActionScanCallVoiceRecords(Context context)
    {
        Intent intent = new Intent(context, CVRDataScanService.class);
        intent.setAction(ACTION_SCAN_CALL_VOICE_RECORDS);
        context.startService(intent);
    }
    // endregion

    // region Override methods
    @Override
    public void onCreate()
    {
        super.onCreate();

        mContext = getApplicationContext();
        // The application-wide model, so rows written here go through the same helper that other
        // callers of Model() use.
        mDataHelper = ((CVRApplication)this.getApplication()).Model();

        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mHandler = new Handler();

        // With redelivery off, an intent whose process is killed mid-scan is dropped rather than
        // restarted; a new start request is needed to scan again.
        setIntentRedelivery(false); // Отключили перевыполнение
    }

    @Override
    public void onDestroy()
    {
        // Clears the static flag even when the service is destroyed before onHandleIntent reaches
        // its own reset.
        mDataScanning = false;
        // A progress tick that ran while the scan ended has posted itself again; it goes here.
        stopUpdateProgressScan();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Registers with the data helper before any query; disconnectDB at the end releases
            // the same id.
            connectDB();

            // Going foreground builds mBuilder, which the progress ticks and the finish text
            // reuse, so generateNotification has to run before startUpdateProgressScan.
            startForeground(notifyId, generateNotification());

            mDataScanning = true;
            // The totals are reset for each intent because the fields outlive one request; the
            // prepare calls then add to mAllCountFilesProcessing. For the combined action with 30
            // incoming, 20 outgoing and 50 voice files, the total is 100, and after the call scan
            // the counter stands at 50, so the bar shows half.
            mAllCountFilesProcessing = 0;
            mAllCountFilesProcessed = 0;
            if (ACTION_SCAN_CALL_VOICE_RECORDS.equals(action))
            {
                prepareCRFilesScan();
                prepareVRFilesScan();
                // Progress starts only after both prepare calls, so the first tick, 100 ms later,
                // already sees the full total.
                startUpdateProgressScan();
                scanCallRecords();
                scanVoiceRecords();
            } else if (ACTION_SCAN_CALL_RECORDS.equals(action))
            {
                prepareCRFilesScan();
                startUpdateProgressScan();
                scanCallRecords();
            } else if (ACTION_SCAN_VOICE_RECORDS.equals(action))
            {
                prepareVRFilesScan();
                startUpdateProgressScan();
                scanVoiceRecords();
            }
            stopUpdateProgressScan();
            mDataScanning = false;

            // Progress (0, 0) removes the bar. The finish text is posted under the foreground id,
            // and stopForeground(false) leaves it shown.
            mBuilder.setContentText(getString(R.string.notify_msg_DataScanFinish)).setProgress(0, 0, false);
            mNotifyManager.notify(notifyId, mBuilder.build());

            stopForeground(false);

            disconnectDB();

            sendBroadcastScanDataFinish(action);
        }
    }

    private void prepareCRFilesScan()
    {
        // The names are listed here only to count them. scanCallRecords lists each folder again,
        // so the total can differ from the number of files processed if a folder changes in
        // between. A missing or unreadable folder gives null and adds nothing.
        dirInc = mDataHelper.CallRecSettings().getOutputDirInc();
        filesInc = new File(dirInc);
        String[] fileListInc = filesInc.list();
        if (fileListInc != null)
            mAllCountFilesProcessing += fileListInc.length;

        dirOut = mDataHelper.CallRecSettings().getOutputDirOut();
        filesOut = new File(dirOut);
        String[] fileListOut = filesOut.list();
        if (fileListOut != null)
            mAllCountFilesProcessing += fileListOut.length;
    }

    private void prepareVRFilesScan()
    {
        dirVoice = mDataHelper.VoiceRecSettings().getOutputDirDict();
        filesVoice = new File(dirVoice);
        String[] fileListVoice = filesVoice.list();
        if (fileListVoice != null)
            mAllCountFilesProcessing += fileListVoice.length;
    }

    private void scanCallRecords()
    {
        // A null listing leaves the count at zero and skips the loop, but the null array is still
        // passed on to removeCRFilesNotExist.
        String[] fileListInc = filesInc.list();
        int countInc = 0;
        if (fileListInc != null)
            countInc = fileListInc.length;

        String[] fileListOut = filesOut.list();
        int countOut = 0;
        if (fileListOut != null)
            countOut = fileListOut.length;

        // Processing existing records (1 - incoming, 2 - outgoing)
        if (fileListInc != null)
            for (int i = 0; i < countInc; ++i) {
                processCallRecord(fileListInc[i], dirInc + fileListInc[i], 1);
                // Counted whether or not processCallRecord stored the file, since it only prints
                // parse errors; the counter therefore reaches the total even when some files fail.
                ++mAllCountFilesProcessed;
            }
        if (fileListOut != null)
            for (int i = 0; i < countOut; ++i) {
                processCallRecord(fileListOut[i], dirOut + fileListOut[i], 2);
                ++mAllCountFilesProcessed;
            }
        // Runs after both loops, so names present in either folder already have rows and are
        // excluded from the clean-up query.
        removeCRFilesNotExist(fileListInc, fileListOut);
    }

    private void scanVoiceRecords()
    {
        String[] fileListVoice = filesVoice.list();
        int countVoice = 0;
        if (fileListVoice != null)
            countVoice = fileListVoice.length;

        // Processing existing records
        if (fileListVoice != null)
            for (int i = 0; i < countVoice; ++i) {
                processVoiceRecord(fileListVoice[i], dirVoice + fileListVoice[i]);
                ++mAllCountFilesProcessed;
            }
        // Runs once every listed voice file has its row, and removes rows for names that are not
        // in the listing.
        removeVRFilesNotExist(fileListVoice);
    }

    private void removeCRFilesNotExist(String[] fileListInc, String[] fileListOut)
    {
        Cursor data = null;
        // One condition that requires the name to be outside both the incoming and the outgoing
        // list, so a row is a candidate only when its file is in neither folder.
        String where = String.format("%s %s %s",
                Utils.genSectionNotInStr("NameFile", fileListInc), " and ", Utils.genSectionNotInStr("NameFile", fileListOut));
        ArrayList<Integer> listDel = new ArrayList<>();
        try {
            data = mDataHelper.CallRecords().getData(where, null);
            while (data.moveToNext()) {
                // Удалить, только если нет коммента и признака любимый
                if (CRCHelper.getFavorite(data) == 0 && TextUtils.isEmpty(CRCHelper.getComment(data).trim()))
                {
                    // Even a candidate row is kept if the path it stores still points to an
                    // existing file.
                    File file_inc = new File(CRCHelper.getPathFile(data));
                    if (!file_inc.exists())
                    {
                        listDel.add(CRCHelper.getId(data));
                    }
                }
            }
        }
        finally
        {
            // Closed in finally so the cursor is released even if a helper call throws inside the
            // loop.
            if (data != null)
                data.close();
        }
        // Ids are gathered first and removed in one delete with an IN list; nothing is deleted
        // when the list is empty.
        if (listDel.size() > 0)
            mDataHelper.getDB().delete("CALL_RECORDS", Utils.genSectionIn("_id", listDel), null);
    }

    private void removeVRFilesNotExist(String[] fileListVoice)
    {
        Cursor data = null;
        // The same clean-up as removeCRFilesNotExist, for the single voice folder.
        String where = Utils.genSectionNotInStr("NameFile", fileListVoice);
        ArrayList<Integer> listDel = new ArrayList<>();
        try {
            data = mDataHelper.VoiceRecords().getData(where, null);
            while (data.moveToNext())
            {
                // Удалить, только если нет коммента и признака любимый
                if (VRCHelper.getFavorite(data) == 0 && TextUtils.isEmpty(VRCHelper.getComment(data).trim()))
                {
                    File file_inc = new File(VRCHelper.getPathFile(data));
                    if (!file_inc.exists())
                    {
                        listDel.add(VRCHelper.getId(data));
                    }
                }
            }
        }
        finally
        {
            if (data != null)
                data.close();
        }
        if (listDel.size() > 0)
            mDataHelper.getDB().delete("VOICE_RECORDS", Utils.genSectionIn("_id", listDel), null);
    }

    private void processCallRecord(String nameRecord, String path, int typeCall)
    {
        Cursor data = null;
        try {
            // Looked up by file name only; the full path is used just for parsing.
            data = mDataHelper.CallRecords().getOfNameFile(nameRecord);
            if (data.moveToFirst())
            {
                boolean fullUpdate;
                int oldID = data.getInt(data.getColumnIndex("_id"));
                int duration = data.getInt(data.getColumnIndex("DurationRec"));
                // Rows with no positive duration get a full parse. For example, a stored duration
                // of 0 gives fullUpdate true and 35 gives false.
                if (duration <= 0)
                    fullUpdate = true;
                else
                    fullUpdate = false;
                try {
                    // The stored comment is passed back in so the update keeps it, and the row is
                    // matched by the id read above.
                    ContentValues cv = mDataHelper.CallRecords().parseRecord(path, typeCall, fullUpdate, -1, -1, -1, CRCHelper.getComment(data));
                    mDataHelper.getDB().update("CALL_RECORDS", cv, "_id=?", new String[] {String.valueOf(oldID)});
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
            {
                try {
                    // A file with no row always gets a full parse and no comment.
                    ContentValues cv = mDataHelper.CallRecords().parseRecord(path, typeCall, true, -1, -1, -1, null);
                    mDataHelper.getDB().insert("CALL_RECORDS", null, cv);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        finally
        {
            if (data != null)
                data.close();
        }
    }

    private void processVoiceRecord(String nameRecord, String path)
    {
        Cursor data = null;
        try {
            data = mDataHelper.VoiceRecords().getOfNameFile(nameRecord);
            if (data.moveToFirst())
            {
                boolean fullUpdate;
                // Same steps as processCallRecord, reading the id and the duration through
                // VRCHelper.
                int oldID = VRCHelper.getId(data);
                int duration = VRCHelper.getDuration(data);
                if (duration <= 0)
                    fullUpdate = true;
                else
                    fullUpdate = false;
                try {
                    // The comment is passed in so the update keeps it.
                    ContentValues cv = mDataHelper.VoiceRecords().parseRecord(path, fullUpdate, -1, VRCHelper.getComment(data), -1, -1);
                    mDataHelper.getDB().update("VOICE_RECORDS", cv, "_id=?", new String[] {String.valueOf(oldID)});
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                try {
                    ContentValues cv = mDataHelper.VoiceRecords().parseRecord(path, true, -1, null, -1, -1);
                    mDataHelper.getDB().insert("VOICE_RECORDS", null, cv);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        finally
        {
            if (data != null)
                data.close();
        }
    }

    public void connectDB()
    {
        // Takes a fresh id on each call; disconnectDB removes whichever id was stored last.
        mIdClientDB = mDataHelper.generateIdNextClient();
        mDataHelper.addClientDB(mIdClientDB);
    }

    public void disconnectDB()
    {
        mDataHelper.removeClientDB(mIdClientDB);
    }

    public static Boolean isDataScanning()
    {
        // Reads the static flag, so it answers without a bound instance.
        return CVRDataScanService.mDataScanning;
    }
    // endregion

    // region Public nested classes
    public class CVRDataScanServiceBinder extends Binder {
        public CVRDataScanService getService()
        {
            // Returns the outer service instance, giving a bound client direct access to its
            // public methods.
            return CVRDataScanService.this;
        }
    }
    // endregion

    // region Notification methods
    public Notification generateNotification()
    {
        // A new builder on each call replaces the one that setCurProgress and the finish text use.
        mBuilder = new NotificationCompat.Builder(mContext);

        PendingIntent pendingIntent;
        Intent notifyIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        // Tapping the notification opens the app's launch activity, and SINGLE_TOP reuses it when
        // it is already on top. FLAG_UPDATE_CURRENT refreshes any existing pending intent with
        // this one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setSmallIcon(R.drawable.ic_menu_refresh)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notify_msg_DataScan))
                .setContentIntent(pendingIntent)
                .setProgress(100, 0, false);

        return mBuilder.build();
    }

    private void setCurProgress(int value) {
        mBuilder.setProgress(100, value, false);
        mNotifyManager.notify(notifyId, mBuilder.build());
    }

    private void startUpdateProgressScan()
    {
        // Removing first keeps a second start from running two tick chains at once.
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
            // Reposts itself every second with no end test, so it runs until
            // stopUpdateProgressScan or onDestroy removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    private int getPercentageProgressScan() {
        return Utils.getPercentageProgress(mAllCountFilesProcessing, mAllCountFilesProcessed);
    }
    // endregion

    private void sendBroadcastScanDataFinish(String action)
    {
        Intent intent = new Intent();
        // An action that matches none of the three leaves the broadcast with no action set.
        if (ACTION_SCAN_CALL_RECORDS.equals(action)) {
            intent.setAction(ACTION_SCAN_CALL_RECORDS_FINISH);
        } else if (ACTION_SCAN_VOICE_RECORDS.equals(action)) {
            intent.setAction(ACTION_SCAN_VOICE_RECORDS_FINISH);
        } else if (ACTION_SCAN_CALL_VOICE_RECORDS.equals(action)) {
            intent.setAction(ACTION_SCAN_CALL_VOICE_RECORDS_FINISH);
        }
        // Sent with no target component or package, so any receiver registered for the finish
        // action gets it.
        this.sendBroadcast(intent);
    }
}
