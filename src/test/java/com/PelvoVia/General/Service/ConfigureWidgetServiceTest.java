/*
 * Drives the home-screen widget with id 7, once through its configure screen and once through its
 * Rec button, playing the host's part by running each started service directly. The configure
 * screen leads to ConfigureWidgetService drawing the widget, and each recorder state change leads
 * to another redraw; the tests read the drawn views back through the shadow AppWidgetManager.
 */
package com.PelvoVia.General.Service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.PelvoVia.General.Activity.GeneralWidgetConfigureActivity;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Receiver.WidgetUpdateReceiver;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConfigureWidgetServiceTest {

    @Test
    public void configuredWidgetIsDrawnFromItsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Binding id 7 to the WidgetUpdateReceiver provider is what lets the configure screen and
        // the draw service find the widget.
        shadowOf(manager).bindAppWidgetId(7, new ComponentName(app, WidgetUpdateReceiver.class));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        GeneralWidgetConfigureActivity activity =
                Robolectric.buildActivity(GeneralWidgetConfigureActivity.class, configure).setup().get();
        ((CheckBox) activity.findViewById(R.id.gwc_BtnAppVisible)).setChecked(false);
        // The app-visible box was unchecked just before Add, which is why the app button is
        // expected GONE below.
        activity.findViewById(R.id.gwc_AddWidget).performClick();
        // Idling the main looper delivers the pending broadcast, so the service start is queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // WidgetUpdateReceiver has passed the configured id on to the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConfigureWidgetService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ConfigureWidgetService.class, started).create().get().onHandleIntent(started);

        View widget = shadowOf(manager).getViewFor(7);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.wd_ibRec).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.wd_ibApp).getVisibility());
        // Nothing is recorded, so there is no record to edit.
        assertEquals(View.GONE, widget.findViewById(R.id.wd_ibEdit).getVisibility());
    }

    /** Presses a button of widget 7, then plays the host for the service it starts and for the redraw the recorder's broadcast asks for. */
    private static ServiceController<VoiceRecorderService> press(int button, ServiceController<VoiceRecorderService> recorder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(7).findViewById(button).performClick();
        Intent pressed = shadowOf(app).getNextStartedService();
        assertEquals(VoiceRecorderService.class.getName(), pressed.getComponent().getClassName());
        if (recorder == null)
            recorder = Robolectric.buildService(VoiceRecorderService.class, pressed).create();
        recorder.withIntent(pressed).startCommand(0, 1);
        // A stop command is followed by destroy, so the recorder is torn down after stopping.
        if (VoiceRecorderService.ACTION_STOP_RECORD.equals(pressed.getAction()))
            recorder.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Each press must lead to exactly one redraw request for the widget service.
        Intent redraw = shadowOf(app).getNextStartedService();
        assertEquals(ConfigureWidgetService.class.getName(), redraw.getComponent().getClassName());
        Robolectric.buildService(ConfigureWidgetService.class, redraw).create().get().onHandleIntent(redraw);
        return recorder;
    }

    @Test
    public void widgetFollowsTheRecordingItsRecButtonStarts() {
        CVRApplication app = (CVRApplication) RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).bindAppWidgetId(7, new ComponentName(app, WidgetUpdateReceiver.class));
        Intent draw = new Intent(app, ConfigureWidgetService.class);
        // The widget is drawn once before any press, so its Rec button exists to be clicked.
        Robolectric.buildService(ConfigureWidgetService.class, draw).create().get().onHandleIntent(draw);

        ServiceController<VoiceRecorderService> recorder = press(R.id.wd_ibRec, null);
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(7).findViewById(R.id.wd_ibEdit).getVisibility());
        // The second press goes to the recorder the first one started, ending that recording, so
        // the edit button hides again.
        press(R.id.wd_ibRec, recorder);
        assertEquals(View.GONE, shadowOf(manager).getViewFor(7).findViewById(R.id.wd_ibEdit).getVisibility());
        // The third press starts a new recording in a fresh service that is destroyed at once; the
        // two recordings give two rows.
        press(R.id.wd_ibRec, null).destroy();
        Cursor rows = app.Model().VoiceRecords().getData(null, null);
        assertEquals(2, rows.getCount());
        rows.close();
    }
}
