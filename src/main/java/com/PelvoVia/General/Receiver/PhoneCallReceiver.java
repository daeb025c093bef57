/*
 * Reacts to two kinds of broadcast. An outgoing-call broadcast stores the dialled number and sets
 * the outgoing flag in Settings. A phone-state change stores the caller's number when ringing,
 * asks CRNotifyIntService to start recording when the line goes off-hook, and to stop when it goes
 * idle. The number and flag stored earlier are read back from Settings at the off-hook step.
 */
package com.PelvoVia.General.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.PelvoVia.CallRecorder.Service.CRNotifyIntService;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Settings;

/**
 * Notices calls: keeps the number and the outgoing flag in the settings, starts the call recorder
 * when a call is answered or placed and stops it when the phone goes idle.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = new Settings(context);
        Intent intentNotify = new Intent(context, CRNotifyIntService.class);

        // The outgoing broadcast carries no phone state, so it returns once the number and flag
        // are stored.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            settings.setPhoneNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            settings.setFlagNewOutgoingEvent(true);
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            settings.setPhoneNumber(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            intentNotify.putExtra(CRNotifyIntService.IntentKey.ACTION, CRNotifyIntService.Action.StartRecord);
            intentNotify.putExtra(CRNotifyIntService.IntentKey.PHONE_NUMBER, settings.getPhoneNumber());
            intentNotify.putExtra(CRNotifyIntService.IntentKey.TYPE_CALL,
                    settings.getFlagNewOutgoingEvent() ? Const.TypeCall.OUT : Const.TypeCall.INC);
            // The start comes from a change of call state, so manual control is passed as false.
            intentNotify.putExtra(CRNotifyIntService.IntentKey.MANUAL_CONTROL, false);
            context.startService(intentNotify);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // The stop request carries only the action, with no number or call type.
            intentNotify.putExtra(CRNotifyIntService.IntentKey.ACTION, CRNotifyIntService.Action.StopRecord);
            context.startService(intentNotify);
        }
    }
}
