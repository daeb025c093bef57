package com.PelvoVia.General.Service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import java.io.IOException;
import java.util.ArrayList;

//------------------------------------------------------------------------------------------------------------------
//----      Сервис для воспроизведения любых записей                                                            ----
//------------------------------------------------------------------------------------------------------------------
public class PlayerService extends Service implements MediaPlayer.OnCompletionListener {
	// TODO --- Константы ---
	public static class IntentKey {
		public static final String ID_RECORD            = "ID_RECORD";
		public static final String TYPE_RECORD          = "TYPE_RECORD";
		public static final String CURRENT_POSITION_PLAY= "CURRENT_POSITION_PLAY";		
	}
	public static class Action {
		public static final String PLAY     = "com.PelvoVia.Intent.action.ACTION_PLAY";
		public static final String PAUSE    = "com.PelvoVia.Intent.action.ACTION_PAUSE";
		public static final String CONTINUE = "com.PelvoVia.Intent.action.ACTION_CONTINUE";
		public static final String STOP     = "com.PelvoVia.Intent.action.ACTION_STOP";
	}
	// TODO --- Переменные ---
	private Context      mContext       = null;
    private CVRApplication  mApp           = null;
    private DataHelper   mDataHelper    = null;
    private AudioManager mAudioManager  = null;
    private AFListener 	 mAfListener	= null;    
    private MediaPlayer	 mPlayer 		= null;
    private PlayState	 mPlayState		= PlayState.Stopped;    
    private InfoPlayRecord mInfoPlayRecord = null;
    private int 		 mIdClientDB 	= 0;
    private ArrayList<PlayerServiceListener> mListListener = null;	
    // TODO --- Переменные для поддержки бинда ---
    private PlayerServiceBinder mBinder    = new PlayerServiceBinder(); 
    private int                 mBindCount = 0;
	//------------------------------------------------------------------------------------------------------------------
	// TODO --- Стандартные методы жизненного цикла сервиса ---
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind, rebind and unbind changes the count that decides between stopping the
		// service and only leaving foreground, so the notification is refreshed right after.
		mBindCount++;
        // Обновляем нотификацию (возможно отобразиться)
        updateNotification();
		return mBinder;
	}
    @Override
    public void onRebind(Intent intent) {
        mBindCount++;
        // Обновляем нотификацию (возможно отобразиться)
        updateNotification();
        super.onRebind(intent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        mBindCount--;
        // Обновляем нотификацию (возможно исчезнит)
        updateNotification();
        // Returning true asks the system to call onRebind on the next bind, which keeps mBindCount
        // in step with the clients.
        return true;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();	
		// Инициализируем переменные сервиса
		mContext       = getApplicationContext();
        mApp           = (CVRApplication)getApplication();
		mDataHelper    = mApp.Model(); 
		mAudioManager  = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Добавляем клиента в БД
		mIdClientDB = mDataHelper.generateIdNextClient();
		mDataHelper.addClientDB(mIdClientDB);
		// Создаем экземпляры необходимых классов
		mPlayer		   = new MediaPlayer();
		mAfListener    = new AFListener();
		mPlayer.setOnCompletionListener(this);
		mInfoPlayRecord = new InfoPlayRecord();
		mListListener = new ArrayList<PlayerServiceListener>();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Определяем полученное действие
        String action = intent.getAction();
        // Intents with no action or an unknown action only start the service and change nothing.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(Action.PLAY)) {
                // Начинаем воспроизведение выбраной записи
                actionStartPlay(intent.getIntExtra(IntentKey.ID_RECORD, 0),
                                intent.getIntExtra(IntentKey.CURRENT_POSITION_PLAY, 0),
                                intent.getIntExtra(IntentKey.TYPE_RECORD, -1));                
            } else if (action.equals(Action.PAUSE)) {
                // Приостанавливаем воспроизведение записи
                actionPausePlay();              
            } else if (action.equals(Action.CONTINUE)) {
                // Продолжаем воспроизведение записи
                actionContinuePlay();                
            } else if (action.equals(Action.STOP)) {
                // Останавливаем воспроизведение записи
                actionStopPlay();    
            }
        }
		// START_NOT_STICKY keeps the system from restarting the service after it is killed, so a
		// playing record is not resumed and intent is never null on a redelivery.
		return START_NOT_STICKY;
	}	
	@Override
    public void onDestroy() {  
        // Останавливаем воспроизведение
        actionStopPlay();
        // Освобождаем ресурсы плеера
        if (this.mPlayer != null) {
            mPlayer.release();
        }
        // Освобождаем фокус воспроизведения
        abandonAudioFocus();
        // Удаляем все эвент листнеры которые могли остаться
        clearPlayerServiceListener();
        // Удаляем клиента из БД
        mDataHelper.removeClientDB(mIdClientDB);
        super.onDestroy();
    }
	//------------------------------------------------------------------------------------------------------------------
	// TODO --- Методы получения и освобождения аудиофокуса ---
	private int requestAudioFocus() {
		return mAudioManager.requestAudioFocus(mAfListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}	
	private void abandonAudioFocus() {
		mAudioManager.abandonAudioFocus(mAfListener);
	}
    // TODO --- Методы для остановки сервиса ---
    private void stopServiceOrStopForeground() {
        // With no bound clients the service stops itself; while a client is still bound it only
        // drops foreground and its notification, so the binder stays valid.
        if (mBindCount == 0) {            
            // Останавливаем сам сервис
            stopService(new Intent(mContext, PlayerService.class));
        } else {
            // Делаем сервис не Foreground
            stopForeground(true);
        }
    }
	//------------------------------------------------------------------------------------------------------------------    
	// TODO --- Методы Добавления/Удаления Экземпляров Класса Слушателей Событий Плеера ---
	public void addPlayerServiceListener(PlayerServiceListener listener) {
		mListListener.add(listener);
	}
	public void removePlayerServiceListener(PlayerServiceListener listener) {
		mListListener.remove(listener);
	}
	private void clearPlayerServiceListener() {
		mListListener.clear();
	}	
	//------------------------------------------------------------------------------------------------------------------    
	// TODO --- Методы Работы Плеера ---	
	// Вспомогательный метод для получения путей к файлу записи
	private void prepareDataForPlayer() {
		// Type 1 is a call recording and type 2 is a dictaphone recording; any other value empties
		// PathFile, and actionStartPlay treats an empty path as an error.
		switch (mInfoPlayRecord.TypeRecord) {
		case Const.TypeRecord.CALL_RECORD:
			// TODO --- Обработка Записи Телефонного Звонка ---
			mInfoPlayRecord.PathFile =
				CRCHelper.getPathFile(mDataHelper.CallRecords().getOfId(mInfoPlayRecord.Id), true, true);
			break;
			// TODO --- Обработка Записи Диктофона ---
		case Const.TypeRecord.DICTAPHONE_RECORD:
			mInfoPlayRecord.PathFile =
				VRCHelper.getPathFile(mDataHelper.VoiceRecords().getOfId(mInfoPlayRecord.Id), true, true);
			break;		
		default:
			mInfoPlayRecord.PathFile = "";
			break;
		}
	}
    // Метод начала воспроизведения записи
	public void actionStartPlay(int idRecord, int curPos, int modeRecord) {
		// Проверяем входной параметр
		if (idRecord < 1) return;
        boolean isError = false;
		// Заполняем класс-контейнер для хранения данных о записи
		mInfoPlayRecord.Id = idRecord;
		mInfoPlayRecord.TypeRecord = modeRecord;
		// Получаем данные о записи для плеера
		prepareDataForPlayer();
		// Программируем плеер на воспроизведение выбраной записи
		mPlayer.reset();
		// An empty path covers both an unknown record type (prepareDataForPlayer empties the field)
		// and a record that resolves to no file; either one takes the error branch
		// below.
		isError = TextUtils.isEmpty(mInfoPlayRecord.PathFile); // Определяем успешность операции
		// Only IOException is caught here; other exceptions thrown by setDataSource, prepare,
		// seekTo or start leave this method without running the error cleanup.
		if (!isError) try {
			// Выполняем все действия в блоке try, чтоб отловить возможную ошибку
			// в процессе воспроизведения записи
			mPlayer.setDataSource(mInfoPlayRecord.PathFile);
			mPlayer.prepare();            
			// A saved position of 0 or less starts from the beginning, so callers can pass 0 when
			// there is nothing to resume.
			if (curPos > 0) { // Проверяем, нужно ли нам начать воспроизведение с конкретной позиции
				mPlayer.seekTo(curPos);
			}
			// Audio focus is requested after start() and its result is ignored, so playback
			// continues even when focus is refused.
			mPlayer.start();
			// Получаем аудиофокус
			requestAudioFocus();
			// Меняем статус плеера
			setPlayState(PlayState.Playing);			
		} catch (IOException ex) {
			// В случае возникновения ошибки помечаем ее
			ex.printStackTrace();
			isError = true;
		}
		// The error path runs whether the path was empty or the player threw, and it always ends
		// by trying to stop the service or drop foreground.
		if (isError) {
			// Если в процессе воспроизведения возникла ошибка, то 
			// 1) Освобождаем аудио фокус
			abandonAudioFocus(); 
			// 2) Перезапускаем плеер и возвращаем ему состояние простоя
			mPlayer.reset();
			setPlayState(PlayState.Stopped);
            // 3) Сообщаем в listeners что возникла ошибка воспроизведения записи
			for (int i = 0; i < mListListener.size(); i++) {
				mListListener.get(i).OnErrorPlay(); 
			}
            // 4) Предпринимаем попытку остановить сам сервис
            stopServiceOrStopForeground();
		} else {
            // если все нормально, то обновляем нотификацию
            updateNotification();
        }
	}
    // Метод приостановки записи
	public void actionPausePlay() {
		if (mPlayer.isPlaying()) {
			// Приостанавливаем воспроизведение
			mPlayer.pause();
			// Отдаем фокус воспроизведения
			abandonAudioFocus();
			// меняем статус плеера
			setPlayState(PlayState.Paused);
            // обновляем нотификацию
            updateNotification();
		}
	}	
    // Метод продолжения воспроизведения записи
	public void actionContinuePlay() {
		// Continuing only works from Paused. A Stopped player has no prepared source, so it needs
		// a new PLAY instead.
		if (getPlayState() == PlayState.Paused) {
			// Если до этого мы приостановили воспроизведение то запускаем его снова
			mPlayer.start();
			// Запрашиваем фокус воспроизведения
			requestAudioFocus();
			// меняем статус плеера
			setPlayState(PlayState.Playing);
            // обновляем нотификацию
            updateNotification();
		}
	}
    // Метод остановки воспроизведения записи
	public void actionStopPlay() {
		// stop() is only called in a started or paused state; calling it while idle after reset()
		// would put MediaPlayer into its error state.
		if (getPlayState() == PlayState.Paused ||
			getPlayState() == PlayState.Playing) {
			// Останавливаем воспроизведение
			mPlayer.stop();
			// Отдаем фокус воспроизведения
			abandonAudioFocus();
			// меняем статус плеера
			setPlayState(PlayState.Stopped);
            // обновляем нотификацию
            updateNotification();
		}
	}
	//------------------------------------------------------------------------------------------------------------------    
	// TODO --- Методы Доступа к Внутренним Данным Класса ---
	public int getIdPlayRecord() {
		return mInfoPlayRecord.Id;
	}
    public int getTypePlayRecord() {
        return mInfoPlayRecord.TypeRecord;
    }
	public String getPathFilePlayRecord() {
		return mInfoPlayRecord.PathFile;
	}
	public PlayState getPlayState() {
		return mPlayState;
	}
	private void setPlayState(PlayState playState) {
		// Listeners are told only about real transitions, so setting the same state again sends no
		// event.
		Boolean notify = (mPlayState != playState); // изменяется ли статус
		mPlayState = playState;
		if ( notify ) {
			for (int i = 0; i < mListListener.size(); i++) {
				mListListener.get(i).OnChangeState(mPlayState);
			}
		}		
	}
	public MediaPlayer getMediaPlayer() {
		return mPlayer;
	}
	//------------------------------------------------------------------------------------------------------------------
    // TODO --- Обработчик завершения воспроизведения записи
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Меняем состояние плеера
		setPlayState(PlayState.Stopped);
		// Отдаем аудиофокус
		abandonAudioFocus();		
		// Событие завершения воспроизведения записи
		for (int i = 0; i < mListListener.size(); i++) {
			mListListener.get(i).OnCompletionPlay();
		}
        // Останавливаем сервис, либо переводим его в background
        stopServiceOrStopForeground();
	}
	//------------------------------------------------------------------------------------------------------------------
    // TODO --- Обработчик изменения фокуса воспроизведения аудио
	private class AFListener implements AudioManager.OnAudioFocusChangeListener {
		public AFListener() {}
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			// Every kind of focus loss pauses, including the duckable one, and gaining focus back
			// never resumes on its own; the user must continue.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Приостановили воспроизведение аудио до получения аудиофокуса обратно
				actionPausePlay();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Приостановили воспроизведение аудио до получения аудиофокуса обратно
				actionPausePlay();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// Потеряли аудиофокус надолго.
				actionPausePlay();
				break;
			default:
				break;
			}
		}
	}
	//------------------------------------------------------------------------------------------------------------------
    // TODO --- Методы для работы с нотификациями ---
    private void startForeground() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);        
        builder.setOngoing(true);          // Помечаем нотификацию как постоянную
        builder.setAutoCancel(false);      // Помечаем не реагировать на нажатие (закрывать нотификацию)
        // Подготавливаем PendingIntent для запуска нашего приложения
        Intent notifyIntent =
                getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launch intent is taken for this app's own package and is assumed to be non-null,
        // which means the app needs a launcher activity.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        switch (mInfoPlayRecord.TypeRecord) {
        case Const.TypeRecord.CALL_RECORD: // Если воспроизводим запись телефонного звонка
            // то отображаем интерфейс менеджера телефонных звонков
            notifyIntent.setAction("com.PelvoVia.ACTION_SET_MODE_ACTIVITY_CALL_RECORDS");
            break;
        case Const.TypeRecord.DICTAPHONE_RECORD: // Иначе отображаем интерфейс диктофона
            notifyIntent.setAction("com.PelvoVia.ACTION_SET_MODE_ACTIVITY_DICTAPHONE");
            break;
        }
        // Собственно PendingIntent для нотификации        
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        mContext, 0, notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // --- Подготавливаем кнопки нотификации ---
        // Подготавливаем Intent-ы для кнопок
        Intent btnPlayIntent = new Intent(mContext, PlayerService.class);
        Intent btnStopIntent = new Intent(mContext, PlayerService.class);
        btnStopIntent.setAction(com.PelvoVia.General.Service.PlayerService.Action.STOP);
        // Локальные переменные для описания кнопки Play/Pause
        String labelBtnPlay = "";
        int iconBtnPlay = 0;
        // Подготавливаем кнопку "Стоп"
        String labelBtnStop = mContext.getString(R.string.vr_btn_label_Stop);
        int iconBtnStop = R.drawable.ic_menu_stop;
        // Отображаем нотификацию в соответствии с состоянием плеера
        switch ( getPlayState() ) {
        case Playing:
            btnPlayIntent.setAction(Action.PAUSE);
            labelBtnPlay = mContext.getString(R.string.vr_btn_label_Pause);
            iconBtnPlay = R.drawable.ic_menu_pause;
            break;
        case Paused:
        // In foreground, Stopped shows Continue, which does nothing while stopped; in practice
        // updateNotification never builds the notification in that state.
        case Stopped:
            btnPlayIntent.setAction(Action.CONTINUE);
            labelBtnPlay = mContext.getString(R.string.notify_btn_label_Play);
            iconBtnPlay = R.drawable.ic_menu_play;
            break;
        }            
        // Подготавливаем "PendingIntent" для кнопок
        PendingIntent btnPlayPendIntent =
            PendingIntent.getService(
            	mContext, 0, btnPlayIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent btnStopPendIntent =
            PendingIntent.getService(
            	mContext, 1, btnStopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Проверка версии API для кнопок нотификации
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Добавляем кнопки "Play" и "Stop" в нотификацию
            builder.addAction(iconBtnPlay, labelBtnPlay, btnPlayPendIntent);
            builder.addAction(iconBtnStop, labelBtnStop, btnStopPendIntent);
        }
        // Формируем нотификацию
        builder
            .setSmallIcon(R.drawable.ic_menu_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notify_msg_DefTextPlayer))
            .setContentIntent(pendingIntent);
        // Запускаем сервис как foreground
        startForeground(Const.NotificationsID.NOTIFY_PLAYER_ID, builder.build());
    }
    /**
     * Playing always keeps the service in foreground. Paused stays in foreground only when no
     * client is bound, so playback controls remain reachable without the UI. Stopped always stops
     * the service or leaves foreground.
     */
    public void updateNotification() {
        switch (getPlayState()) {
        case Playing:                
            // Обновляем нотификацию
            startForeground();                
            break;                    
        case Paused:
            if (mBindCount == 0) {
                // Обновляем нотификацию
                startForeground();
            } else {
                // Останавливаем сервис, либо переводим его в background
                stopServiceOrStopForeground();
            }
            break;
        case Stopped:                
            // Останавливаем сервис, либо переводим его в background
            stopServiceOrStopForeground();                
            break;
        }
    }
	//------------------------------------------------------------------------------------------------------------------
    // TODO --- Классы, Интерфейсы и Перечисления проекта ---
	// Состояния плеера
	public enum PlayState {
		Stopped,
		Playing,
		Paused
	}
	// Класс-контейнер хранения данных о записи
	private class InfoPlayRecord {
		public int	   Id;
		public int	   TypeRecord;
		public String  PathFile;
		public InfoPlayRecord() {
			// An Id of 0 means no record; actionStartPlay rejects ids below 1, so a valid record
			// id is always 1 or more.
			Id			= 0;
			TypeRecord	= 0;
			PathFile	= "";
		}
	}
	// Экземпляр класс PlayerService
	public class PlayerServiceBinder extends Binder {
        /**
         * Clients in the same process get the service instance directly and may call its public
         * action methods and listener registration.
         */
        public PlayerService getService() {
			return PlayerService.this;
		}
	}
    // Интерфейсы событий Сервиса
	public interface PlayerServiceListener {
        /**
         * Listeners are called on whatever thread triggers the change, either the main thread for
         * service callbacks or the caller's thread for direct binder calls.
         */
        void OnChangeState(PlayState playState); // событие изменения статуса работы плеера
		void OnCompletionPlay();                 // событие завершения воспроизведения записи
        void OnErrorPlay();                      // событие ошибки воспроизведения записи
	}
}
