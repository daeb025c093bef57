/*
 * Deletes call and voice recordings, both the files and their database rows, once they are older
 * than a configured number of storage days and not marked favorite, and keeps AlarmManager alarms
 * set so the cleanup runs again daily. A static starter or an alarm delivers one of three actions.
 * onHandleIntent registers a database client id, reads both storage-day settings, and runs the
 * matching clear handler or handlers. It then cancels and re-arms the alarms: one combined alarm
 * when both periods are positive, otherwise a separate alarm for each positive period. Each
 * handler broadcasts a change intent, and the client id is removed at the end.
 */
package com.PelvoVia.General.Service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoClearIService extends IntentService {
	private Logger log = LoggerFactory.getLogger("AutoClearIService");

	private Context mContext;
	private CVRApplication mApp;
	private DataHelper mDataHelper;

    private static final String ACTION_CLEAR_CALL_VOICE_RECORDS = "com.PelvoVia.General.Service.action.CLEAR_CALL_VOICE_RECORDS";
    private static final String ACTION_CLEAR_CALL_RECORDS = "com.PelvoVia.General.Service.action.CLEAR_CALL_RECORDS";
    private static final String ACTION_CLEAR_VOICE_RECORDS = "com.PelvoVia.General.Service.action.CLEAR_VOICE_RECORDS";

    /**
     * Id registered with DataHelper by addClientDB at the start of each onHandleIntent and passed
     * to removeClientDB when it ends.
     */
    private int mIdClientDB = 0;
    /**
     * Storage days, re-read for every intent; zero or less disables clearing for that record type
     * and its own alarm.
     */
    private int mStorageDayCR;
    private int mStorageDayVR;

    public AutoClearIService() {
        super("AutoClearIService");
		log.debug("Выполнился конструктор AutoClearIService");
    }

    public static void startActionClearCallVoiceRecords(Context context) {
        Intent intent = new Intent(context, AutoClearIService.class);
        intent.setAction(ACTION_CLEAR_CALL_VOICE_RECORDS);
        context.startService(intent);
    }

    public static void startActionClearCallRecords(Context context) {
        Intent intent = new Intent(context, AutoClearIService.class);
        intent.setAction(ACTION_CLEAR_CALL_RECORDS);
        context.startService(intent);
    }

    public static void startActionClearVoiceRecords(Context context) {
        Intent intent = new Intent(context, AutoClearIService.class);
        intent.setAction(ACTION_CLEAR_VOICE_RECORDS);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With redelivery off, an intent is not redelivered if the process dies while handling it.
        setIntentRedelivery(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		log.debug("Начало выполнения процедуры onHandleIntent");

    	mContext = getApplicationContext();
        mApp = (CVRApplication) getApplication();
        mDataHelper = mApp.Model();
        // A fresh id is generated and registered for every handled intent, so each run holds its
        // own client entry until the end of the method.
        mIdClientDB = mDataHelper.generateIdNextClient();
        mDataHelper.addClientDB(mIdClientDB);

        if (intent != null) {
            final String action = intent.getAction();

            // Settings are read here rather than cached, so the handlers and the rescheduling
            // below follow the current values.
            mStorageDayCR = mDataHelper.CallRecSettings().getStorageDayRecords();
			mStorageDayVR = mDataHelper.VoiceRecSettings().getStorageDayRecords();
        	// True only when both periods are positive, for example 30 and 7; with 30 and 0 it is
        	// false.
        	boolean allSchedule = mStorageDayCR > 0 & mStorageDayVR > 0;

			log.debug("Действие из намерения: " + action);
			// The combined handler shows its own notification, with both counts.
			if (ACTION_CLEAR_CALL_VOICE_RECORDS.equals(action)) {
				handleActionClearCallVoiceRecords();
            } else if (ACTION_CLEAR_CALL_RECORDS.equals(action)) {
				int countDel = handleActionClearCallRecords();
                if (mDataHelper.GeneralSettings().getShowNotifyAutoClearDay())
                	showNotification(countDel, 0);
            } else if (ACTION_CLEAR_VOICE_RECORDS.equals(action)) {
				int countDel = handleActionClearVoiceRecords();
                if (mDataHelper.GeneralSettings().getShowNotifyAutoClearDay())
                    showNotification(0, countDel);
            }

        	log.debug(String.format("Флаг \"Общего расписания\" равен: %s", allSchedule));
			// Rescheduling runs after any non-null intent, whatever its action. A combined alarm
			// replaces the two separate ones, so neither record type gets its own extra run.
			if (allSchedule) {
				updateScheduleDelRecords(ACTION_CLEAR_CALL_RECORDS, false);
				log.debug("Отключили расписание запуска сервиса автоудаления записей звонков");
				updateScheduleDelRecords(ACTION_CLEAR_VOICE_RECORDS, false);
				log.debug("Отключили расписание запуска сервиса автоудаления диктофона");
				updateScheduleDelRecords(ACTION_CLEAR_CALL_VOICE_RECORDS, true);
				log.debug("Обновили (общее) расписание запуска сервиса автоудаления записей звонков и диктофона");

        	} else {
				updateScheduleDelRecords(ACTION_CLEAR_CALL_VOICE_RECORDS, false);
				log.debug("Отключии (общее) расписание запуска сервиса автоудаления записей звонков и диктофона");
				// Passing false only cancels the alarm, so a disabled type loses its schedule.
				updateScheduleDelRecords(ACTION_CLEAR_CALL_RECORDS, mStorageDayCR > 0);
				log.debug(String.format("%s расписание запуска сервиса автоудаления записей звонков",
						mStorageDayCR > 0 ? "Обновили" : "Отключили"));
				updateScheduleDelRecords(ACTION_CLEAR_VOICE_RECORDS, mStorageDayVR > 0);
				log.debug(String.format("%s расписание запуска сервиса автоудаления диктофона",
						mStorageDayVR > 0 ? "Обновили" : "Отключили"));

			}
		} else {
			log.debug("Действие равно null");
		}

		// Pairs with addClientDB above; reached for null intents too.
		mDataHelper.removeClientDB(mIdClientDB);
		log.debug("Окончание выполнения процедуры onHandleIntent");
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		log.debug("Выполнилась процедура onDestroy");
	}

    private void handleActionClearCallVoiceRecords() {
		log.debug("Запустили процедуру очистки записей звонков и диктофона");

		int countCRDel = handleActionClearCallRecords();
		int countVRDel = handleActionClearVoiceRecords();

		if (mDataHelper.GeneralSettings().getShowNotifyAutoClearDay()) {
			showNotification(countCRDel, countVRDel);
		}

		log.debug("Закончили процедуру очистки записей звонков и диктофона");
	}

    /**
     * Общие методы обработки записей в сервисе
     */
    private int handleActionClearCallRecords() {
		log.debug("Запустили процедуру очистки записей звонков");
		int countDelRec = 0;

    	// A non-positive period returns 0 without querying or broadcasting.
    	if (mStorageDayCR <= 0)
    		return countDelRec;

        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
    	// With mStorageDayCR = 7 the cutoff is the date seven days before today. Because the
    	// comparison below is strict, a record from eight days ago is selected and one from
    	// exactly seven days ago is kept.
    	calendar.add(Calendar.DATE, -mStorageDayCR);

		// The strftime codes go in as format arguments so String.format does not read them as its
		// own specifiers. The result is strftime('%Y-%m-%d', DateTimeRec) < "cutoff" and Favorite
		// = 0, a string comparison that matches date order because yyyy-MM-dd sorts lexically.
		String whereSelect = String.format("strftime('%s-%s-%s', %s) < \"%s\" and %s = 0",
				"%Y", "%m", "%d", "DateTimeRec", dtf.format(calendar.getTime()), "Favorite");

		String whereDelete = "";
		Cursor cursor = null;
		try {
			cursor = mDataHelper.CallRecords().getData(whereSelect, null);
			ArrayList<Integer> listDel = new ArrayList<>();
			while (cursor.moveToNext()) {
				// A row is queued for deletion once its file is gone, removed now or before. Rows
				// whose file could not be deleted stay in the table and are retried on the next
				// run.
				File fileRec = new File(CRCHelper.getPathFile(cursor));
				if (fileRec.delete() || !fileRec.exists()) {
					listDel.add(CRCHelper.getId(cursor));
				}
			}
			// The IN clause is built only from rows whose file is gone.
			if (listDel.size() > 0)
				whereDelete = Utils.genSectionIn("_id", listDel);
		} finally {
			// The cursor is closed before the delete runs, even when reading throws.
			if (cursor != null)
				cursor.close();
		}
		// An empty where clause is skipped on purpose, since SQLiteDatabase.delete treats it as no
		// WHERE and would remove every row.
		if (!TextUtils.isEmpty(whereDelete)) {
			countDelRec = mDataHelper.getDB().delete("CALL_RECORDS", whereDelete, null);
		}
		log.debug(String.format("Удалено записей звонков: %s шт.", countDelRec));
		log.debug("Закончили процедуру очистки записей звонков");

		// The broadcast goes out even when nothing was deleted, as long as the period is positive.
		sendBroadcastChangeCallRecords();
		return countDelRec;
	}

	/**
	 * Mirrors the call-record handler, using mStorageDayVR, VRCHelper and the VOICE_RECORDS table.
	 * Rows whose file could not be deleted stay and are retried on a later run.
	 */
	private int handleActionClearVoiceRecords() {
		log.debug("Запустили процедуру очистки записей диктофона");
		int countDelRec = 0;

		if (mStorageDayVR <= 0)
			return countDelRec;

		SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -mStorageDayVR);

		String whereSelect = String.format("strftime('%s-%s-%s', %s) < \"%s\" and %s = 0",
				"%Y", "%m", "%d", "DateTimeRec", dtf.format(calendar.getTime()), "Favorite");

		String whereDelete = "";
		Cursor cursor = null;
		try {
			cursor = mDataHelper.VoiceRecords().getData(whereSelect, null);
			ArrayList<Integer> listDel = new ArrayList<>();
			while (cursor.moveToNext()) {
				File fileRec = new File(VRCHelper.getPathFile(cursor));
				if (fileRec.delete() || !fileRec.exists()) {
					listDel.add(VRCHelper.getId(cursor));
				}
			}
			if (listDel.size() > 0)
				whereDelete = Utils.genSectionIn("_id", listDel);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (!TextUtils.isEmpty(whereDelete)) {
			countDelRec = mDataHelper.getDB().delete("VOICE_RECORDS", whereDelete, null);
		}
		log.debug(String.format("Удалено записей диктофона: %s шт.", countDelRec));
		log.debug("Закончили процедуру очистки записей диктофона");

		sendBroadcastChangeVoiceRecords();
		return countDelRec;
	}

	/**
	 * The PendingIntent is matched by component and action, so each of the three actions has its
	 * own alarm. Cancelling first means a call with enabled false removes the alarm, and one with
	 * true replaces it.
	 */
	private void updateScheduleDelRecords(String action, Boolean enabled) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(mContext, AutoClearIService.class);
		intent.setAction(action);
		PendingIntent pending = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(pending);

		if (enabled) {
			// Next run: tomorrow at 00:01
			Calendar calendar = Calendar.getInstance();
			// For example, a run at 15:30 sets the next run to 00:01:00 of the following day.
			calendar.add(Calendar.DATE, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 1);
			calendar.set(Calendar.SECOND, 0);

			// From KitKat on the alarm is one-shot and exact, and daily repetition comes from
			// every run rescheduling itself through onHandleIntent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
			} else {
				// The interval 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
						24 * 60 * 60 * 1000L, pending);
			}
		}
	}

	/**
     * Методы отправки Интентов
     */
	private void sendBroadcastChangeVoiceRecords() {
		Intent intent = new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_VOICE_RECORDS");
		sendBroadcast(intent);
	}

	private void sendBroadcastChangeCallRecords() {
		Intent intent = new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS");
		sendBroadcast(intent);
	}

	/**
     * Метод отображения уведомления
     */
	private void showNotification(int countDelCallRec, int countDelVoiceRec) {
		int allCount = countDelCallRec + countDelVoiceRec;
		// A total of zero shows no notification.
		if (allCount > 0) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
			builder.setAutoCancel(true);

			Intent notifyIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			// FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this launch intent and
			// updates its extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_rec_ok_large))
					.setSmallIcon(R.drawable.ic_stat_notify_rec_ok_small)
					.setContentTitle(getString(R.string.notify_title_AutoClearVal, allCount))
					.setContentIntent(pendingIntent);

            String contentText = "";
            // When both counts are positive the text gives the total, for example 3 + 2 gives 5.
            // Otherwise it names the one type that had deletions.
            boolean multiDel = countDelVoiceRec > 0 & countDelCallRec > 0;
            if (multiDel)
            	contentText = getString(R.string.notify_msg_RecDeleted, allCount);
            else if (countDelCallRec > 0)
                contentText = getString(R.string.cr_notify_msg_CallRecDeleted, countDelCallRec);
            else if (countDelVoiceRec > 0)
                contentText = getString(R.string.notify_msg_VoiceRecDeleted, countDelVoiceRec);
            builder.setContentText(contentText);
            builder.setTicker(contentText);

            // The expanded inbox view lists the call and voice counts on separate lines, and only
            // when both are positive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Only for multiNotifications
				if ((countDelCallRec > 0) & (countDelVoiceRec > 0)) {
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle(getString(R.string.notify_title_AutoClearVal, allCount));

					if (countDelCallRec > 0) {
						inboxStyle.addLine(getString(R.string.cr_notify_msg_CallRecDeleted, countDelCallRec));
					}
					if (countDelVoiceRec > 0) {
						inboxStyle.addLine(getString(R.string.notify_msg_VoiceRecDeleted, countDelVoiceRec));
					}
					builder.setStyle(inboxStyle);
				}
			}

			// The fixed id makes each new result replace the previous auto-clear notification
			// instead of stacking.
			Utils.getNotificationManager(mContext).notify(Const.NotificationsID.NOTIFY_AUTO_CLEAR_ID, builder.build());
		}
	}
}
