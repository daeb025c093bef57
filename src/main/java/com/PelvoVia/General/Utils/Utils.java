/*
 * Gathers stateless static helpers for an Android audio recorder: storage paths and write probes,
 * duration, size and date formatting, reading durations from the media database or by decoding a
 * file, contact lookups by phone number, MediaRecorder source, encoder and format lists per API
 * level, SQL in-list clauses, sharing and store intents, logback setup and checks on the
 * application type. No method keeps state between calls; those taking a Context or Activity query
 * resources or system services each time. Durations travel as milliseconds, and
 * convertTimeToTimeDB_MS writes the same UTC "HH:mm:ss.SSS" text that convertTimeDbMsToNormal
 * reads back.
 */
package com.PelvoVia.General.Utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.text.TextUtils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.Core.CVRApplication.TypeApplication;
import com.PelvoVia.General.Settings;
import com.PelvoVia.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.LoggerFactory;

/**
 * String.format is called without a Locale throughout, so numbers and decimals follow the device's
 * default locale.
 */
@SuppressLint("DefaultLocale")
public class Utils {
	
	// пути
	public static String getDefaultPath(Context context){
		// Joins the external storage root, given a trailing slash by normalDir, with the
		// ".CVRecorder" folder name; the folder is not created here.
		return String.format("%s%s", normalDir(Environment.getExternalStorageDirectory().getAbsolutePath()), ".CVRecorder");
	}
	/**
	 * Returns the ".CVRecorder" folder inside the second app-specific external files directory and
	 * creates it when missing; when the device reports only one such directory, the empty string
	 * is returned.
	 */
	public static String getDefaultExternalFilesDirKitKat(Context context){
		String path = "";
		File[] files = context.getExternalFilesDirs(null);
		// пути сохранения
		if (files.length>1){
			path = String.format("%s%s", normalDir(files[1].getAbsolutePath()),".CVRecorder");
			File f = new File(path);
			// The result of mkdirs is not checked, so the path is returned even if the folder
			// could not be made.
			if (!f.exists())	f.mkdirs();
		}
		return path;
	}
	// проверка записи по определенному пути, true - если есть доступ на запись
	public static boolean checkWritePath(Context context, String path){
		boolean result = false;
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
			result = new File(path).canWrite();
		} else {
			try {
				File f = new File(normalDir(path),"DemoFile.txt");
				f.createNewFile();
				f.delete();
				result = true;				
			} catch (IOException e) {
			}
		}
		return result;
	}
	/**
	 * Turns backslashes into slashes and makes sure of one trailing slash, e.g. "C:\rec\a" becomes
	 * "C:/rec/a/" and "a/" stays "a/"; null is returned unchanged.
	 */
	public static String normalDir(String str){
		if (str!=null){
			str = str.replace('\\', '/');
			if (!str.substring(str.length()-1, str.length()).equals("/")){
				str = str+"/";
			}
		}
		return str;
	}
	/**
	 * Cuts everything from the last slash on, e.g. "a/b/c.mp3" gives "a/b" and "/x" gives ""; a
	 * path without a slash is returned as is, with backslashes converted.
	 */
	public static String getDirOfPath(String path){
		int index;
		path = path.replace('\\', '/');
		index = path.lastIndexOf('/');
		if (index>=0) { path = path.substring(0, index); }
		return path;
	}
	/**
	 * Returns the last path element, ignoring one trailing slash: "a/b/c.mp3" gives "c.mp3",
	 * "a/b/" gives "b".
	 */
	public static String getNameLastElemOfPath(String path){
		int index;
		path = path.replace('\\', '/');
		index = path.lastIndexOf('/');
		if (index>=0) { 
			// Dropping the trailing slash first keeps a directory path from giving an empty name.
			if (index==path.length()-1){
				path = path.substring(0, path.length()-1);
			}
			index =  path.lastIndexOf('/');
			path = path.substring(index+1,path.length()); 
		}
		return path;
	}
	/**
	 * The extension keeps its dot, e.g. "rec.amr" gives ".amr"; a name without a dot gives "".
	 */
	public static String getFileFormat(String nameFile){
		String format="";
		int index = nameFile.lastIndexOf('.');
		if (index>=0){
			format = nameFile.substring(index,nameFile.length());
		}
		return format;
	}
	public static String getNameFileNoFormat(String nameFile){
		String name;
		String format = getFileFormat(nameFile);
		// Only the final extension is cut off, so "a.mp3.mp3" becomes "a.mp3".
		name = nameFile.substring(0, nameFile.length() - format.length());
		return name;
	}
	
	// таймлайн
	public static String convertTimeUnixToNormal(int time){
    	int sec = (time/1000);
    	int min = sec/60;
		if (time >= 3600000) {
    		return String.format("%02d:%02d:%02d", sec/3600, min%60, sec%60);
    	} else {
    		return String.format("%02d:%02d", min, sec%60);
    	}
    }
	/**
	 * Parses "HH:mm:ss.SSS" in UTC so that getTime returns the plain millisecond length with no
	 * local zone offset; "01:02:05.500" gives 3725500 and so "01:02:05". Text that does not parse
	 * yields "".
	 */
	public static String convertTimeDbMsToNormal(String time){
		SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS");
		tf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dt;
		try {
			dt = tf.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		long mills = dt.getTime();
		long secs = mills/1000;
    	long min = secs/60;
    	if (mills >= 3600000L) {
    		return String.format("%02d:%02d:%02d", secs/3600, min%60, secs%60);
    	} else {
    		return String.format("%02d:%02d", min, secs%60);
    	}
	}
	/**
	 * Decodes the file with MediaPlayer to read its length; any failure in setDataSource or
	 * prepare leaves 0, and the player is released in either case because the catch swallows the
	 * error.
	 */
	public static int calculateDuration(String sourcePath){
		int durationMS = 0;
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(sourcePath);
			mp.prepare();
			durationMS = mp.getDuration();
		} catch (Exception e) { 
			
		}
		mp.release();
		return durationMS;	
	}
	/**
	 * Looks the file up in MediaStore by display name and returns its DURATION column in
	 * milliseconds, or 0 when no row matches.
	 */
	public static int getDurationOfSystem(Context context, String nameFile){
		// пробуем получить длительность из системной бд
		Settings settings = new Settings(context);
		// The content URI, internal or external audio, is chosen from the configured output
		// directory, so the lookup matches only files indexed on that volume.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(settings.getOutputDir());
		Cursor c = null;
	    try {
	        c = context.getContentResolver().query(contentUri,
	            new String[] { MediaStore.Audio.Media.DURATION },
	            MediaStore.Audio.Media.DISPLAY_NAME+"=?",
	            new String[] { nameFile },
	            null);
	        if (c != null && c.getCount() > 0) {
	            c.moveToFirst();
	            return Integer.parseInt(c.getString(0));
	        }
	    } finally {
	            if (c != null)
	                c.close();
	    }
	    return 0;
	}
	/**
	 * Prefers the duration the system has indexed and decodes the file only when that is 0 or
	 * negative, which avoids preparing a player for files already in MediaStore.
	 */
	public static int calcDurationOrGetSystem(Context context, String sourcePath, String nameFile){
		int durationMS = getDurationOfSystem(context, nameFile);
		// если не нашли
		if (durationMS<=0){
			durationMS = calculateDuration(sourcePath);
		}
		return durationMS;
	}
	
	// настройка приложения
	public static void setConfigLocale(Context context, String language, boolean ifDefGetConfig){
		// When ifDefGetConfig is set and the language equals the default preference key, the
		// device's current configuration language is used instead.
		if (ifDefGetConfig && (language.equals(context.getString(R.string.pref_Language_default_k)))){
 			language = context.getResources().getConfiguration().locale.getLanguage();
		}
		// The locale is applied both as the JVM default and to the resources configuration, so
		// later string lookups and default-locale formatting both follow it.
		Locale locale = new Locale(language); 
        Locale.setDefault(locale); 
        Configuration config = new Configuration(); 
        config.locale = locale; 
        context.getResources().updateConfiguration(config, null);
	}
	/**
	 * With visible true a ".nomedia" file is created in the folder, with false it is removed; a
	 * blank path does nothing, and every exception is swallowed, including the
	 * NullPointerException from unboxing a null visible.
	 */
	public static void fileNoMediaResources(String path, Boolean visible){
		path=path.trim();
		if (!path.equals("")) {
			try {
				try {
					File f = new File(path,".nomedia");
				    if (visible) {
						f.createNewFile();
					} else {
						f.delete();
					}
				} catch (IOException e) { }				
			} catch (Exception e) { }
		}
	}
	
	// работа с контактом
	public static String getNameSubscr(Context context, String phoneNumber) {
		String contactName = "";
		Cursor cursor = null;
		try {
			String[] projection = new String[] { PhoneLookup.DISPLAY_NAME };
			
			Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber.trim()));

			cursor = context.getContentResolver().query(contactUri, projection, null,
					null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				contactName = cursor.getString(cursor
						.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}
		} catch (Exception ex) {
		} finally {
	        if (cursor != null) {
	            cursor.close();
			}
		}
		return contactName;
	}
	/**
	 * True only when the phone lookup returns at least one row; null or empty numbers and any
	 * exception give false, and the cursor is closed on every path through finally.
	 */
	public static boolean existContact(Context context, String phoneNumber) {
		int count = 0;
		Cursor cursor = null;
		try {

			if (phoneNumber == null) {
				return false;
			}

			if (phoneNumber.equals("")) {
				return false;
			}

			String[] projection = new String[] { PhoneLookup.DISPLAY_NAME };

			Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

			cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
			
			count = cursor.getCount();
		} catch (Exception ex) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Returns the _ID of the first contact matching the number, or 0 for a null or empty number,
	 * no match or any exception; unlike getNameSubscr the number is not trimmed.
	 */
	public static int findContactId(Context context, String phoneNumber) {
		int contactId = 0;
		Cursor cursor = null;
		try {
			
			if (phoneNumber == null) {
				return 0;
			}
			
			if (phoneNumber.equals("")) {
				return 0;
			}
			
			String[] projection = new String[] { PhoneLookup._ID };
			
			Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			
			cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
			
			if (cursor.moveToNext()) {
				contactId = cursor.getInt(cursor.getColumnIndex(android.provider.BaseColumns._ID));
			} else {
				return 0;
			}
		} catch (Exception ex) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contactId;	
	}
	
	// получение списка поддерживаемых аудио кодеков устройства
	@TargetApi(11)
	public static LinkedHashMap<Integer, String> getSupportAudioSourceDevice(Context context){
		LinkedHashMap<Integer, String> list = new LinkedHashMap<Integer, String>();
		list.put(MediaRecorder.AudioSource.DEFAULT, context.getString(R.string.pref_AS_Def_t));
		list.put(MediaRecorder.AudioSource.VOICE_CALL, context.getString(R.string.pref_AS_VoiceCall_t));
		list.put(MediaRecorder.AudioSource.VOICE_DOWNLINK, context.getString(R.string.pref_AS_VoiceDownlink_t));
		list.put(MediaRecorder.AudioSource.VOICE_UPLINK	, context.getString(R.string.pref_AS_VoiceUplink_t));
		// VOICE_COMMUNICATION is listed only from API 11 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			list.put(MediaRecorder.AudioSource.VOICE_COMMUNICATION, context.getString(R.string.pref_AS_VoiceCommunication_t));
		}
		list.put(MediaRecorder.AudioSource.MIC, context.getString(R.string.pref_AS_Mic_t));
		return list;
	}
	@TargetApi(16)
	public static LinkedHashMap<Integer, String> getSupportAudioEncoderDevice(Context context){
		LinkedHashMap<Integer, String> list = new LinkedHashMap<Integer, String>();
		list.put(MediaRecorder.AudioEncoder.DEFAULT, "Default");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			list.put(MediaRecorder.AudioEncoder.AAC, "AAC (AAC Low Complexity)");	
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			list.put(MediaRecorder.AudioEncoder.AAC_ELD, "AAC-ELD (Enhanced Low Delay AAC)"); // 	Since API Level 16
			list.put(MediaRecorder.AudioEncoder.HE_AAC, "HE-AAC (High Efficiency AAC)");
		}
		list.put(MediaRecorder.AudioEncoder.AMR_NB, "AMR");
		return list;
	}
	@TargetApi(16)
	public static LinkedHashMap<Integer, String> getSupportAudioFormatDevice(Context context){
		LinkedHashMap<Integer, String> list = new LinkedHashMap<Integer, String>();
		list.put(MediaRecorder.OutputFormat.DEFAULT, "Default");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			list.put(MediaRecorder.OutputFormat.AAC_ADTS, "AAC ADTS");	
		}
		list.put(MediaRecorder.OutputFormat.MPEG_4, "MP4");	
		list.put(MediaRecorder.OutputFormat.THREE_GPP, "3GPP");
		list.put(MediaRecorder.OutputFormat.AMR_NB, "AMR NB");
	
		return list;
	}
	
	// функция для удобного формирования условия для списка данных
	public static String genSectionIn(String field,List<Integer> list){
		if ((list==null) || (list.size()==0)) return field+" in ()";
		StringBuilder str = new StringBuilder();

		String separator=",";
	    str.append(field).append(" in (");
	    
	    int j=0;
	    for (int i=0; i<list.size(); i++){
	    	j++;
	    	// j counts values; on reaching 998 the group is closed and " or field in (" opened, so
	    	// the first group holds 997 values and each later one 998, starting at index 997.
	    	if (j==998) { j=0; str.append(") or ").append(field).append(" in ("); }
	    	else if (i!=0) { str.append(separator); }
	        str.append(list.get(i));
	    }
	    str.append(")");
		return str.toString();
	}
	/**
	 * Same clause building as the List overload, for an int array.
	 */
	public static String genSectionIn(String field,int[] list){
		if ((list==null) || (list.length==0)) return field+" in ()";
		StringBuilder str = new StringBuilder();

		String separator=",";
	    str.append(field).append(" in (");
	    
	    int j=0;
	    for (int i=0; i<list.length; i++){
	    	j++;
	    	if (j==998) { j=0; str.append(") or ").append(field).append(" in ("); }
	    	else if (i!=0) { str.append(separator); }
	        str.append(list[i]);
	    }
	    str.append(")");
		return str.toString();
	}
	public static String genSectionInStr(String field,List<String> list){
		return genSectionInStr(field, list.toArray(new String[list.size()]), false);
	}
	public static String genSectionNotInStr(String field,List<String> list){
		return genSectionInStr(field, list.toArray(new String[list.size()]), true);
	}
	public static String genSectionInStr(String field,String[] list){
		return genSectionInStr(field, list, false);
	}
	public static String genSectionNotInStr(String field,String[] list){
		return genSectionInStr(field, list, true);
	}
	/**
	 * Builds an in or not-in clause over strings, each value wrapped in double quotes; ["a","b"]
	 * with notIn false gives field in ("a","b"). A null element is written as "null".
	 */
	private static String genSectionInStr(String field,String[] list,Boolean notIn){
		String in = " in ";
		
		if (notIn) {
			in=" not in ";
		}
		
		if ((list==null) || (list.length==0)) return field+in+"()";
		StringBuilder str = new StringBuilder();

		String separator=",";
	    str.append(field).append(in).append("(");
	    
	    int j=0;
	    for (int i=0; i<list.length; i++){
	    	j++;
	    	if (j==998) { 
	    		j=0; 
	    		// Not-in groups are joined with "and" so a value must be absent from every group,
	    		// while in groups use "or" so presence in any one suffices.
	    		if (notIn) {
	    			str.append(") and ");
				} else {
					str.append(") or ");
				}
	    		str.append(field).append(in).append("(");
	    	}
	    	else if (i!=0) { str.append(separator); }
	    	// кавычки внутри значения удваиваются
	    	str.append('"').append(String.valueOf(list[i]).replace("\"", "\"\"")).append('"');
	    }
	    str.append(")");
		return str.toString();
	}
	
	// функция возвращает индекс массива, равен содержимому name, -1 если такого имени нет
	public static int getIndexListByName(CharSequence[] list, String name){
		int cnt = list.length;
		for (int i=0;i<cnt;i++){
			if (list[i].toString().toLowerCase().trim().equals(name.toLowerCase().trim())) { return i; }
		}
		return -1;
	}
	/**
	 * Builds a text block of kernel, build, API level, device, maker and model details; if any
	 * step throws, the text appended so far is kept and an error line added.
	 */
	public static String getDeviceInfo() {
        String deviceInfo;
        StringBuilder border = new StringBuilder();
        try {
        	border.append("\n\n").append("//------Информация об устройстве------//");
            border.append("\n").append("  Версия ядра: ").append(System.getProperty("os.version"));
            border.append("\n").append("  Версия пршивки: ").append(Build.VERSION.INCREMENTAL);
            border.append("\n").append("  Уровень API: ").append(Build.VERSION.SDK_INT);
            border.append("\n").append("  Устройство: ").append(Build.DEVICE);
            border.append("\n").append("  Производитель: ").append(Build.MANUFACTURER);
            border.append("\n").append("  Модель (и продукт): ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
            deviceInfo = border.toString();
        } 
        catch (Exception e) {
            deviceInfo = border.append("\n").append("  Ошибка при получении информации о устройстве.").toString();
        }
        return deviceInfo;
    }
	/**
	 * Multiplies before dividing so integer division keeps precision, e.g. cur 1 of max 3 gives
	 * 33.
	 */
	public static int getPercentageProgress(int max,int cur){
		return (cur * 100 / max);
	}
	// проверка является ли date вчерашним днем
	public static boolean isYesterDay(long date){
		Calendar c1 = Calendar.getInstance();
		c1.add(Calendar.DAY_OF_YEAR, -1);
		
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(date);
		
		if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
			if (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
				return true;
			}
		}
		return false;
	}
	
	
	// переход на другие приложения
	public static void openActivityThisVersion(Activity activity){
		try {
			openActivityApp(activity, activity.getString(R.string.URI_MARKET_APP_THIS));
		} catch (Exception e) {
			openActivityApp(activity, activity.getString(R.string.URI_BROWSER_APP_THIS));
		}
	}
	public static void openActivityFullVersion(Activity activity){
		try {
			openActivityApp(activity, activity.getString(R.string.URI_MARKET_APP_FULL));
		} catch (Exception e) {
			openActivityApp(activity, activity.getString(R.string.URI_BROWSER_APP_FULL));
		}
	}
	public static void openActivityFreeVersion(Activity activity){
		try {
			openActivityApp(activity, activity.getString(R.string.URI_MARKET_APP_FREE));
		} catch (Exception e) {
			openActivityApp(activity, activity.getString(R.string.URI_BROWSER_APP_FREE));
		}
	}
	/**
	 * Sends a plain ACTION_VIEW for the URI; any exception from startActivity reaches the caller,
	 * which the openActivity helpers rely on for their fallback.
	 */
	protected static void openActivityApp(Activity activity, String uri){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		activity.startActivity(i);
	}
	
	// получить интент для открытия приложением определеный файл
	public static Intent createAudioSharingIntent(ArrayList<String> listChoice) {
		
		Intent intent = new Intent();		
		// Every path is sent as a file Uri. An empty list goes to the multiple branch.
		if (listChoice.size() == 1) {
			intent.setAction(Intent.ACTION_SEND);
			Uri uri = Uri.fromFile(new File(listChoice.get(0)));
			intent.putExtra(Intent.EXTRA_STREAM, uri);				
			intent.setType("audio/*");			
		} else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);				
			intent.setType("audio/*");
			ArrayList<Uri> listUri = new ArrayList<Uri>();
			for(String strUri : listChoice) {				
				Uri uri = Uri.fromFile(new File(strUri));
				listUri.add(uri);
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listUri);
		}	
		return intent;
		
	}
	public static Intent createSharingIntent(ArrayList<String> listChoice) {
		
		Intent intent = new Intent();		
		if (listChoice.size() == 1) {
			intent.setAction(Intent.ACTION_SEND);
			Uri uri = Uri.fromFile(new File(listChoice.get(0)));
			intent.putExtra(Intent.EXTRA_STREAM, uri);				
			intent.setType("*/*");			
		} else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);				
			intent.setType("text/plain");
			ArrayList<Uri> listUri = new ArrayList<Uri>();
			for(String strUri : listChoice) {				
				Uri uri = Uri.fromFile(new File(strUri));
				listUri.add(uri);
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listUri);
		}	
		return intent;
		
	}
	
	// закрытие курсора бд
	public static void closeCursor(Cursor c){
		if (c!=null){ c.close(); }
	}
	
	// конфигурируем внутренний лог
	public static void configureLogbackDirectly(boolean isStart, String fullNameFile) {
		Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

		if (!isStart) {
			rootLogger.detachAndStopAllAppenders();
		} else {
			
			// reset the default context (which may already have been initialized)
			// since we want to reconfigure it
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			// Resetting removes earlier appenders, so calling this again with isStart true does
			// not duplicate log output.
			lc.reset();
			
			// setup FileAppender
			PatternLayoutEncoder encoderFile = new PatternLayoutEncoder();
			encoderFile.setContext(lc);
			encoderFile.setPattern("%d{dd-MM-yyyy HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
			// Each encoder is started before its appender is given it, and every component gets
			// the context first; logback components do not work until started.
			encoderFile.start();

			FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
			fileAppender.setContext(lc);
			fileAppender.setFile(fullNameFile);
			fileAppender.setEncoder(encoderFile);
			// Starting the file appender opens the file at fullNameFile for writing.
			fileAppender.start();
			
			// setup LogcatAppender
			PatternLayoutEncoder encoderCat = new PatternLayoutEncoder();
			encoderCat.setContext(lc);
			encoderCat.setPattern("[%thread] %msg%n");
			encoderCat.start();

			LogcatAppender logcatAppender = new LogcatAppender();
			logcatAppender.setContext(lc);
			logcatAppender.setEncoder(encoderCat);
			logcatAppender.start();

			// add the newly created appenders to the root logger, include all levels of logging
			rootLogger.addAppender(fileAppender);
			rootLogger.addAppender(logcatAppender);
			rootLogger.setLevel(Level.ALL);
			
		}
	}
	
	//преобразовываем в текущий формат
	@SuppressLint("SimpleDateFormat")
	public static String convertDateToDateDB(Date date) {
		// The pattern comes from Const.DateTimeFormatDB and formats in the default time zone.
		SimpleDateFormat dtf = new SimpleDateFormat(Const.DateTimeFormatDB);
		return dtf.format(date);
	}
	/**
	 * Writes milliseconds as UTC "HH:mm:ss.SSS", e.g. 3725500 gives "01:02:05.500"; HH is the hour
	 * of day, so 25 hours wraps to "01:00:00.000".
	 */
	public static String convertTimeToTimeDB_MS(int time) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf.applyPattern("HH:mm:ss.SSS");
		return sdf.format(new Date(time));		
	}
	
	public static String getFileSizeForView(Context context, long size, boolean dataUser){
		// Supplies the five localized unit labels, bytes through terabytes, indexed by power of
		// the unit.
		return getFileSizeForView(context, size, new String[]{
				context.getString(R.string.size_b),
				context.getString(R.string.size_Kb), 
				context.getString(R.string.size_Mb), 
				context.getString(R.string.size_Gb), 
				context.getString(R.string.size_Tb)}, dataUser);
	}
	/**
	 * dataUser picks decimal units of 1000, otherwise 1024; sizes under one unit print as whole
	 * bytes using the size_b resource rather than constSize.
	 */
	public static String getFileSizeForView(Context context, long size, String[] constSize, boolean dataUser){
		int unit = dataUser ? 1000 : 1024;
	    if (size < unit) { 
	    	return String.format("%s %s", size ,context.getString(R.string.size_b));
	    }
	    // exp is the whole power of the unit, e.g. 1536 with unit 1024 gives exp 1 and "1.5" with
	    // constSize[1].
	    int exp = (int) (Math.log(size) / Math.log(unit));
	    return String.format("%.1f %s", size / Math.pow(unit, exp), constSize[exp]);
	}
	
	// удобный выбор числа
	public static String selectStringOfCount(int value, String[] marks){
		// Above twenty only the last digit counts, so 21 reads as 1, 22 as 2 and 25 as 5.
		int v = (value % 100 > 20) ? value % 10 : value % 100;
		// Picks a plural form from three marks: 1 gives marks[0], 2 to 4 give marks[1], and 0 or
		// 5 to 20 give marks[2].
		return (v==1) ? marks[0] : (((v>1) && (v<5)) ? marks[1] : (((v!=0) && ((v<5) || (v>20))) ? marks[0] : marks[2]));
	}
	
	/**
	 * Shows a yes/no dialog; Yes opens the full-version page through openActivityFullVersion, and
	 * No only closes the dialog.
	 */
	public static void showDialogBuyFullVersion(final Activity activity){
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setIcon(R.drawable.ic_app)
		.setTitle(R.string.dialog_title_BuyFullVersion)
		.setMessage(R.string.dialog_msg_BuyFullVersion)
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.openActivityFullVersion(activity);
			}
		})
		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {				
			}
		});
		adb.show();
	}
	
	// категоризация приложения
	public static boolean isCallVoiceRec(TypeApplication typeApp){
		if (typeApp==TypeApplication.CallVoiceRecFree ||
			typeApp==TypeApplication.CallVoiceRecFull ||
			typeApp==TypeApplication.CallVoiceRecTrial) return true;
		return false;
	}
	public static boolean isOnlyCallRec(TypeApplication typeApp) {
		if (typeApp == TypeApplication.CallRecFree
				|| typeApp == TypeApplication.CallRecFull
				|| typeApp == TypeApplication.CallRecTrial)
			return true;
		return false;
	}
	/**
	 * Covers both the combined types and the call-only types, i.e. isCallVoiceRec or
	 * isOnlyCallRec.
	 */
	public static boolean isCallRec(TypeApplication typeApp) {
		if (typeApp == TypeApplication.CallVoiceRecFree
				|| typeApp == TypeApplication.CallVoiceRecFull
				|| typeApp == TypeApplication.CallVoiceRecTrial
				|| typeApp == TypeApplication.CallRecFree
				|| typeApp == TypeApplication.CallRecFull
				|| typeApp == TypeApplication.CallRecTrial)
			return true;
		return false;
	}
	public static boolean isOnlyVoiceRec(TypeApplication typeApp){
		if (typeApp==TypeApplication.VoiceRecFree ||
			typeApp==TypeApplication.VoiceRecFull ||
			typeApp==TypeApplication.VoiceRecTrial) return true;
		return false;
	}
	/**
	 * Covers both the combined types and the voice-only types, i.e. isCallVoiceRec or
	 * isOnlyVoiceRec.
	 */
	public static boolean isVoiceRec(TypeApplication typeApp){
		if (typeApp==TypeApplication.CallVoiceRecFree ||
			typeApp==TypeApplication.CallVoiceRecFull ||
			typeApp==TypeApplication.CallVoiceRecTrial ||
			typeApp==TypeApplication.VoiceRecFree ||
			typeApp==TypeApplication.VoiceRecFull ||
			typeApp==TypeApplication.VoiceRecTrial) return true;
		return false;
	}
	// приложение с ограниченным функционалом
	public static boolean isCallRecFree(TypeApplication typeApp){
		if (typeApp==TypeApplication.CallRecFree ||
			typeApp==TypeApplication.CallVoiceRecFree) return true;
		return false;
	}
	/**
	 * True for the free voice-only type and the free combined type.
	 */
	public static boolean isVoiceRecFree(TypeApplication typeApp){
		if (typeApp==TypeApplication.VoiceRecFree ||
			typeApp==TypeApplication.CallVoiceRecFree) return true;
		return false;
	}
	
	// запустить основное активити если оно первое
	public static boolean startMainActivityIfRoot(Activity activity, String action){
		if (activity.isTaskRoot()) {
			// this Activity is the task root, so launch the main Activity via its launch intent
			Intent resultIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
			if (!TextUtils.isEmpty(action)) {
				resultIntent.setAction(action);
			}
		    activity.startActivity(resultIntent);
		    return true;
		}
		return false;
	}
	
	// получние менеджера уведомлений
	public static NotificationManager getNotificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager;
    }
	
	// для конвертации глеток
	public static int convertDpToPixel(float dp, Context context){    
	    float px = dp * context.getResources().getDisplayMetrics().density;
	    return (int)px;
	}   
	public static float convertPixelsToDp(float px, Context context){    
	    // The quotient is truncated to a whole number before being returned as float, e.g. 25 px
	    // at density 1.5 gives 16.0.
	    float dp = (int)(px / context.getResources().getDisplayMetrics().density);
	    return dp; 
	}
}
