package org.symetor.radioapp.components;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.symetor.radioapp.service.RemoteControlReceiver;

/**
 * Builds the notification actions: each one broadcasts a media button press to
 * RemoteControlReceiver.
 */
public class MediaStyleHelper {

    private MediaStyleHelper() {
    }

    /**
     * The key code is also the request code, so the play/pause and the stop actions stay two
     * separate intents.
     */
    public static PendingIntent getActionIntent(Context context, int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(new ComponentName(context, RemoteControlReceiver.class));
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getBroadcast(context, keyCode, intent, 0);
    }
}
