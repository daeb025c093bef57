/*
 * Relays each received broadcast to ConfigureWidgetService by starting that service with the
 * broadcast's extras copied over.
 */
package com.PelvoVia.General.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.PelvoVia.General.Service.ConfigureWidgetService;

@SuppressWarnings("UnusedDeclaration")
public class WidgetUpdateReceiver extends BroadcastReceiver {
    public WidgetUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentWidgetUpdate = new Intent(context, ConfigureWidgetService.class);
        // Only the extras are copied, so the original action and data do not reach the service.
        intentWidgetUpdate.putExtras(intent);
        context.startService(intentWidgetUpdate);
    }
}
