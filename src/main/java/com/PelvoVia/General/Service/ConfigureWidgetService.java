/*
 * Builds one RemoteViews from the recorder state and the widget settings, then applies it to every
 * target id in a single update. The recorder's static state decides the record button's icon and
 * intent and whether the comment, favourite and mark buttons show. The favourite icon needs a
 * database read of the record being recorded. The settings reads and that lookup run while a
 * DataHelper client id is registered, and it is removed just before the update.
 */
package com.PelvoVia.General.Service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.DataModel.GeneralSettings;
import com.PelvoVia.General.Receiver.WidgetUpdateReceiver;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.Service.VRNotifyIntService;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;

/**
 * Draws the dictaphone widgets from the recorder state, the favourite flag of the record being
 * recorded and the widget settings. Started with AppWidgetManager.EXTRA_APPWIDGET_ID for one newly
 * configured widget; with "EXTRA_UPDATE_ALL", the host's widget ids or no extras, every widget of
 * WidgetUpdateReceiver is drawn. The buttons send the notification's intents.
 */
public class ConfigureWidgetService extends IntentService {

    public ConfigureWidgetService() {
        super("ConfigureWidgetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // A missing extra gives INVALID_APPWIDGET_ID, which falls back to all of
        // WidgetUpdateReceiver's widgets; a valid id targets only that widget.
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        int[] ids = (id != AppWidgetManager.INVALID_APPWIDGET_ID) ? new int[]{id}
                : manager.getAppWidgetIds(new ComponentName(this, WidgetUpdateReceiver.class));
        // With no widget placed there is nothing to draw, and the method returns before
        // registering a database client.
        if (ids.length == 0)
            return;

        DataHelper dh = ((CVRApplication) getApplication()).Model();
        // Registers a database client for the reads below; the same id is removed before
        // updateAppWidget.
        int idClientDB = dh.generateIdNextClient();
        dh.addClientDB(idClientDB);
        GeneralSettings settings = dh.GeneralSettings();
        boolean recording = VoiceRecorderService.getServiceState() == VoiceRecorderService.ServiceState.RECORD;
        // The && short-circuits, so the record lookup runs only while recording.
        boolean favorite = recording
                && VRCHelper.getFavorite(dh.VoiceRecords().getOfId(VoiceRecorderService.getRecordId()), true, true) == 1;

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_dictaphone);
        String theme = settings.getWidgetTheme();
        int background = R.color.widget_bg_blue;
        // Any theme other than the Dark or Light key keeps the blue background.
        if (theme.equals(getString(R.string.pref_WidgetTheme_Dark_k)))
            background = R.color.widget_bg_dark;
        else if (theme.equals(getString(R.string.pref_WidgetTheme_Light_k)))
            background = R.color.widget_bg_light;
        // RemoteViews calls setBackgroundColor on the root view, passing the resolved colour value
        // rather than the resource id.
        views.setInt(R.id.wd_llRoot, "setBackgroundColor", getResources().getColor(background));

        // Request codes and intents are those of the notification, so both share their
        // PendingIntents.
        Intent recIntent = new Intent(this, VoiceRecorderService.class);
        // While recording the button sends the stop action; otherwise it sends the start action.
        recIntent.setAction(recording ? VoiceRecorderService.ACTION_STOP_RECORD : VoiceRecorderService.ACTION_START_RECORD);
        views.setImageViewResource(R.id.wd_ibRec, recording ? R.drawable.ic_menu_stop : R.drawable.ic_menu_record_red);
        // Request code 1 goes with stop and 0 with start; FLAG_UPDATE_CURRENT replaces the extras
        // of a matching existing PendingIntent.
        views.setOnClickPendingIntent(R.id.wd_ibRec,
                PendingIntent.getService(this, recording ? 1 : 0, recIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        setNotifyButton(views, R.id.wd_ibEdit, VRNotifyIntService.Action.AddComment, recording && settings.getWidgetBtnEditVisible());
        setNotifyButton(views, R.id.wd_ibFav, VRNotifyIntService.Action.AddFavorite, recording && settings.getWidgetBtnFavVisible());
        setNotifyButton(views, R.id.wd_ibMark, VRNotifyIntService.Action.AddMark, recording && settings.getWidgetBtnAddMarkVisible());
        // The favourite icon is set even when the button is hidden, so it is already right when
        // the button next shows.
        views.setImageViewResource(R.id.wd_ibFav, favorite ? R.drawable.ic_menu_favorit_color : R.drawable.ic_menu_favorite_gray_1);

        Intent appIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Replaces the launcher action with a custom action string, which reaches the launched
        // activity in its intent.
        appIntent.setAction("com.PelvoVia.ACTION_SET_MODE_ACTIVITY_DICTAPHONE");
        views.setOnClickPendingIntent(R.id.wd_ibApp,
                PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setViewVisibility(R.id.wd_ibApp, settings.getWidgetBtnAppVisible() ? View.VISIBLE : View.GONE);

        // The database reads are done, so the client is removed before the widgets are redrawn.
        dh.removeClientDB(idClientDB);
        manager.updateAppWidget(ids, views);
    }

    /** The record buttons act on the record being recorded, so they show only while recording. */
    private void setNotifyButton(RemoteViews views, int viewId, int action, boolean visible) {
        Intent intent = new Intent(this, VRNotifyIntService.class);
        intent.putExtra(VRNotifyIntService.IntentKey.ACTION, action);
        // The request code is action - 1, giving 2, 3 and 4 for comment, favourite and mark. The
        // three intents differ only in extras, which PendingIntent matching ignores, so without
        // separate codes they would share one PendingIntent.
        views.setOnClickPendingIntent(viewId,
                PendingIntent.getService(this, action - 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setViewVisibility(viewId, visible ? View.VISIBLE : View.GONE);
    }
}
