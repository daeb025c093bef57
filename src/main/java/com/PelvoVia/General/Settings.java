/*
 * Reads and writes app settings in the default SharedPreferences. Every key is a string resource
 * with its spaces trimmed, so keys match the ones the preference screens use. Getters return a
 * fixed default when a key is unset, and setters save at once with commit(). The output folder
 * comes from getOutputDir; each log-folder getter adds its subfolders to that path and creates the
 * folder if it is missing.
 */
package com.PelvoVia.General;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.File;

/**
 *  Объект для размещения настроек
 */
public class Settings {
    private Context mCntx = null;
    private SharedPreferences mPreferences = null;      // настройки приложения

    public Settings(Context cntx) {
        mCntx = cntx;
        // All instances share the app's default preference file, so a value written through one is
        // seen by every other.
        mPreferences  = PreferenceManager.getDefaultSharedPreferences(mCntx);
    }

    /**
     * Falls back to Utils.getDefaultPath when no folder is saved, passes the result through
     * Utils.normalDir, and creates the folder before returning it.
     */
    public String getOutputDir() {
        String sOutputFolder = mPreferences.getString(mCntx.getString(R.string.pref_FolderSave_k).trim(),
                   Utils.getDefaultPath(mCntx));
        sOutputFolder = Utils.normalDir(sOutputFolder);

        File dir = new File(sOutputFolder);
        if (!dir.exists()) dir.mkdirs();

        return sOutputFolder;
    }

    /**
     * Stores the text exactly as given; normalization happens only when getOutputDir reads it
     * back.
     */
    public void setOutputDir(String aOutputFolder) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(mCntx.getString(R.string.pref_FolderSave_k).trim(), aOutputFolder);
        editor.commit();
    }

    //Каталог для размещения логов
    public String getOutputDirLogs() {
        // Calls getOutputDir first, so the root folder is created before the Logs subfolder.
        String out = getOutputDir() + Utils.normalDir(Const.DefaultFolderLogs);
        File log_dir = new File(out);
        if (!log_dir.exists()) log_dir.mkdirs();
        return out;
    }

    //Каталог для размещения логов Фаталов
    public String getOutputDirLogsFatal() {
        // Each folder name goes through normalDir before it is appended, so the pieces join into
        // one nested path.
        String out = getOutputDir() + Utils.normalDir(Const.DefaultFolderLogs) + Utils.normalDir(Const.DefaultFolderLogsFatal);
        File log_dir = new File(out);
        if (!log_dir.exists()) log_dir.mkdirs();
        return out;
    }

    //Каталог для размещения логов ошибок записи звонков
    public String getOutputDirLogsErrorRecord() {
        String out = getOutputDir() + Utils.normalDir(Const.DefaultFolderLogs) + Utils.normalDir(Const.DefaultFolderLogsErrorRecord);
        File log_dir = new File(out);
        if (!log_dir.exists()) log_dir.mkdirs();
        return out;
    }

    //Каталог для размещения трассировок
    public String getOutputDirLogsTracing() {
        String out = getOutputDir() + Utils.normalDir(Const.DefaultFolderLogs) + Utils.normalDir(Const.DefaultFolderLogsTracing);
        File log_dir = new File(out);
        if (!log_dir.exists()) log_dir.mkdirs();
        return out;
    }

    public boolean getFlagNewOutgoingEvent() {
        // Defaults to false when the key was never written.
        return mPreferences.getBoolean(mCntx.getString(R.string.pref_NewOutCall_k).trim(), false);
    }

    public void setFlagNewOutgoingEvent(boolean b)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(mCntx.getString(R.string.pref_NewOutCall_k).trim(), b);
        editor.commit();
    }

    public String getPhoneNumber() {
        // Defaults to an empty string when no number was saved.
        return mPreferences.getString(mCntx.getString(R.string.pref_PhoneNumber_k).trim(), "");
    }

    public void setPhoneNumber(String s) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(mCntx.getString(R.string.pref_PhoneNumber_k).trim(), s);
        editor.commit();
    }

    public String getLanguage()
    {
        // The default language code comes from a string resource rather than a literal.
        String currentLanguage = mPreferences.getString(mCntx.getString(R.string.pref_Language_k).trim(), mCntx.getString(R.string.pref_Language_default_k));

        return currentLanguage;
    }

    public void setLanguage(String s)
    {
        // commit() writes synchronously, so the new language is stored before this method returns.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(mCntx.getString(R.string.pref_Language_k).trim(), s);
        editor.commit();
    }


}
