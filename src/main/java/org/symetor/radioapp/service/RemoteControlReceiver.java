/*
 * Handles media button broadcasts: play/pause starts the music service with a tracker label, stop
 * stops it, and any other key is ignored.
 */
package org.symetor.radioapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Logged for every broadcast this receiver gets, before the action is checked.
        Log.d("Media Session Method", "ACTION_MEDIA_BUTTON");
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode())
                startMusicService(context);
            else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode())
                stopMusicService(context);
        }
    }

    private void startMusicService(Context context) {
        Intent intent = new Intent(context, MusicService.class);
        // Each start from this receiver carries the same tracker label value.
        intent.putExtra(MusicService.TRACKER_LABEL, "Notification Click");
        context.startService(intent);
    }

    /**
     * Stopping needs only the service class in the intent, with no extras.
     */
    public void stopMusicService(Context context) {
        Intent intent = new Intent(context, MusicService.class);
        context.stopService(intent);
    }

}
