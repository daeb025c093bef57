/*
 * Application class that sets up global state when the process starts. It installs the crash
 * handler, publishes itself as a static instance, prepares the data model if the output directory
 * is writable, and applies the configured locale. It also hands out Roboto typefaces through
 * lazily filled static caches. The fonts used by setTypeFace and setTypeFaceBold depend on a font
 * setting read from the data model in resetFont, so those caches must be cleared and the setting
 * reread before they reflect a change.
 */
package com.PelvoVia.General.Core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CVRApplication extends Application {
    /**
     * These caches stay null until their getter first runs; resetFont clears the three
     * setting-dependent ones but not the two default ones.
     */
    private static Typeface regularFont;
    private static Typeface normalFont;
    private static Typeface boldFont;
    private static Typeface normalDefFont;
    private static Typeface boldDefFont;
    /**
     * An empty value means the default fonts; otherwise it is compared with the font preference
     * keys.
     */
    private static String font = "";

    public static enum TypeApplication {
        CallVoiceRecFull,
        CallVoiceRecFree,
        CallVoiceRecTrial,
        CallRecFull,
        CallRecFree,
        CallRecTrial,
        VoiceRecFull,
        VoiceRecFree,
        VoiceRecTrial,
    }

    /**
     * Set in onCreate, and every font getter reads assets through it, so they must not run before
     * onCreate.
     */
    private static CVRApplication cvrApplication;

    public static CVRApplication getCRApplication() {
        return cvrApplication;
    }

    private DataHelper mDataHelper; // объект для работы с моделью данных
    private TypeApplication mTypeApplication;

    public CVRApplication() {
    }

    @Override
    public void onCreate() {
        Context ctx = getBaseContext();
        // Installed first so that failures in the rest of onCreate are also reported. The handler
        // captures the previous default before this call replaces it.
        Thread.setDefaultUncaughtExceptionHandler(new CRExceptionHandler(ctx));

        cvrApplication = this;

        // Always sets CallVoiceRecFull; other TypeApplication values only appear through
        // setTypeApplication.
        setupTypeApplication();

        Settings settings = new Settings(ctx);

        mDataHelper = DataHelper.getInstance();
        // If the output directory is not writable, the model is not prepared and
        // prepareApplication is skipped. In that case the logger is not configured and the font
        // setting stays empty, so the default fonts are used.
        if (Utils.checkWritePath(ctx, settings.getOutputDir())) {
            mDataHelper.prepareModel(ctx, settings.getOutputDir());

            prepareApplication();
        }

        // Runs whether or not the model was prepared.
        Utils.setConfigLocale(ctx, settings.getLanguage(), true);

        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Settings settings = new Settings(getBaseContext());
        // Reapplies the saved language, because a configuration change can carry a different
        // locale.
        Utils.setConfigLocale(getBaseContext(), settings.getLanguage(), true);

    }

    public TypeApplication getTypeApplication() {
        return mTypeApplication;
    }

    public void setTypeApplication(TypeApplication typeApplication) {
        mTypeApplication = typeApplication;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
    }

    public void setupTypeApplication() {
        setTypeApplication(TypeApplication.CallVoiceRecFull);
    }

    public DataHelper Model() {
        return mDataHelper;
    }

    public static void setTypeFaceRegular(TextView textView) {
        if (textView != null) {
            textView.setTypeface(getRegularFont());
        }
    }

    public static void setTypeFaceDef(TextView textView) {
        if (textView != null) {
            textView.setTypeface(getDefaultNormalFont());
        }
    }

    public static void setTypeFaceDefBold(TextView textView) {
        if (textView != null) {
            textView.setTypeface(getDefaultBoldFont());
        }
    }

    public static void setTypeFace(TextView textView) {
        if (textView != null) {
            // The current face decides which configured font replaces it: a bold face becomes the
            // bold font, while a non-bold or null face becomes the normal one.
            if (textView.getTypeface() != null && textView.getTypeface().isBold())
                textView.setTypeface(getBoldFontCaseSettings());
            else
                textView.setTypeface(getNormalFontCaseSettings());
        }
    }

    public static void setTypeFaceBold(TextView textView) {
        if (textView != null) {
            textView.setTypeface(getBoldFontCaseSettings());
        }
    }

    public static Typeface getRegularFont() {
        if (regularFont == null) {
            regularFont = Typeface.createFromAsset(cvrApplication.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
        }
        return regularFont;
    }

    public static Typeface getNormalFontCaseSettings() {
        if (normalFont == null) {
            if (!TextUtils.isEmpty(font)) {
                // The default key gives Regular, the light key gives Light, and an empty setting
                // also gives Regular. A value matching neither key leaves the cache null, so null
                // is returned and the lookup is retried on the next call.
                if (font.equals(getCRApplication().getString(R.string.pref_Font_default_k))) {
                    normalFont = Typeface.createFromAsset(cvrApplication.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
                } else if (font.equals(getCRApplication().getString(R.string.pref_Font_light_k))) {
                    normalFont = Typeface.createFromAsset(cvrApplication.getAssets(), "fonts/Roboto/Roboto-Light.ttf");
                }
            } else {
                normalFont = Typeface.createFromAsset(cvrApplication.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
            }
        }
        return normalFont;
    }

    public static Typeface getDefaultNormalFont() {
        if (normalDefFont == null) {
            normalDefFont = Typeface.createFromAsset(cvrApplication.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");

        }
        return normalDefFont;
    }

    public static Typeface getBoldFontCaseSettings() {
        if (boldFont == null) {
            if (!TextUtils.isEmpty(font)) {
                // With the light key, the bold font is Regular, one weight above the Light normal
                // font.
                if (font.equals(getCRApplication().getString(R.string.pref_Font_default_k))) {
                    boldFont = Typeface.createFromAsset(cvrApplication.getAssets(), "fonts/Roboto/Roboto-Bold.ttf");
                } else if (font.equals(getCRApplication().getString(R.string.pref_Font_light_k))) {
                    boldFont = Typeface.createFromAsset(cvrApplication.getAssets(), "fonts/Roboto/Roboto-Regular.ttf");
                }
            } else {
                boldFont = Typeface.createFromAsset(cvrApplication.getAssets(), "fonts/Roboto/Roboto-Bold.ttf");
            }
        }
        return boldFont;
    }

    public static Typeface getDefaultBoldFont() {
        if (boldDefFont == null) {
            boldDefFont = Typeface.createFromAsset(cvrApplication.getAssets(), "fonts/Roboto/Roboto-Bold.ttf");
        }
        return boldDefFont;
    }

    public void prepareApplication() {
        configureLogger();
        // Runs after configureLogger and, like it, needs mDataHelper prepared.
        resetFont();
    }

    public void resetFont() {
        normalFont = null;
        boldFont = null;
        regularFont = null;

        // The settings read happens between registering a freshly generated client id and removing
        // it.
        int mIdClientDB = mDataHelper.generateIdNextClient();
        mDataHelper.addClientDB(mIdClientDB);

        // Reread after the caches are cleared, so the next getter call builds its typeface from
        // this value.
        font = mDataHelper.GeneralSettings().getFont();

        mDataHelper.removeClientDB(mIdClientDB);
    }

    // настройка логгера
    public void configureLogger() {
        DateFormat df = new SimpleDateFormat("[dd-MM-yyyy]");
        // The pattern's brackets are literal, so the name has the form log-[dd-MM-yyyy].log,
        // giving one file per calendar day.
        String nameLog = String.format("log-%s.log", df.format(new Date(System.currentTimeMillis())));
        int mIdClientDB = mDataHelper.generateIdNextClient();
        mDataHelper.addClientDB(mIdClientDB);
        // The logs setting and the tracing directory are both read while the client id is
        // registered.
        Utils.configureLogbackDirectly(
                mDataHelper.GeneralSettings().getLogs(),
                Utils.normalDir(mDataHelper.GeneralSettings().getSharedPrefSettings().getOutputDirLogsTracing()) + nameLog
        );
        mDataHelper.removeClientDB(mIdClientDB);
    }
}
