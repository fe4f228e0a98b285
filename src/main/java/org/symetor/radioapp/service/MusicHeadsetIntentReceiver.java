package org.symetor.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MusicService while it plays: unplugging the headset stops playback. The sticky
 * broadcast that registering delivers tells the present state and is ignored.
 */
public class MusicHeadsetIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !isInitialStickyBroadcast()
                && intent.getIntExtra("state", -1) == 0 && MusicService.isPlaying()) {
            // A start without extras toggles a playing service to stopped.
            MusicService.startService(context, "Headset Unplugged");
        }
    }
}
