package com.PelvoVia.General.Service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.PelvoVia.General.Activity.GeneralWidgetConfigureActivity;
import com.PelvoVia.General.Receiver.WidgetUpdateReceiver;
import com.PelvoVia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigureWidgetServiceTest {

    @Test
    public void configuredWidgetIsDrawnFromItsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).bindAppWidgetId(7, new ComponentName(app, WidgetUpdateReceiver.class));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        GeneralWidgetConfigureActivity activity =
                Robolectric.buildActivity(GeneralWidgetConfigureActivity.class, configure).setup().get();
        ((CheckBox) activity.findViewById(R.id.gwc_BtnAppVisible)).setChecked(false);
        activity.findViewById(R.id.gwc_AddWidget).performClick();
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
}
