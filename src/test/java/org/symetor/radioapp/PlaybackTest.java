/*
 * Tests playback by MusicService as started from the app: the play buttons, the two notification
 * actions, audio focus changes, headset unplugging, losing the stream, and a restart by the
 * system. deliverMusic is called after each command and returns the running service, or null after
 * the exit action. ShadowAudioManager shows whether focus was requested or abandoned, and the
 * foreground notification's title and action count are read from the service's shadow.
 * MusicService.isPlaying is static, so each step is checked through it.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

public class PlaybackTest extends AppHarness {

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    private String notificationTitle(MusicService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Gives null while no foreground notification exists. String.valueOf makes the title
        // comparable as a plain string.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * The lookup goes through the player fragment because the small player has a button with the
     * same id, btn_playstop.
     */
    private static ImageView bigButton(PlayerActivity player) {
        return (ImageView) player.getFragmentManager()
                .findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG).getView().findViewById(R.id.btn_playstop);
    }

    @Test
    public void playButtonsPlayTheStreamAndStopIt() throws Exception {
        PlayerActivity player = startApp();
        ImageView bigButton = bigButton(player);
        String playing = server.playing(0)[1].title.toUpperCase();

        bigButton.performClick();
        MusicService service = deliverMusic();

        assertTrue(MusicService.isPlaying());
        // The service itself is the focus listener.
        assertSame(service, audio().getLastAudioFocusRequest().listener);
        waitFor("the song from the stream in the notification", () -> playing.equals(notificationTitle(service)));
        // The notification carries two actions: actions[0] toggles playback and actions[1] exits.
        assertEquals(2, shadowOf(service).getLastForegroundNotification().actions.length);
        // Compares drawables by identity against the activity's own instances.
        assertSame(player.playToPause, bigButton.getDrawable());

        player.findViewById(R.id.bottom_player).findViewById(R.id.btn_playstop).performClick();
        deliverMusic();

        assertFalse(MusicService.isPlaying());
        // Stopping abandons focus with the same listener and leaves the foreground.
        assertSame(service, audio().getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertSame(player.pauseToPlay, bigButton.getDrawable());
    }

    private MusicService play(PlayerActivity player) {
        player.playerOnClick(null);
        return deliverMusic();
    }

    @Test
    public void notificationActionsToggleAndExitThroughRemoteControlReceiver() throws Exception {
        MusicService service = play(startApp());
        Notification.Action[] actions = shadowOf(service).getLastForegroundNotification().actions;

        // Sending the pending intent goes through the remote control receiver. Idling delivers the
        // broadcast, and deliverMusic passes the result on to the service.
        actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        deliverMusic();
        assertFalse(MusicService.isPlaying());

        actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        deliverMusic();
        assertTrue(MusicService.isPlaying());

        actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // After exit no service remains, so deliverMusic gives null.
        assertNull(deliverMusic());
        assertFalse(MusicService.isPlaying());
    }

    @Test
    public void focusLossAndHeadsetUnplugStopPlayback() throws Exception {
        PlayerActivity player = startApp();
        MusicService service = play(player);

        // A transient loss pauses playback but keeps focus, so a later gain resumes it. A full
        // loss stops playback and abandons focus.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(MusicService.isPlaying());
        assertNull(audio().getLastAbandonedAudioFocusListener());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MusicService.isPlaying());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(MusicService.isPlaying());
        assertSame(service, audio().getLastAbandonedAudioFocusListener());

        play(player);
        // Plugged in (state 1), playback continues. Unplugged (state 0), it stops.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        deliverMusic();
        assertTrue(MusicService.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        deliverMusic();
        assertFalse(MusicService.isPlaying());
    }

    @Test
    public void streamGoneForAMinuteIsGivenUpOnTheMainThread() throws Exception {
        // A thread-safe list is used because uncaught exceptions from any thread land here during
        // the test. The previous handler is restored in finally.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        PlayerActivity player = startApp();
        ImageView bigButton = bigButton(player);
        MusicService service = play(player);
        waitFor("the song from the stream in the notification", () -> notificationTitle(service) != null);

        server.stop();
        try {
            // The service retries for about a minute on the player's thread, then gives up.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("OggStreamPlayer")) {
                    // Waits up to 90 seconds for each thread with that name, longer than the
                    // minute of retries.
                    thread.join(90000);
                }
            }
        } finally {
            server.start(port);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Runs the give-up work that the player thread posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // No thread may have thrown while playback was being given up.
        assertEquals(Collections.emptyList(), thrown);
        assertFalse(MusicService.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertSame(service, audio().getLastAbandonedAudioFocusListener());
        assertSame(player.pauseToPlay, bigButton.getDrawable());
    }

    @Test
    public void serviceRestartedBySystemResumesOnlyWhenItWasPlaying() throws Exception {
        startApp();
        // A null intent in onStartCommand is the system-restart case. The saved
        // setServiceRestartPlaying flag decides whether playback resumes, and start ids 1 and 2
        // mark the two separate calls.
        MusicService service = Robolectric.setupService(MusicService.class);

        new RadioConsts(app).setServiceRestartPlaying(false);
        service.onStartCommand(null, 0, 1);
        assertFalse(MusicService.isPlaying());

        new RadioConsts(app).setServiceRestartPlaying(true);
        service.onStartCommand(null, 0, 2);
        assertTrue(MusicService.isPlaying());
        // Ends the service this test started.
        service.onDestroy();
    }
}
