/*
 * On every received broadcast, triggers the auto-clear action for call and voice records and then
 * starts InitializeIService, without looking at the intent's contents.
 */
package com.PelvoVia.General.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.PelvoVia.General.Service.AutoClearIService;
import com.PelvoVia.General.Service.InitializeIService;

@SuppressWarnings("UnusedDeclaration")
public class BootReceiver extends BroadcastReceiver {
    /**
     * Public no-argument constructor, which the system needs to create the receiver.
     */
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AutoClearIService.startActionClearCallVoiceRecords(context);
        //Start Service initialize
        context.startService(new android.content.Intent(context, InitializeIService.class));
    }
}
