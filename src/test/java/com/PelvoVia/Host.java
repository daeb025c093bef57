package com.PelvoVia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.PelvoVia.General.Service.CVRDataScanService;
import com.PelvoVia.General.Service.PlayerService;
import com.PelvoVia.VoiceRecorder.Service.VoiceRecorderService;

import org.robolectric.Robolectric;

/**
 * Plays the host's part that Robolectric leaves out: it creates the app's bound services and hands
 * their binders to the screens that bind them. As on a device, unbinding calls no
 * onServiceDisconnected.
 */
public class Host {
    public PlayerService player;
    public CVRDataScanService scanner;
    public VoiceRecorderService voiceRecorder;

    public Host(Application app) {
        player = Robolectric.buildService(PlayerService.class).create().get();
        scanner = Robolectric.buildService(CVRDataScanService.class).create().get();
        voiceRecorder = Robolectric.buildService(VoiceRecorderService.class).create().get();
        bind(app, PlayerService.class, player.onBind(null));
        bind(app, CVRDataScanService.class, scanner.onBind(null));
        bind(app, VoiceRecorderService.class, voiceRecorder.onBind(null));
        // As on a device, unbinding calls no onServiceDisconnected (that comes only when a service dies).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    private static void bind(Application app, Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }
}
