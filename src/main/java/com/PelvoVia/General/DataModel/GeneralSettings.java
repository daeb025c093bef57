/*
 * Gives typed read and write access to the app's general settings. Most values are single rows in
 * the GENERAL_SETTINGS table, handled through Repository. Each key comes from a string resource. A
 * getter returns its hard-coded or resource default when no row exists for the key. Output
 * directory and language are the exception: they skip the table and go through the Settings
 * object. Each call hits storage directly, and nothing is cached in this class, so a set is
 * visible to the next get.
 */
package com.PelvoVia.General.DataModel;

import android.content.Context;

import com.PelvoVia.General.Settings;
import com.PelvoVia.R;

public class GeneralSettings {

    /**
     * Used only to resolve key strings and default strings from resources.
     */
    private Context mCntx;
    private Repository mRepo;
    /**
     * Backs output directory and language, and is also handed out whole by getSharedPrefSettings.
     */
    private Settings mSettings;
    /**
     * Every Repository read and write in this class targets this table, where each setting is one
     * KEY/VALUE row.
     */
    private String tableName = "GENERAL_SETTINGS";

    /**
     * Repository wraps the given DBConnect, so these settings live in whatever database that
     * connection returns.
     */
    public GeneralSettings(Context cntx, DBConnect dbConnect) {
        mCntx = cntx;
        mSettings = new Settings(cntx);
        mRepo = new Repository(dbConnect);
    }

    public Settings getSharedPrefSettings() {
        return mSettings;
    }

    /**
     * App rules and updates
     */
    public boolean getRulesAccept() {
        // Returns false until a row for the key has been stored; the Boolean from Repository is
        // unboxed into the primitive return type here.
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_RulesAccept_k).trim(), false);
    }

    public void setRulesAccept(Boolean accept) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_RulesAccept_k).trim(), accept);
    }

    public int getVersionAppShowInfoUpdating() {
        // Returns 0 when no update version has been recorded yet.
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_VersionAppShowInfoUpdating_k).trim(), 0);
    }

    public void setVersionAppShowInfoUpdating(int version) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_VersionAppShowInfoUpdating_k).trim(), version);
    }

    public Boolean getRatingAccept() {
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_RatingAccept_k).trim(), false);
    }

    public void setRatingAccept(Boolean accept) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_RatingAccept_k).trim(), accept);
    }

    public long getRatingDateLater() {
        // Returns 0L when unset; MainDialogFragment stores System.currentTimeMillis() here when
        // the user picks Later, so a nonzero value is epoch milliseconds.
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_RatingDateLater_k).trim(), 0L);
    }

    public void setRatingDateLater(long ms) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_RatingDateLater_k).trim(), ms);
    }

    /**
     * Sensor shake device
     */
    public int getShakeSensitivityValue() {
        // The three shake values default to 15 for sensitivity, 3 movements and 300 ms duration
        // whenever the table has no row for their key.
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_ShakeSensitivityValue_k).trim(), 15);
    }

    public void setShakeSensitivityValue(int value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_ShakeSensitivityValue_k).trim(), value);
    }

    public int getShakeNumberMovements() {
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_ShakeNumberMovements_k).trim(), 3);
    }

    public void setShakeNumberMovements(int value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_ShakeNumberMovements_k).trim(), value);
    }

    public int getShakeDuration() {
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_ShakeDuration_k).trim(), 300);
    }

    public void setShakeDuration(int ms) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_ShakeDuration_k).trim(), ms);
    }

    /**
     * Application settings
     */
    public String getOutputDir() {
        // Read from the Settings object rather than the table, as is the language below.
        String path = mSettings.getOutputDir();
        return path;
    }

    public void setOutputDir(String dir) {
        mSettings.setOutputDir(dir);
    }

    public String getLanguage() {
        return mSettings.getLanguage();
    }

    public void setLanguage(String language) {
        mSettings.setLanguage(language);
    }

    public String getFont() {
        // The fallback is itself a resource string, so with no stored row the font follows that
        // resource.
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_Font_k).trim(), mCntx.getString(R.string.pref_Font_default_k).trim());
    }

    public void setFont(String font) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_Font_k).trim(), font);
    }

    public Boolean getHideMediaResources() {
        // Keys from here on are not trimmed in this class, but Repository trims every key before
        // querying or writing, so they still match rows stored with trimmed keys.
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_HideMediaResources_k), true);
    }

    public void setHideMediaResources(Boolean value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_HideMediaResources_k), value);
    }

    public Boolean getHideFolderDataRecords() {
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_HideFolderDataRecords_k), true);
    }

    public void setHideFolderDataRecords(Boolean value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_HideFolderDataRecords_k), value);
    }

    public Boolean getShowNotifyAutoClearDay() {
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_ShowNotifyAutoClearDay_k), true);
    }

    public void setShowNotifyAutoClearDay(Boolean value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_ShowNotifyAutoClearDay_k), value);
    }

    public Boolean getLogs() {
        // Logging defaults to false, while the other flags in this group default to true.
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_Logs_k), false);
    }

    public void setLogs(Boolean value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_Logs_k), value);
    }

    /**
     * Widget settings
     */
    public Boolean getWidgetBtnFavVisible() {
        // All four widget button visibility flags default to true; their setters take a primitive
        // boolean, which is boxed into Repository's Boolean overload.
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_WidgetBtnFavVisible_k), true);
    }

    public void setWidgetBtnFavVisible(boolean value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_WidgetBtnFavVisible_k), value);
    }

    public Boolean getWidgetBtnAddMarkVisible() {
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_WidgetBtnAddMarkVisible_k), true);
    }

    public void setWidgetBtnAddMarkVisible(boolean value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_WidgetBtnAddMarkVisible_k), value);
    }

    public Boolean getWidgetBtnEditVisible() {
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_WidgetBtnEditVisible_k), true);
    }

    public void setWidgetBtnEditVisible(boolean value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_WidgetBtnEditVisible_k), value);
    }

    public Boolean getWidgetBtnAppVisible() {
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_WidgetBtnAppVisible_k), true);
    }

    public void setWidgetBtnAppVisible(boolean value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_WidgetBtnAppVisible_k), value);
    }

    public String getWidgetTheme() {
        // Defaults to the blue theme resource string when no theme has been stored.
        return mRepo.getValueSettings(tableName, mCntx.getString(R.string.pref_WidgetTheme_k), mCntx.getString(R.string.pref_WidgetTheme_Blue_k));
    }

    public void setWidgetTheme(String value) {
        mRepo.setValueSettings(tableName, mCntx.getString(R.string.pref_WidgetTheme_k), value);
    }

}
