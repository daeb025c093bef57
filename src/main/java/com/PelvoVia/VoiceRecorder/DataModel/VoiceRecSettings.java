/*
 * Keeps the voice recorder's preferences as key/value entries of the VOICE_RECORDER_SETTINGS table
 * through Repository, with keys taken from string resources. It also turns those preferences into
 * MediaRecorder parameters. Each getter hands a hard-coded default to Repository.getValueSettings,
 * and each setter writes through setValueSettings. The stored file format drives the derived
 * values: getAudioEncoder, getAudioSamplingRate, getAudioEncodingBitRate and getOutputFormat
 * re-read it, together with the matching quality, on every call. They hold no cached copy, so each
 * reflects the latest setter.
 */
package com.PelvoVia.VoiceRecorder.DataModel;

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

public class VoiceRecSettings {
	private DataHelper mDh;
	private Context mCntx;
	private Settings mSettings;
	private Repository mRepo;
	private String tableName = "VOICE_RECORDER_SETTINGS";

	/**
	 * Settings and Repository are created per instance. dh is used only by getOutputDirDict to
	 * read the hide-media setting.
	 */
	public VoiceRecSettings(DataHelper dh, Context mContext, DBConnect connect) {
		mCntx = mContext;
		mDh = dh;
		mSettings = new Settings(mContext);
		mRepo = new Repository(connect);
	}

	/*
	 * Format file
	 */
	public String getFormatFile() {
		String value = "";

		// The default format depends on API level: API 10 (GINGERBREAD_MR1) and later default to
		// AAC, earlier levels to WAV.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			value = mCntx.getString(R.string.pref_TF_AAC_k);
		}
		else {
			value = mCntx.getString(R.string.pref_TF_WAV_k);
		}

		String mDefault = value;

