/*
 * Keeps the call recorder's preferences as key/value entries of the CALL_RECORDER_SETTINGS table
 * through a Repository. Each key comes from a string resource, and each getter hands the
 * repository a fallback of the matching type. From the stored file format, quality and stereo
 * values it derives the MediaRecorder parameters: encoder, output format, sampling rate and bit
 * rate. It also builds the incoming and outgoing output folders under the general output folder,
 * creating each on first use. Nothing is cached, so every getter reads the repository again and
 * sees a value set just before.
 */
package com.PelvoVia.CallRecorder.DataModel;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import com.PelvoVia.General.DataModel.DBConnect;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.DataModel.Repository;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.File;
import java.util.ArrayList;

public class CallRecSettings
{
	/**
	 * Only used to read the base output folder in getOutputDir.
	 */
	private Settings mSettings;
	private Context mCntx;
	/**
	 * Table name passed to every repository read and write in this class, so all keys here share
	 * one table.
	 */
	private String tableName = "CALL_RECORDER_SETTINGS";
	/**
	 * Only used to read the general hide-media setting when a new output folder is created.
	 */
	private DataHelper mDh;
	private Repository mRepo;
	
	/**
	 * The DBConnect is wrapped in a private Repository, so every read and write here goes through
	 * that one connection.
	 */
	public CallRecSettings(DataHelper dh, Context c, DBConnect dbConnect)
	{
		mCntx = c;
		mDh = dh;
		mSettings = new Settings(c);
		mRepo = new Repository(dbConnect);
	}
	
