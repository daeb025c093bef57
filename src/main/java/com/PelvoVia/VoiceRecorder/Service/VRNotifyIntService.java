/*
 * onHandleIntent only checks that the recorder is recording, then binds it with a new
 * RecordConnection that holds the request's action and vibration flag. The work happens later, in
 * onServiceConnected on the main thread, after onHandleIntent has returned. There the connection
 * reads the recorder's current record id. When the id is positive it opens the editor, flips the
 * favourite flag in the database, or inserts a mark at the recorder's current duration. The
 * favourite and mark paths then broadcast updates to the notification, the record lists and the
 * widgets.
 */
package com.PelvoVia.VoiceRecorder.Service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Activity.VREditActivity;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import java.lang.reflect.Method;

/**
 * Handles the dictaphone notification's, the widget's and the shake's actions on the record being
 * recorded: 3 opens the editor, 4 toggles the favourite, 5 adds a mark at the current time. The
 * recorder service is bound through the application context, so the connection outlives this
 * service; the action runs once it is connected and the binding is then dropped.
 */
public class VRNotifyIntService extends IntentService {

	public static class Action {
		/**
		 * ConfigureWidgetService derives PendingIntent request codes 2 to 4 from these three
		 * values, so changing them changes those codes.
		 */
		public static final int AddComment = 3;
		public static final int AddFavorite = 4;
		public static final int AddMark = 5;
	}

	public static class IntentKey {
		public final static String ACTION = "ACTION";
		public final static String VIBRATION_ADD_MARK = "VIBRATION_ADD_MARK";
	}

	private Context mContext;

	public VRNotifyIntService() {
		super("VRNotifyIntService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The application context is kept because it is cast to CVRApplication later. Binding with
		// flags 0, without BIND_AUTO_CREATE, does not create the recorder service; the connection
		// is made only while that service exists.
		mContext = getApplicationContext();
		// Only a recording has a record to act on.
		if (VoiceRecorderService.getServiceState() == VoiceRecorderService.ServiceState.RECORD)
			mContext.bindService(new Intent(mContext, VoiceRecorderService.class),
					new RecordConnection(intent.getIntExtra(IntentKey.ACTION, 0),
							intent.getBooleanExtra(IntentKey.VIBRATION_ADD_MARK, false)), 0);
	}

	/** One connection a request, so each keeps its own action. */
	private class RecordConnection implements ServiceConnection {
		private final int mAction;
		private final boolean mVibrationAddMark;

		RecordConnection(int action, boolean vibrationAddMark) {
			mAction = action;
			mVibrationAddMark = vibrationAddMark;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Any other binder skips the action but still reaches the unbind below.
			if (service instanceof VoiceRecorderService.VoiceRecorderServiceBinder) {
				VoiceRecorderService recServ = ((VoiceRecorderService.VoiceRecorderServiceBinder) service).getService();
				int idRecord = recServ.getIdRecord();
				// An id of zero or less means there is no record to act on, so nothing is done.
				if (idRecord > 0) {
					// An unknown action, including 0 from a missing extra, matches no case and
					// does nothing.
					switch (mAction) {
						case Action.AddComment:
							startVREditActivity(idRecord);
							break;
						case Action.AddFavorite:
							switchFavorite(idRecord);
							break;
						case Action.AddMark:
							addMark(idRecord, recServ.getDurationRecord(), mVibrationAddMark);
							break;
					}
				}
			}
			// Unbinding right after the single action means each request holds the binding only
			// for this callback.
			mContext.unbindService(this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	}

	private void startVREditActivity(int idRecord) {
		// Collapses the status bar so the editor is seen; the methods are hidden, so a failure is
		// only logged.
		try {
			Object sbservice = mContext.getSystemService("statusbar");
			Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
			// Android 4.2 (API 17) and later use collapsePanels; earlier releases use collapse.
			Method showsb = statusbarManager.getMethod(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? "collapsePanels" : "collapse");
			showsb.invoke(sbservice);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intentEditActivity = new Intent(mContext, VREditActivity.class);
		// The context is not an activity, so the new-task flag is required to start one.
		intentEditActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentEditActivity.putExtra(VREditActivity.IntentKey.EXT_ID_RECORD, idRecord);
		mContext.startActivity(intentEditActivity);
	}

	private void switchFavorite(int idRecord) {
		DataHelper dh = ((CVRApplication) mContext).Model();
		int idClientDB = dh.generateIdNextClient();
		dh.addClientDB(idClientDB);
		// Reads the current flag; only a value of 1 counts as favourite.
		boolean favorite = VRCHelper.getFavorite(dh.VoiceRecords().getOfId(idRecord), true, true) == 1;
		// Writes the opposite flag: a favourite record gets 0, any other gets 1.
		ContentValues values = VRCHelper.createContentValues(null, null, -1L, null, -1, null, favorite ? 0 : 1, null, -1, -1);
		// The toast and broadcasts happen only if a row changed; the client id is removed either
		// way.
		if (dh.VoiceRecords().updateRecord(values, idRecord) > 0) {
			Toast.makeText(mContext, favorite ? R.string.vr_msg_DelRecFavoriteOne : R.string.vr_msg_AddRecFavoriteOne, Toast.LENGTH_SHORT).show();
			sendUpdates();
		}
		dh.removeClientDB(idClientDB);
	}

	private void addMark(int idRecord, int durRec, boolean vibrationAddMark) {
		CVRApplication app = (CVRApplication) mContext;
		DataHelper dh = app.Model();
		int idClientDB = dh.generateIdNextClient();
		dh.addClientDB(idClientDB);
		boolean allowed = true;
		// The free version keeps one mark a record.
		if (Utils.isVoiceRecFree(app.getTypeApplication())) {
			Cursor cursor = dh.VoiceRecordsComments().getOfVoiceRecordId(idRecord);
			// In the free variant any existing mark on the record blocks a new one.
			allowed = cursor.getCount() == 0;
			cursor.close();
		}
		if (!allowed) {
			Toast.makeText(mContext, R.string.msg_OnlyOneMarks, Toast.LENGTH_LONG).show();
		} else if (dh.VoiceRecordsComments().insertRecord(VRCCHelper.createContentValues(idRecord, durRec, "")) > 0) {
			if (vibrationAddMark)
				((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(70);
			Toast.makeText(mContext, mContext.getString(R.string.vr_msg_MarkAdded, Utils.convertTimeUnixToNormal(durRec)), Toast.LENGTH_SHORT).show();
			sendUpdates();
		}
		dh.removeClientDB(idClientDB);
	}

	private void sendUpdates() {
		mContext.sendBroadcast(new Intent(VoiceRecorderService.ACTION_RECEIVER_UPDATE_NOTIFICATION));
		mContext.sendBroadcast(new Intent(com.PelvoVia.General.OtherClasses.Intent.ACTION_CHANGE_VOICE_RECORDS));
		// The widget broadcast has no widget id and sets EXTRA_UPDATE_ALL, asking for all widgets
		// to be redrawn.
		Intent update = new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_UPDATE_WIDGET");
		update.putExtra("EXTRA_UPDATE_ALL", true);
		mContext.sendBroadcast(update);
	}
}