		value = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRFileType_k).trim(), mDefault);

		return value;
	}

	public void setFormatFile(String value) {
		// Trimming keeps the stored value comparable with the trimmed resource keys that the
		// derived getters match against. A null value throws NullPointerException here.
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRFileType_k).trim(), value.trim());
	}

	/*
	 * Quality of AAC
	 */
	public String getQualityAAC() {
		// With the default AAC format and mono channel, this High default yields 44100 Hz and
		// 64000 bps in the methods below.
		String mDefault = mCntx.getString(R.string.pref_QAAC_High_k).trim();
		mDefault = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRQualityAAC_k).trim(), mDefault);
		return mDefault;
	}

	public void setQualityAAC(String value) {
		// Unlike setFormatFile, this setter stores the value untrimmed.
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRQualityAAC_k).trim(), value);
	}

	/*
	 * Quality of WAV
	 */
	public String getQualityWAV() {
		// getAudioSamplingRate parses the WAV quality with Integer.valueOf, so this default
		// resource and any stored value must hold a decimal integer.
		String mDefault = mCntx.getString(R.string.pref_QWAV_CD_Quality_k).trim();
		mDefault = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRQualityWAV_k).trim(), mDefault);
		return mDefault;
	}

	public void setQualityWAV(String value) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRQualityWAV_k).trim(), value);
	}

	/*
	 * Stereo or Mono
	 */
	public Boolean getStereoChanel() {
		Boolean mDefault = false;
		mDefault = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRStereoChannel_k).trim(), mDefault);
		return mDefault;
	}

	public void setStereoChanel(Boolean value) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRStereoChannel_k).trim(), value);
	}

	/*
	 * Param for build
	 */
	public int getAudioEncoder() {
		// AMR maps to AMR_NB and AAC to AAC. WAV and any other format keep 0, which equals
		// MediaRecorder.AudioEncoder.DEFAULT.
		int buildParam = 0;
		String mFormatFile = getFormatFile();

		if (mFormatFile.equals(mCntx.getString(R.string.pref_TF_AMR_k).trim())) {
			buildParam = MediaRecorder.AudioEncoder.AMR_NB;
		}
		else if (mFormatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k).trim())) {
			buildParam = MediaRecorder.AudioEncoder.AAC;
		}

		return buildParam;
	}

	public int getAudioSamplingRate() {
		int mAudioSamplingRate = 0;
		String mFormatFile = getFormatFile();
		// Only AAC and WAV have a quality setting. For AMR or any other format, the empty quality
		// falls through to the 8000 Hz starting value of the private overload.
		String mQuality = "";

		if (mFormatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k).trim())) {
			mQuality = getQualityAAC();
		}

		if (mFormatFile.equals(mCntx.getString(R.string.pref_TF_WAV_k).trim())) {
			mQuality = getQualityWAV();
		}

		mAudioSamplingRate = getAudioSamplingRate(mFormatFile, mQuality, getStereoChanel());

		return mAudioSamplingRate;
	}

	private int getAudioSamplingRate(String mFormatFile, String mQuality, Boolean mStereoChanel) {
		// 8000 remains for AMR and unknown formats. The stereo flag never changes the rate,
		// because each AAC branch assigns the same value for both channel modes. For example, AAC
		// with Speech gives 8000, Low gives 16000, and Medium, High or an unmatched quality give
		// 44100.
		int resultSampleFrequncy = 8000;

		if (mFormatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k).trim())) {
			if (mQuality.equals(mCntx.getString(R.string.pref_QAAC_Speech_k).trim())) {
				if (mStereoChanel) {
					resultSampleFrequncy = 8000;
				}
				else {
					resultSampleFrequncy = 8000;
				}
			}
			else if (mQuality.equals(mCntx.getString(R.string.pref_QAAC_Low_k).trim())) {
				if (mStereoChanel) {
					resultSampleFrequncy = 16000;
				}
				else {
					resultSampleFrequncy = 16000;
				}
			}
			else if (mQuality.equals(mCntx.getString(R.string.pref_QAAC_Medium_k).trim())) {
				if (mStereoChanel) {
					resultSampleFrequncy = 44100;
				}
				else {
					resultSampleFrequncy = 44100;
				}
			}
			else if (mQuality.equals(mCntx.getString(R.string.pref_QAAC_High_k).trim())) {
				if (mStereoChanel) {
					resultSampleFrequncy = 44100;
				}
				else {
					resultSampleFrequncy = 44100;
				}
			}
			else {
				resultSampleFrequncy = 44100;
			}
		}

		// For WAV the quality setting holds the sampling rate itself
		if (mFormatFile.equals(mCntx.getString(R.string.pref_TF_WAV_k).trim())) {
			// The string is parsed directly, e.g. a stored "22050" yields 22050. A non-numeric
			// value throws NumberFormatException.
			resultSampleFrequncy = Integer.valueOf(mQuality);

		}
		
		return resultSampleFrequncy;
	}

	public int getAudioEncodingBitRate() {
		// The 8000 starting value is always replaced: AAC goes through the table below, and any
		// other format gets 24000.
		int mAudioBitRate = 8000;
		String mFormatFile = getFormatFile();

		if (mFormatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k))) {
			mAudioBitRate = getAudioEncodingBitRate(mFormatFile, getQualityAAC(), getStereoChanel());
		}
		else {
			mAudioBitRate = 24000;
		}

		return mAudioBitRate;
	}

	/**
	 * Results in bits per second: Speech gives 24000. Low gives 36000 for stereo, while mono keeps
	 * the 24000 start. Medium gives 72000 stereo or 48000 mono, and High gives 96000 or 64000. An
	 * unmatched quality or a non-AAC format returns 24000.
	 */
	public int getAudioEncodingBitRate(String mFormatFile, String mQuality, Boolean mStereoChanel) {
		int resultAudioEncodingBitRate = 24000;

		if (mFormatFile.equals(mCntx.getString(R.string.pref_TF_AAC_k))) {
			if (mQuality.equals(mCntx.getString(R.string.pref_QAAC_Speech_k))) {
				if (mStereoChanel) {
					resultAudioEncodingBitRate = 24000;
				}
				else {
					resultAudioEncodingBitRate = 24000;
				}
			}
			else if (mQuality.equals(mCntx.getString(R.string.pref_QAAC_Low_k))) {
				if (mStereoChanel) {
					resultAudioEncodingBitRate = 36000;
				}
			}
			else if (mQuality.equals(mCntx.getString(R.string.pref_QAAC_Medium_k))) {
				if (mStereoChanel) {
					resultAudioEncodingBitRate = 72000;
				}
				else {
					resultAudioEncodingBitRate = 48000;
				}
			}
			else if (mQuality.equals(mCntx.getString(R.string.pref_QAAC_High_k))) {
				if (mStereoChanel) {
					resultAudioEncodingBitRate = 96000;
				}
				else {
					resultAudioEncodingBitRate = 64000;
				}
			}
		}

		return resultAudioEncodingBitRate;
	}

	/*
	 * Выбор источника записи
	 */
	public int getAudioSource() {
		// When nothing is stored the source defaults to the microphone.
		int buildParam = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRAudioSource_k), MediaRecorder.AudioSource.MIC);
		return buildParam;
	}

	public void setAudioSource(int value) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRAudioSource_k), value);
	}

	/*
	 * Выбор формата записи
	 */
	public int getOutputFormat() {
		String format = getFormatFile();
		int buildParam = getOutputFormat(format);

		return buildParam;
	}

	public int getOutputFormat(String format) {
		int buildParam = 0;

		// AMR and AAC both map to the MPEG_4 container. WAV and every other value get
		// OutputFormat.DEFAULT.
		if (format.equals(mCntx.getString(R.string.pref_TF_AMR_k))) {
			buildParam = MediaRecorder.OutputFormat.MPEG_4;
		}
		else if (format.equals(mCntx.getString(R.string.pref_TF_AAC_k))) {
			buildParam = MediaRecorder.OutputFormat.MPEG_4;
		}
		else {
			buildParam = MediaRecorder.OutputFormat.DEFAULT;
		}

		return buildParam;
	}

	/*
	 * Создание папки если нет
	 */
	public String getOutputDirDict() {
		String dir;
		dir = mSettings.getOutputDir();
		// The Dictaphone subfolder is appended to the general output directory on each call.
		dir = dir + Utils.normalDir("Dictaphone");

		File file = new File(dir);
		// The media-hiding marker is applied only when the folder is created here. An existing
		// folder is returned as is, without consulting the current hide setting.
		if (!file.exists()) {
			file.mkdirs();
			Utils.fileNoMediaResources(file.getAbsolutePath(), mDh.GeneralSettings().getHideMediaResources());
		}

		return dir;
	}

	/*
	 * Количество дней хранения записей
	 */
	public int getStorageDayRecords() {
		int param = 0;
		
		// 0 is passed as the fallback day count.
		param = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_AutoClearDayVR_k), param);

		return param;
	}

	public void setStorageDayRecords(int value) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_AutoClearDayVR_k), value);
	}

	/*
	 * Сортировка и группировка для списка записей
	 */
	public String getSortCol() {
		// The default sort column is DateTimeRec, the column VRCHelper.getDateTime reads. The
		// stored value is a column name of the recordings table.
		String col = "DateTimeRec";
		col = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRSortField_k), col);
		
		return col;
	}

	public void setSortCol(String col) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRSortField_k), col);

	}

	public String getSortType() {
		// The default sort direction is the pref_SortDesc_k resource string.
		String sortType = mCntx.getString(R.string.pref_SortDesc_k);

		sortType = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRSortType_k), sortType);

		return sortType;
	}

	public void setSortType(String sortType) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRSortType_k), sortType);

	}

	public String getGroupCol() {
		// Grouping defaults to the same DateTimeRec column as sorting.
		String col = "DateTimeRec";
		col = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRGroupField_k), col);
		
		return col;
	}

	public void setGroupCol(String col) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRGroupField_k), col);

	}

	/*
	 * Setting notification
	 */
	public Boolean getAlwaysNotification() {
		// The always-on notification defaults to off, while the ticker below defaults to on.
		Boolean value = false;
		value = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_AlwaysNotificationVR_k), value);
		return value;
	}

	public void setAlwaysNotification(boolean value) {
		// This setter takes a primitive and boxes it, unlike the other Boolean setters, so it can
		// never pass null to the repository.
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_AlwaysNotificationVR_k), Boolean.valueOf(value));
	}

	public Boolean getTickerNotification() {
		Boolean value = true;
		value = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_TickerNotificationVR_k), value);
		return value;
	}

	public void setTickerNotification(Boolean value) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_TickerNotificationVR_k), value);
	}

	/*
	 * Setting Shake Add Mark
	 */
	public Boolean getShakeAddMark() {
		// Shake marking defaults to off. The edit, favourite and add-mark notification buttons
		// below all default to visible.
		Boolean value = false;
		value = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRShakeAddMark_k), value);
		return value;
	}

	public void setShakeAddMark(Boolean value) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRShakeAddMark_k), value);
	}

	/*
	 * Edit notification
	 */
	public Boolean getEditNotifBtn() {
		Boolean value = true;
		value = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRBtnEditVisible_k), value);
		return value;
	}

	public void setEditNotifBtn(Boolean value) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRBtnEditVisible_k), value);
	}

	/*
	 * Добавление или удаление записи из избранных.
	 */
	public Boolean getFavNotifBtn() {
		Boolean value = true;
		
		value = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRBtnFavVisible_k), value);
		return value;
	}

	public void setFavNotifBtn(Boolean value) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRBtnFavVisible_k), value);
	}

	/*
	 * Добавление метки времени аудиозаписи
	 */
	public Boolean getAddMarkNotifBtn() {
		Boolean value = true;
		
		value = mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VRBtnAddMarkVisible_k), value);
		return value;
	}

	public void setAddMarkNotifBtn(Boolean value) {
		mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VRBtnAddMarkVisible_k), value);
	}
}
