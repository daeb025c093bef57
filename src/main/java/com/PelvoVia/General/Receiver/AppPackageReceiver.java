/*
 * Broadcast receiver that starts InitializeIService for every broadcast it receives, ignoring the
 * incoming intent's action and extras.
 */
package com.PelvoVia.General.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.PelvoVia.General.Service.InitializeIService;

@SuppressWarnings("UnusedDeclaration")
public class AppPackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        context.startService(new android.content.Intent(context, InitializeIService.class));
    }
}