	//Power
	public boolean getPower(){return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_Power_k).trim(), true);}
	public void setPower(Boolean val){mRepo.setValueSettings(tableName,mCntx.getString(R.string.pref_Power_k).trim(), val);}

	//Get format save file records
	public String getFormatFile(){return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRFileType_k).trim(), mCntx.getString(R.string.pref_TF_AMR_k));}
	/**
	 * The value is trimmed before storing so it matches the trimmed resource keys that
	 * getAudioEncoder and the sampling-rate methods compare against; the getter falls back to the
	 * AMR key.
	 */
	public void setFormatFile(String val){mRepo.setValueSettings(tableName,mCntx.getString(R.string.pref_CRFileType_k).trim(), val.trim());}
	//Get quality AAC
	public String getQualityAAC(){return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRQualityAAC_k).trim(), mCntx.getString(R.string.pref_QAAC_High_k).trim());}
	public void setQualityAAC(String val){mRepo.setValueSettings(tableName,mCntx.getString(R.string.pref_CRQualityAAC_k).trim(), val);}
	//get quality WAV
	public String getQualityWAV(){return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRQualityWAV_k).trim(), mCntx.getString(R.string.pref_QWAV_CD_Quality_k).trim());}
	public void setQualityWAV(String val){mRepo.setValueSettings(tableName,mCntx.getString(R.string.pref_CRQualityWAV_k).trim(), val);}
	//stereo
	public Boolean getStereoChanel(){return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRStereoChannel_k).trim(),false);}
	public void setStereoChanel(Boolean val){mRepo.setValueSettings(tableName,mCntx.getString(R.string.pref_CRStereoChannel_k).trim(), val);}
	//Get Audio Encoder
	public int getAudioEncoder()
	{
		// Maps the stored format to an encoder: the AMR key gives AMR_NB, the AAC key gives AAC,
		// and any other value keeps DEFAULT.
		int audioEncoder = MediaRecorder.AudioEncoder.DEFAULT;
		String formatFile = this.getFormatFile();
		if (formatFile.equals(mCntx.getString(R.string.pref_TF_AMR_k).trim()))
			audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;

		if (formatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k).trim()))
			audioEncoder = MediaRecorder.AudioEncoder.AAC;

		return audioEncoder;
	}
	//Get Audio Sampling Rate
	public int getAudioSamplingRate()
	{
		// Only AAC and WAV have a quality setting; for any other format quality stays empty and
		// the private overload returns its 8000 starting value.
		String formatFile = this.getFormatFile();
		String quality = "";
		if (formatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k).trim()))
			quality = this.getQualityAAC();
		if (formatFile.equals(mCntx.getString(R.string.pref_TF_WAV_k).trim()))
			quality = this.getQualityWAV();

		return getAudioSamplingRate(formatFile,quality,this.getStereoChanel());
	}
	private int getAudioSamplingRate(String fileFormat, String quality, Boolean stereo)
	{
		// 8000 is the result for any format that is neither the AAC key nor the WAV key, AMR
		// included.
		int samplingRate = 8000;

		// For AAC the rate depends only on the quality level: Speech 8000, Low 16000, Medium and
		// High 44100, and an unrecognised level also 44100.
		if(fileFormat.equals(mCntx.getString(R.string.pref_TF_AAC_k).trim()) )
		{
			if ( quality.equals(mCntx.getString(R.string.pref_QAAC_Speech_k).trim()) )
			{
				samplingRate = (stereo? 8000: 8000);
			}else if ( quality.equals(mCntx.getString(R.string.pref_QAAC_Low_k).trim()) )
			{
				samplingRate = (stereo? 16000: 16000);
			}else if ( quality.equals(mCntx.getString(R.string.pref_QAAC_Medium_k).trim()) )
			{
				samplingRate = (stereo? 44100: 44100);
			}else if ( quality.equals(mCntx.getString(R.string.pref_QAAC_High_k).trim()) )
			{
				samplingRate = (stereo? 44100: 44100);
			}
			else
			{
				samplingRate = 44100;
			}
		}
		else if (fileFormat.equals(mCntx.getString(R.string.pref_TF_WAV_k).trim()))
		{
			// The WAV quality value is parsed as the sampling rate itself; a value that is not a
			// decimal integer makes Integer.valueOf throw NumberFormatException.
			samplingRate =  Integer.valueOf(quality);
		}
		return samplingRate;
	}
	public int getAudioEncodingBitRate()
	{
		// Only AAC has a bit-rate table; every other format returns 24000 without reading the
		// quality.
		String formatFile = this.getFormatFile();
		if (formatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k)))
			return getAudioEncodingBitRate(formatFile, this.getQualityAAC(), this.getStereoChanel());
		else
			return 24000;
	}
	/**
	 * AAC bit rate follows quality and channel count: Speech 24000, Low 36000 stereo or 24000
	 * mono, Medium 72000 or 48000, High 96000 or 64000; an unknown level or a non-AAC format keeps
	 * 24000. For example AAC High with stereo on gives 96000 bits per second next to a 44100 Hz
	 * sampling rate.
	 */
	public int getAudioEncodingBitRate(String fileFormat, String quality, Boolean stereo)
	{
		int AudioEncodingBitRate = 24000; //AAC default quality
		if(fileFormat.equals(mCntx.getString(R.string.pref_TF_AAC_k)) ) 
		{
			if ( quality.equals(mCntx.getString(R.string.pref_QAAC_Speech_k)) )
			{
				AudioEncodingBitRate = 24000;
				AudioEncodingBitRate = (stereo? 24000: 24000);
			}else if ( quality.equals(mCntx.getString(R.string.pref_QAAC_Low_k)) )
			{
				AudioEncodingBitRate = (stereo? 36000: 24000);
			}else if ( quality.equals(mCntx.getString(R.string.pref_QAAC_Medium_k)) )
			{
				AudioEncodingBitRate = (stereo? 72000: 48000);
			}else if ( quality.equals(mCntx.getString(R.string.pref_QAAC_High_k)) )
			{
				AudioEncodingBitRate =(stereo? 96000: 64000);
			}
		}
		return AudioEncodingBitRate;
	}
		
	//Getting avaliable source for current device
	public ArrayList<Integer> getAudioSourceList()
	{
		// Candidate sources offered for selection; only the platform version is checked, not
		// whether the device can record from each source.
		ArrayList<Integer> audioSorce = new ArrayList<Integer>();
		audioSorce.add(MediaRecorder.AudioSource.DEFAULT);
		audioSorce.add(MediaRecorder.AudioSource.VOICE_CALL);
		audioSorce.add(MediaRecorder.AudioSource.VOICE_DOWNLINK);
		audioSorce.add(MediaRecorder.AudioSource.VOICE_UPLINK);
		audioSorce.add(MediaRecorder.AudioSource.MIC);
		
		// VOICE_COMMUNICATION exists only from API 11, so it is appended after the five base
		// sources only on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			audioSorce.add(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
		}
		
		return audioSorce;
	}
	public int getAudioSourceInc(){return getAudioSource(mCntx.getString(R.string.pref_AudioSourceInc_k));}
	public int getAudioSourceOut(){return getAudioSource(mCntx.getString(R.string.pref_AudioSourceOut_k));}
	/**
	 * Incoming and outgoing calls keep separate source keys; MediaRecorder.AudioSource.DEFAULT is
	 * passed as the fallback.
	 */
	private int getAudioSource(String prefKey)
	{
		return mRepo.getValueSettings(tableName, prefKey, MediaRecorder.AudioSource.DEFAULT);
	}
	public void setAudioSourceInc(int val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_AudioSourceInc_k), val);}
	public void setAudioSourceOut(int val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_AudioSourceOut_k),val);}

	
	// Getting OutputFormat for media recorder
	public int getOutputFormat(){return getOutputFormat(getFormatFile());}
	public int getOutputFormat(String formatFile)
	{
		// Both the AMR and AAC keys end with MPEG_4; only a format matching neither gets
		// OutputFormat.DEFAULT.
		int mediaOutFormat = MediaRecorder.OutputFormat.MPEG_4;
		if (formatFile.equals(mCntx.getString(R.string.pref_TF_AMR_k)))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
				mediaOutFormat = MediaRecorder.OutputFormat.MPEG_4;
		}
		else if (!formatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k)))
		{
			mediaOutFormat = MediaRecorder.OutputFormat.DEFAULT;
		}

		return mediaOutFormat;
	}
	
	//Getting paths for incoming or outgoing call
	public String getOutputDirInc()
	{
		return getOutputDir("Incoming");
	}
	public String getOutputDirOut()
	{
		return getOutputDir("Outgoing");
	}
	/**
	 * Appends the normalised subfolder name, Incoming or Outgoing, to the base folder from
	 * Settings, so the returned path follows any change of the general output folder.
	 */
	private String getOutputDir(String val)
	{
		String path = mSettings.getOutputDir();

		path += Utils.normalDir(val);

		File f = new File(path);
		// Creation and the Utils.fileNoMediaResources call with the general hide-media setting run
		// only when the folder is missing, so folders that already exist are not touched again;
		// the path is returned whether or not mkdirs succeeds.
		if (!f.exists())
		{
			f.mkdirs();
			Utils.fileNoMediaResources(f.getAbsolutePath(),mDh.GeneralSettings().getHideMediaResources());
		}

		return path;
	}
	
	public int getDurationRecordForDel(){return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_DurationRecordForDel_k), 0);}
	public void setDurationRecordForDel(int sec){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_DurationRecordForDel_k), sec);}
	
	//IncomingRecord Interval
	public int getPauseBeforeRecordInc(){return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_ValPauseBeforeRecordInc_k), 0);}
	public void setPauseBeforeRecordInc(int second){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_ValPauseBeforeRecordInc_k),  second);}
	//OutGoing Interval
	public int getPauseBeforeRecordOut(){return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_ValPauseBeforeRecordOut_k), 0);}
	public void setPauseBeforeRecordOut(int second){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_ValPauseBeforeRecordOut_k), second);}
	
	//Default Sort field and type
	public String getSortCol(){return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_CRSortField_k), "DateTimeRec");}
	/**
	 * Sort and group columns both fall back to the literal DateTimeRec, and the sort type to the
	 * descending key.
	 */
	public void setSortCol(String colName){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_CRSortField_k), colName);}
	public String getSortType(){return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_CRSortType_k), mCntx.getString(R.string.pref_SortDesc_k));}
	public void setSortType(String sortType){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_CRSortType_k), sortType);}
	
	//Default Group field
	public String getGroupCol(){return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_CRGroupField_k), "DateTimeRec");}
	public void setGroupCol(String colName){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_CRGroupField_k), colName);}
	
	public String getActionInc()
	{return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_ActionInc_k), mCntx.getString(R.string.pref_ActionCallRecAll_k));}
	/**
	 * Incoming and outgoing actions share the same fallback, the record-all key, but are stored
	 * under separate keys.
	 */
	public void setActionInc(String val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_ActionInc_k), val);}
	
	public String getNotifyErrorRecord()
	{return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_NotifyErrRecord_k), mCntx.getString(R.string.pref_Notify_notifyAndLongVibro_k));}
	public void setNotifyErrorRecord(String val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_NotifyErrRecord_k), val);}
	
	public String getActionOut()
	{return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_ActionOut_k), mCntx.getString(R.string.pref_ActionCallRecAll_k)); }
	public void setActionOut(String val)
	{mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_ActionOut_k), val);}
	
	
	public int getStorageDayRecords()
	{
		return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_AutoClearDayCR_k), 0);
	}
	public void setStorageDayRecords(int val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_AutoClearDayCR_k), val);}
	
	public Boolean getShowDlgSaveRecord()
	{return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_ShowDlgSaveRecord_k), false);}
	public void setShowDlgSaveRecord(Boolean val)
	{mRepo.setValueSettings(tableName,mCntx.getString(R.string.pref_ShowDlgSaveRecord_k), val);}
	
	public Boolean getTickerNotification()
	{return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_TickerNotificationCR_k), false);}
	public void setTickerNotification(Boolean val)
	{mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_TickerNotificationCR_k), val);}
	
	public Boolean getShakeAddMark()
	{return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRShakeAddMark_k), false);}
	public void setShakeAddMark(Boolean val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_CRShakeAddMark_k), val);}
	
	public Boolean getShakeStartRec()
	{return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRShakeStartRec_k), false);}
	public void setShakeStartRec(Boolean val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_CRShakeStartRec_k), val);}
	public Boolean getVibrationStartRec()
	{return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRVibrationStartRec_k), false);}
	public void setVibrationStartRec(Boolean val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_CRVibrationStartRec_k), val);}
	
	/**
	 * The three notification button flags fall back to true, unlike the shake, vibration, ticker
	 * and save-dialog flags, which fall back to false.
	 */
	public Boolean getEditNotifBtn()
	{return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRBtnEditVisible_k), true);}
	public void setEditNotifBtn(Boolean val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_CRBtnEditVisible_k), val);}

	public Boolean getFavNotifBtn()
	{return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRBtnFavVisible_k), true);}
	public void setFavNotifBtn(Boolean val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_CRBtnFavVisible_k), val);}
	
	public Boolean getAddMarkNotifBtn()
	{return mRepo.getValueSettings(tableName,mCntx.getString(R.string.pref_CRBtnAddMarkVisible_k), true);}
	public void setAddMarkNotifBtn(Boolean val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_CRBtnAddMarkVisible_k), val);}
	
	/**
	 * Falls back to the show-call key.
	 */
	public String getIconRecStatus()
	{return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_IconRecStatus_k),mCntx.getString(R.string.pref_IRS_SHOW_CALL_k));}
	public void setIconRecStatus(String val){mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_IconRecStatus_k), val);}
}
