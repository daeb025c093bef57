/*
 * Runs voice recording as an Android service. onStartCommand and the notification buttons send
 * start, pause and stop actions here. startRecord creates the output file, sets up
 * DVAMediaRecorder from the voice-recorder settings, moves the service to the foreground and
 * inserts a database row. Stopping, directly or through onDestroy, fills that row in with file
 * size and duration. The recording state and current record id are static, so getServiceState,
 * getRecordId and the static notification helpers work without a bound instance. While recording,
 * an accelerometer shake listener can request marks, and a receiver rebuilds the notification when
 * asked.
 */
package com.PelvoVia.VoiceRecorder.Service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.PelvoVia.CallRecorder.Sensor.ShakeEventListener;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Service.ConfigureWidgetService;
import com.PelvoVia.General.Utils.FileUtils;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VoiceRecordItem;
import com.MelroTec.DVAMediaRecorder;
import com.MelroTec.RecorderException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VoiceRecorderService extends Service
								  implements ShakeEventListener.OnShakeListener{	
	
	/**
	 * Intent actions handled by onStartCommand; genNotification also puts them on its button
	 * intents, so a changed value affects both paths.
	 */
	public static final String ACTION_START_RECORD 	= "com.PelvoVia.action.ACTION_START_RECORD";
	public static final String ACTION_PAUSE_RECORD 	= "com.PelvoVia.action.ACTION_PAUSE_RECORD";
	public static final String ACTION_STOP_RECORD 	= "com.PelvoVia.action.ACTION_STOP_RECORD";

	//Constant
	public static final String ACTION_RECEIVER_PAUSE_RECORD			= "com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_PAUSE_RECORD";
	/**
	 * Broadcasts sent when recording starts or stops; UPDATE_NOTIFICATION is the only action this
	 * service listens for itself, through VoiceRecServReceiver.
	 */
	public static final String ACTION_RECEIVER_START_RECORD 		= "com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_START_RECORD";
	public static final String ACTION_RECEIVER_STOP_RECORD 			= "com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_STOP_RECORD";
	public static final String ACTION_RECEIVER_UPDATE_NOTIFICATION 	= "com.PelvoVia.VoiceRecorder.Service.action.ACTION_RECEIVER_UPDATE_NOTIFICATION";

	/**
	 * The code in this class only assigns RECORD and STOP; the notification helpers treat PAUSE
	 * like STOP and show the record button.
	 */
	public enum ServiceState{
		RECORD,
		PAUSE,
		STOP
	}

	/**
	 * StopRecord means recording is in progress (stop, comment, favorite and mark buttons);
	 * StartRecord shows only the record button.
	 */
	public enum NotifyButtonAction{
		StartRecord,
        StopRecord
	}

	/**
	 * Client id registered with DataHelper in onCreate and removed in onDestroy, so the model
	 * knows this service is using it.
	 */
	private int idClientDB = 0;
	/**
	 * -1 means no recording is running; getDurationRecord returns 0 in that case.
	 */
	private long mStartTimeRecord = -1;
	private DVAMediaRecorder mRecorder;
	/**
	 * Static so other components can read it through getRecordId without binding; 0 means no
	 * active record.
	 */
	private static int         mRecordId = 0;
	
	private Context		mCntx;
	private CVRApplication	mApp;
	private DataHelper		mDataHelper;

	//Sensor
	private SensorManager			mSensorManager;
	/**
	 * True only while the shake listener is registered, so onShake ignores events that arrive
	 * after unregistering.
	 */
	private boolean					mFlagRegListener;
	private Sensor					mSensor;
    private ShakeEventListener		mShakeEventListener;

	/**
	 * Item for the recording in progress; stopRecord replaces it with a fresh one so the next
	 * generateFileName finds an empty name and label.
	 */
	private VoiceRecordItem mVRItem;
	/**
	 * Static, so its value is shared by every instance and the static helpers, and it outlives a
	 * destroyed service within the same process.
	 */
	private static ServiceState mServiceState = ServiceState.STOP;
	private VoiceRecorderServiceBinder mBinder = new VoiceRecorderServiceBinder();

	private VoiceRecServReceiver mVoiceRecServReceiver;
	/**
	 * The notification options are read once in onCreate, so settings changes only apply when the
	 * service is created again.
	 */
	private boolean mTickerShow    = false;
	private boolean mBtnEditVisible		= true;
	private boolean mBtnFavVisible		= true;
	private boolean mBtnAddMarkVisible	= true;

	/**
	 * Registers a database client, caches the notification options and registers the update
	 * receiver; onDestroy undoes each of these registrations.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mCntx 		= getApplicationContext();
		mApp = (CVRApplication) getApplication();
		mDataHelper = mApp.Model();
		mVRItem 	= new VoiceRecordItem();

		idClientDB = mDataHelper.generateIdNextClient();
		mDataHelper.addClientDB(idClientDB);
		mTickerShow    	= mDataHelper.VoiceRecSettings().getTickerNotification();
		mBtnEditVisible		= mDataHelper.VoiceRecSettings().getEditNotifBtn();
		mBtnFavVisible		= mDataHelper.VoiceRecSettings().getFavNotifBtn();
		mBtnAddMarkVisible	= mDataHelper.VoiceRecSettings().getAddMarkNotifBtn();

		registerReceiver();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * START_REDELIVER_INTENT on start means that if the process is killed, the system restarts the
	 * service with the same start intent. The stop action stops the service itself, and onDestroy
	 * does the actual stopRecord.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		if(action.equals(ACTION_START_RECORD)){
			startRecord();
			return START_REDELIVER_INTENT;
		} else if (action.equals(ACTION_PAUSE_RECORD)){
			pauseRecord();
		} else if (action.equals(ACTION_STOP_RECORD)){
			stopService(new Intent(mCntx , VoiceRecorderService.class));
		}
		return START_NOT_STICKY;
	}

    /**
     * Called by ShakeEventListener. It hands the mark to VRNotifyIntService with vibration only if
     * the listener is still registered and the setting is still on.
     */
    @Override
	public void onShake() {
        if (mFlagRegListener && mDataHelper.VoiceRecSettings().getShakeAddMark()){
			Intent intent = new Intent(mCntx, VRNotifyIntService.class);
			intent.putExtra(VRNotifyIntService.IntentKey.ACTION, VRNotifyIntService.Action.AddMark);
			intent.putExtra(VRNotifyIntService.IntentKey.VIBRATION_ADD_MARK, true);
			startService(intent);
		}
	}

	/**
	 * Finishes a running recording before teardown. If the always-notification setting is on, it
	 * reposts the notification with only the record button, with the favorite flag false.
	 */
	@Override
	public void onDestroy() {
		if (mRecorder != null && mRecorder.getState() == DVAMediaRecorder.State.RECORD){
			stopRecord();
		}
		mRecordId = 0;
		unRegisterReceiver();
		if (mDataHelper.VoiceRecSettings().getAlwaysNotification()) {
			updateNotification(this, false, NotifyButtonAction.StartRecord, mTickerShow,
					mBtnEditVisible, mBtnFavVisible, mBtnAddMarkVisible);
		}
		mDataHelper.removeClientDB(idClientDB);
		super.onDestroy();
	}
	
	/**
	 * Id of the current item cast to int; after a stop this is the id of the fresh item.
	 */
	public int getIdRecord(){
		return (int)(mVRItem.getId());
	}
	
	public static int getRecordId(){
		return mRecordId;
	}
	
	/**
	 * Does nothing while already recording. The order is: create the file, prepare the chosen
	 * format, start, go foreground, insert the row, broadcast, then attach the shake sensor. Any
	 * RecorderException sets STOP, shows a toast and stops the service.
	 */
	public void startRecord(){
		if (getServiceState() != ServiceState.RECORD) {			
			if (mRecorder == null){
				mRecorder = DVAMediaRecorder.getInstance();
			}
			
			try {
				prepareOutputFile();
				final String formatFile    	= mDataHelper.VoiceRecSettings().getFormatFile();
				final int    audioSource 	= mDataHelper.VoiceRecSettings().getAudioSource();
				final int    outputFormat	= mDataHelper.VoiceRecSettings().getOutputFormat();
				final int    audioEncoder	= mDataHelper.VoiceRecSettings().getAudioEncoder();

				final boolean isStereo    		= mDataHelper.VoiceRecSettings().getStereoChanel();
				final int     samplingRate 		= mDataHelper.VoiceRecSettings().getAudioSamplingRate();
				final int     encodingBitRate	= mDataHelper.VoiceRecSettings().getAudioEncodingBitRate();

				//Prepare for recording
				if (formatFile.equals(mCntx.getString(R.string.pref_TF_AMR_k))){
					// AMR takes only source, container format and encoder. If formatFile matches
					// none of the three keys, no prepare call is made before startRecord.
					mRecorder.prepareForAmrFormat(
							audioSource,
							outputFormat,
							audioEncoder,
							mVRItem.getPath());
				} else if (formatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k))){
					// AAC uses a channel count: 2 for stereo, 1 for mono.
					int numChanel = (isStereo)? 2 : 1;

					mRecorder.prepareForMp4Format(
							audioSource,
							outputFormat,
							audioEncoder,
							numChanel,
							samplingRate,
							encodingBitRate,
							mVRItem.getPath());
				} else if (formatFile.equals(mCntx.getString(R.string.pref_TF_WAV_k))){
					// WAV takes an AudioFormat channel mask and fixed 16-bit PCM; outputFormat,
					// audioEncoder and the bit rate are not passed.
					int chanelConfig = (isStereo)?
							AudioFormat.CHANNEL_IN_STEREO :
							AudioFormat.CHANNEL_IN_MONO;
					mRecorder.prepareForWavFormat(
							audioSource,
							samplingRate,
							chanelConfig,
							AudioFormat.ENCODING_PCM_16BIT,
							mVRItem.getPath());
				}
				
				// Start recording
				mRecorder.startRecord();
				// State and start time are set only after startRecord returns, so a failing start
				// never reports RECORD.
				mServiceState	= ServiceState.RECORD;
				mStartTimeRecord = System.currentTimeMillis();
				// The foreground notification shows the recording buttons with favorite off, since
				// no database row exists yet.
				startForeground(Const.NotificationsID.NOTIFY_DICTAPHONE_ID,
						genNotification(mCntx,
                                NotifyButtonAction.StopRecord,
                                false,
                                mTickerShow,
                                mBtnEditVisible,
                                mBtnFavVisible,
                                mBtnAddMarkVisible));
				// The row is inserted once recording has started. The size and duration slots are
				// 0 here, and stopRecord fills them in.
				ContentValues 	cv = VRCHelper.createContentValues(
						mVRItem.getFileName(), mVRItem.getPath(),
						0,	mVRItem.getLabel(),	0,
						Utils.convertDateToDateDB(mVRItem.getDate()),
						0, "", 1, 1);
				// The id returned by the insert goes to both the item and the static mRecordId, so
				// both callers and the receiver can find the row.
				mVRItem.setId(mDataHelper.VoiceRecords().insertRecord(cv));
				mRecordId = (int)mVRItem.getId();
				
				sendBroadcastStartRecord();
				// The shake listener is attached only if the setting is on when recording starts.
				if (mDataHelper.VoiceRecSettings().getShakeAddMark()){
					registerReceiverSensor();
				}
			} catch (RecorderException e) {
				mServiceState = ServiceState.STOP;
				e.printStackTrace();
				// Message and hint depend on the error code. For a code not listed here, both stay
				// empty and the toast shows only a space.
				String messageErr = "", commentErr = "";
				switch (e.getCodeError()) {
					case RecorderException.CodeError.ERROR_BUFFER_SIZE:
						messageErr = getString(R.string.txt_ErrRec, mRecorder.getOutputFile());
						commentErr = getString(R.string.txt_comment_ErrRecBufferSize);
						break;
					case RecorderException.CodeError.ERROR_BUFFER_SIZE_STEREO:
						messageErr = getString(R.string.txt_ErrRec, mRecorder.getOutputFile());
						commentErr = getString(R.string.txt_comment_ErrRecBufferSizeStereo);
						break;
					case RecorderException.CodeError.ERROR_INITIALIZE_RECORDER:
						messageErr = getString(R.string.txt_ErrRec, mRecorder.getOutputFile());
						commentErr = getString(R.string.txt_comment_ErrRecDict);
						break;
					case RecorderException.CodeError.ERROR_CREATE_FOLDER:
					case RecorderException.CodeError.ERROR_CREATE_FILE:
						messageErr = e.getMessage();
						// Produces a two-step hint such as "1. <valid dir hint>.\n 2. <write
						// permission hint>." from string resources.
						commentErr = String.format(
								"1. %s.\n 2. %s.",
								mCntx.getString(R.string.txt_comment_ValidDir),
								mCntx.getString(R.string.txt_comment_CheckPermissionWrite));
						break;
					case RecorderException.CodeError.ERROR_PATH_IS_EMPTY:
						messageErr = e.getMessage();
						commentErr = mCntx.getString(R.string.txt_comment_SetDirInSettings);
						break;
					case RecorderException.CodeError.ERROR_FILE_IS_EXIST:
						messageErr = e.getMessage();
						commentErr = String.format(
								"1. %s.",
								mCntx.getString(R.string.txt_comment_DublApp));
						break;
				}
				Toast.makeText(mCntx, String.format("%s %s", messageErr, commentErr), Toast.LENGTH_LONG).show();
				stopService(new Intent(mCntx , VoiceRecorderService.class));
			}
		}
		
	}
	
	public void pauseRecord(){
		
	}
	
	/**
	 * Finishes the file and row only if the recorder is actually recording. The time, state and
	 * foreground reset always run, so calling this twice is harmless.
	 */
	public void stopRecord(){
		if (mRecorder != null
		&&  mRecorder.getState() == DVAMediaRecorder.State.RECORD){
			unregisterReceiverSensor();
			mRecorder.stopRecord();
			//Определим длину файла
			String fullPath = VRCHelper.getPathFile(mDataHelper.VoiceRecords().getOfId((int) mVRItem.getId()), true, true);
			// Duration is worked out from the finished file, not from mStartTimeRecord.
			int durationFile = Utils.calcDurationOrGetSystem(mCntx, fullPath, Utils.getNameLastElemOfPath(fullPath));
			// Fills the size (file length in bytes) and duration slots that startRecord inserted
			// as 0.
			ContentValues cvRecordDB = VRCHelper.createContentValues(null, null, new File(fullPath).length(),
						  											 null,   												 durationFile,
																	 null,   -1,														 null,
																	 0,      0);
			mDataHelper.VoiceRecords()
					   .updateRecord(cvRecordDB, (int)mVRItem.getId());
			// A fresh item makes generateFileName produce a new name for the next recording.
			mVRItem 	= new VoiceRecordItem();
			mRecordId 	= 0;

			sendBroadcastStopRecord();
		}
		mStartTimeRecord = -1;
		mServiceState = ServiceState.STOP;
		// Passing true removes the notification. With the always-notification setting it passes
		// false, so the notification stays after leaving the foreground.
		stopForeground(!mDataHelper.VoiceRecSettings().getAlwaysNotification());
	}
	
	/**
	 * Makes sure the directory exists, generates the name, builds the path and creates the empty
	 * file. Each failure is thrown with a code that startRecord turns into a user message.
	 */
	private void prepareOutputFile() throws RecorderException{
		//Обеспечение валидности директории записи
		File checkDir = new File(mDataHelper.VoiceRecSettings().getOutputDirDict());
		if (!checkDir.exists()){
			if (!checkDir.mkdirs()){
				throw new RecorderException(String.format(mCntx.getString(R.string.txt_ErrCreateDir), checkDir.getAbsolutePath()), RecorderException.CodeError.ERROR_CREATE_FOLDER);
			}
		}
		//Формирование имени файла
		generateFileName();
		//Формирование пути к файлу
        mVRItem.setPath(
                    Utils.normalDir(checkDir.getAbsolutePath()) + mVRItem.getFileName()       
               );
        //Создание файла
        if (mVRItem.getPath().equals("")){
			// An empty path is reported with its own code, which startRecord maps to a hint to set
			// the directory in settings.
			throw new RecorderException(mCntx.getString(R.string.txt_ErrPathFileEmpty), RecorderException.CodeError.ERROR_PATH_IS_EMPTY);
		} else {
			try {
				// createNewFile returns false when the file already exists, so a name clash aborts
				// the start instead of overwriting an earlier recording.
				if (!new File(mVRItem.getPath()).createNewFile()){
					// Файл уже существует
					throw new RecorderException(String.format(mCntx.getString(R.string.txt_FileIsExist), mVRItem.getPath()), RecorderException.CodeError.ERROR_FILE_IS_EXIST);
				} else {
					return;
				}
			} catch (IOException e) {
				// Ошибка создания файла
				e.printStackTrace();
				throw new RecorderException(String.format(mCntx.getString(R.string.txt_ErrCreateFile), mVRItem.getPath()), RecorderException.CodeError.ERROR_CREATE_FILE);
			}
		}
	}
	
	/**
	 * Runs only when both name and label are empty. The number comes from the SQLite autoincrement
	 * sequence for VOICE_RECORDS: seq 41 gives label "<default> (42)". No sequence row leaves 1,
	 * and a failing query gives 0, which means a label without a number.
	 */
	private void generateFileName (){
		if (TextUtils.isEmpty(mVRItem.getFileName()) && TextUtils.isEmpty(mVRItem.getLabel())){
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("[dd-MM-yyyy]_[HH-mm-ss]");
			long numberRec = 1;
			Cursor cur = null;
			try{
				cur = mDataHelper.getDB().rawQuery(String.format("SELECT seq FROM SQLITE_SEQUENCE WHERE name = '%s'", "VOICE_RECORDS"), null);
				if (cur.moveToFirst()){
					numberRec = cur.getLong(0) + 1;
				}
			} catch (Exception ex){
				numberRec = 0;
			} finally{
				if (cur != null){
					cur.close();
				}
			}
			if (numberRec > 0){
				mVRItem.setLabel(String.format("%s (%s)", getString(R.string.vr_txt_label_default_NewRecord), numberRec));
			}else{
				mVRItem.setLabel(getString(R.string.vr_txt_label_default_NewRecord));
			}
			// Gives "[label]_[dd-MM-yyyy]_[HH-mm-ss].<format setting>", with characters that
			// FileUtils rejects taken out of the label first.
			mVRItem.setFileName(
					String.format("[%s]_%s.%s",
							FileUtils.removeIllegalCVRChar(mVRItem.getLabel()),
							df.format(calendar.getTime()),  mDataHelper.VoiceRecSettings().getFormatFile()));
			// Uses the same instant as the file name; startRecord converts it for the database
			// date column.
			mVRItem.setDate(calendar.getTime());
		}
	}
	
	/**
	 * Listeners use this to learn that recording has begun and a new row exists.
	 */
	private void sendBroadcastStartRecord(){
		Intent intent = new Intent(ACTION_RECEIVER_START_RECORD);
		sendBroadcast(intent);
	}
	
	private void sendBroadcastPauseRecord(){
		Intent intent = new Intent(ACTION_RECEIVER_PAUSE_RECORD);
		sendBroadcast(intent);
	}
	
	/**
	 * Sent after the row is updated with size and duration, so listeners can read the final
	 * values.
	 */
	private void sendBroadcastStopRecord(){
		Intent intent = new Intent(ACTION_RECEIVER_STOP_RECORD);
		sendBroadcast(intent);
	}

	/**
	 * Static so activities and widgets can check the state without binding.
	 */
	public static ServiceState getServiceState(){
		return mServiceState;
	}

	/**
	 * Reports STOP before any recorder has been obtained.
	 */
	public DVAMediaRecorder.State getRecorderState(){
		return (mRecorder != null)? mRecorder.getState() : DVAMediaRecorder.State.STOP;
	}

	public DVAMediaRecorder getRecorder(){
		return mRecorder;
	}

	/**
	 * Elapsed milliseconds since start, for example 1500 for a start 1.5 s ago; 0 when
	 * mStartTimeRecord is -1.
	 */
	public int getDurationRecord(){
		return (mStartTimeRecord > 0)?
				(int) (System.currentTimeMillis() - mStartTimeRecord) : 0;
	}
	
	/**
	 * For callers without a service instance. It registers a short-lived database client around
	 * the favorite lookup for recordId, picks buttons from the static state and delegates to the
	 * overload below.
	 */
	public static void updateNotification(CVRApplication app,
                                          Context cntx,
                                          int recordId,
                                          boolean tickerShow,
										  boolean btnEditVisible,
										  boolean btnFavVisible,
										  boolean btnAddMarkVisible){
		
		DataHelper dh = app.Model();
		boolean valueFav = false;
		int idClientDB = dh.generateIdNextClient();
		dh.addClientDB(idClientDB);
		NotifyButtonAction actionsButtons = NotifyButtonAction.StopRecord;
		// PAUSE and STOP both offer the record button; only RECORD shows the stop and extra
		// buttons.
		switch (getServiceState()) {
			case RECORD:
				actionsButtons = NotifyButtonAction.StopRecord;
				break;
			case PAUSE:
				actionsButtons = NotifyButtonAction.StartRecord;
				break;
			case STOP:
				actionsButtons = NotifyButtonAction.StartRecord;
				break;
		}		
		Cursor curRecord    = dh.VoiceRecords().getOfId(recordId);
		valueFav = (VRCHelper.getFavorite(curRecord, true,true) == 1)? true : false;
		updateNotification(cntx, valueFav, actionsButtons, tickerShow, btnEditVisible, btnFavVisible, btnAddMarkVisible);
		dh.removeClientDB(idClientDB);
	}
	
	/**
	 * Posts under the same id as the foreground notification, so it replaces it rather than adding
	 * a second one. It then starts ConfigureWidgetService so widgets show the new state.
	 */
	public static void updateNotification(Context cntx,
                                          boolean  valueFav,
                                          NotifyButtonAction actionsButtons,
                                          boolean  tickerShow,
										  boolean btnEditVisible,
										  boolean btnFavVisible,
										  boolean btnAddMarkVisible){
		Utils.getNotificationManager(cntx).notify(
				Const.NotificationsID.NOTIFY_DICTAPHONE_ID,
				genNotification(cntx, actionsButtons, valueFav, tickerShow, btnEditVisible, btnFavVisible, btnAddMarkVisible));
		Intent intentUpdateWidgets = new Intent(cntx, ConfigureWidgetService.class);
		cntx.startService(intentUpdateWidgets);
    }
	
	//BROADCAST RECEIVER and other
	private void registerReceiver() {
		onRegisterReceiver(true);
	}
	
	private void unRegisterReceiver() {
		onRegisterReceiver(false);
	}
	
	/**
	 * The unregister branch checks for null and clears the field, so a second unregister does
	 * nothing.
	 */
	private void onRegisterReceiver(Boolean isReg) {
		if (isReg) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_RECEIVER_UPDATE_NOTIFICATION);
			mVoiceRecServReceiver = new VoiceRecServReceiver();
			registerReceiver(mVoiceRecServReceiver, filter);
		} else {
			if (mVoiceRecServReceiver != null){
				unregisterReceiver(mVoiceRecServReceiver);
				mVoiceRecServReceiver = null;
			}
		}
				
	}
	
	/**
	 * Rebuilds the notification when ACTION_RECEIVER_UPDATE_NOTIFICATION arrives, reading the
	 * favorite flag of the current item and using this instance's cached button options.
	 */
	private class VoiceRecServReceiver extends BroadcastReceiver {
		public VoiceRecServReceiver (){
		}
		@Override
        public void onReceive(Context context, Intent intent) {
            boolean favState = false;
            NotifyButtonAction actionsButtons = NotifyButtonAction.StopRecord;
            switch (VoiceRecorderService.getServiceState()) {
                case RECORD:
                    actionsButtons = NotifyButtonAction.StopRecord;
					break;
                case PAUSE:
                    actionsButtons = NotifyButtonAction.StartRecord;
					break;
                case STOP:
                    actionsButtons = NotifyButtonAction.StartRecord;
					break;
			}
			String action = intent.getAction();
			if(action.equals(ACTION_RECEIVER_UPDATE_NOTIFICATION)){
				Cursor curRecord = mDataHelper.VoiceRecords().getOfId((int)mVRItem.getId());
				favState = (VRCHelper.getFavorite(curRecord, true, true) == 1)? true : false;
                updateNotification(mCntx, favState, actionsButtons, mTickerShow, mBtnEditVisible, mBtnFavVisible, mBtnAddMarkVisible);
            }
        }
 	}

	/**
	 * Builds the ongoing notification, which the user cannot swipe away. Its buttons target this
	 * service (record, pause, stop) or VRNotifyIntService (comment, favorite, mark).
	 */
	public static Notification genNotification(Context cntx,
											   NotifyButtonAction actionsButtons,
                                               boolean  valueFav,
                                               boolean  tickerShow,
											   boolean  btnEditVisible,
											   boolean  btnFavVisible,
											   boolean  btnAddMarkVisible){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(cntx);
		builder.setOngoing(true);
		builder.setAutoCancel(false);

		Intent btnRecIntent = new Intent(cntx, VoiceRecorderService.class);
		Intent btnStopIntent = new Intent(cntx, VoiceRecorderService.class);
		Intent btnEditIntent = new Intent(cntx, VRNotifyIntService.class);
		Intent btnAddFavIntent = new Intent(cntx, VRNotifyIntService.class);
		Intent btnMarkIntent = new Intent(cntx, VRNotifyIntService.class);
		String textMsg;
		String btnRecLabel = "";
		String btnEditLabel = cntx.getString(R.string.notify_btn_label_AddComment);
		String btnAddFavLabel = cntx.getString(R.string.notify_btn_label_AddFav);
		String btnStopLabel = cntx.getString(R.string.vr_btn_label_Stop);
		String btnMarkLabel = cntx.getString(R.string.notify_btn_label_AddMark);

		int iconBtnEdit    = R.drawable.ic_menu_edit;
		// The colored star shows the record is a favorite; the gray one shows it is not.
		int iconBtnAddFav    = (valueFav)? R.drawable.ic_menu_favorit_color : R.drawable.ic_menu_favorite_gray_1;
		int iconBtnStop    = R.drawable.ic_menu_stop;
		int iconBtnRec    = 0;
		int iconBtnMark    = R.drawable.ic_menu_new_label;

		btnStopIntent.setAction(ACTION_STOP_RECORD);
		btnEditIntent.putExtra(VRNotifyIntService.IntentKey.ACTION, VRNotifyIntService.Action.AddComment);
		btnAddFavIntent.putExtra(VRNotifyIntService.IntentKey.ACTION, VRNotifyIntService.Action.AddFavorite);
		btnMarkIntent.putExtra(VRNotifyIntService.IntentKey.ACTION, VRNotifyIntService.Action.AddMark);
		textMsg = "";
		// Only the recording mode sets a ticker, and only when tickerShow is on.
		switch (actionsButtons){
			case StopRecord:
				btnRecIntent.setAction(ACTION_PAUSE_RECORD);
				btnRecLabel	= cntx.getString(R.string.vr_btn_label_Pause);
				iconBtnRec	= R.drawable.ic_menu_pause;
				textMsg		= cntx.getString(R.string.vr_notify_msg_ClickOpenVoiceRecord);
				if(tickerShow){
					builder.setTicker(cntx.getString(R.string.vr_notify_msg_StartRecord));
				}
				break;
			case StartRecord:
				btnRecIntent.setAction(ACTION_START_RECORD);
				btnRecLabel = cntx.getString(R.string.vr_btn_label_Rec);
				iconBtnRec	= R.drawable.ic_menu_record_red;
				textMsg		= cntx.getString(R.string.vr_notify_msg_SwipeOpenVoiceRecorderControls);
				break;
	    }
	    // Each PendingIntent gets its own request code. The three VRNotifyIntService intents
	    // differ only in extras, which PendingIntent matching ignores, so with one shared code
	    // FLAG_UPDATE_CURRENT would merge them.
	    PendingIntent btnRecPendIntent = PendingIntent.getService(cntx, 0, btnRecIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    PendingIntent btnStopPendIntent = PendingIntent.getService(cntx, 1, btnStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    PendingIntent btnEditPendIntent = PendingIntent.getService(cntx, 2, btnEditIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    PendingIntent btnAddFavPendIntent = PendingIntent.getService(cntx, 3, btnAddFavIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    PendingIntent btnMarkPendIntent = PendingIntent.getService(cntx, 4, btnMarkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Action buttons are added only on API 16 and later; older devices get just the content
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            switch (actionsButtons) {
                case StartRecord:
                    builder.addAction(iconBtnRec, btnRecLabel, btnRecPendIntent);
                    break;
                case StopRecord:
                    builder.addAction(iconBtnStop, btnStopLabel, btnStopPendIntent);
                    if (btnEditVisible) {
						builder.addAction(iconBtnEdit, btnEditLabel, btnEditPendIntent);
					}
					if (btnFavVisible) {
						builder.addAction(iconBtnAddFav, btnAddFavLabel, btnAddFavPendIntent);
					}
					if (btnAddMarkVisible) {
						builder.addAction(iconBtnMark, btnMarkLabel, btnMarkPendIntent);
					}
                    break;
            }
        }

        // Tapping the notification opens the app's launch activity with an action that selects the
        // dictaphone mode.
        Intent notificationIntent = cntx.getPackageManager().getLaunchIntentForPackage(cntx.getPackageName());
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    notificationIntent.setAction("com.PelvoVia.ACTION_SET_MODE_ACTIVITY_DICTAPHONE");
	    
	    PendingIntent contentIntent = PendingIntent.getActivity(cntx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    builder.setLargeIcon(BitmapFactory.decodeResource(cntx.getResources(), R.drawable.ic_stat_notify_rec_ok_large))
	    	   .setSmallIcon(R.drawable.ic_stat_notify_rec_ok_small)
	    	   .setContentTitle(cntx.getString(R.string.app_name_Dictaphone))
	    	   .setContentText(textMsg)
	    	   .setContentIntent(contentIntent);
	    return builder.build();
	}

	/**
	 * Gets the sensor manager and listener lazily. The listener keeps the shake settings it was
	 * built with for as long as this instance lives. The flag is set only if an accelerometer
	 * exists.
	 */
	private void registerReceiverSensor(){
		if (mSensorManager == null){
			mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		}
		if (mShakeEventListener == null){
			mShakeEventListener = new ShakeEventListener(this,
					mDataHelper.GeneralSettings().getShakeSensitivityValue(),
					mDataHelper.GeneralSettings().getShakeNumberMovements(),
					mDataHelper.GeneralSettings().getShakeDuration());
		}
        if (mSensorManager != null){
        	mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        	// проверяем доступность акселерометра
        	if (mSensor != null){
        		// устанавливаем слушателя события SensorEvent
        		mSensorManager.registerListener(mShakeEventListener, mSensor, SensorManager.SENSOR_DELAY_UI);
				mFlagRegListener = true;
        	}
        }
	}
	
	/**
	 * Clearing the manager makes the next registration fetch it again; clearing the flag makes
	 * onShake ignore late events.
	 */
	private void unregisterReceiverSensor(){
		if (mSensorManager != null){
			// снимаем слушателя акселерометра
			mSensorManager.unregisterListener(mShakeEventListener);
			mSensorManager = null;
			mFlagRegListener = false;
		}
	}

	/**
	 * Bound clients get the service instance itself and call its public methods directly.
	 */
	public class VoiceRecorderServiceBinder extends Binder {
		public VoiceRecorderService getService(){
			return VoiceRecorderService.this;
		}
	}
}
