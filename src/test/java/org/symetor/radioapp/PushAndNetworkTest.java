/*
 * Checks two ways outside events reach a running player. A push message shows a dialog. Its cancel
 * button leaves the player fragment in place, and its OK button opens the message's link in a web
 * page fragment, whether or not the message has a notification part. A connectivity broadcast
 * saying the network is back stops playback, plays again a second later and downloads the
 * favourites again. When the channels' version is missing from the database, that broadcast
 * instead finishes the player and reloads the app through MainActivity.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.symetor.radioapp.database.RadioDataSource;
import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.service.FirebasePushNotificationService;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

public class PushAndNetworkTest extends AppHarness {

    /** A message with a notification part, or with a null title a data-only one, that carries a link. */
    private AlertDialog push(String title, String link) {
        Bundle bundle = new Bundle();
        if (title != null) {
            // Firebase Messaging reads gcm.n.e set to 1 as the mark of a notification message; the
            // title and body are its notification part.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", "Tonight at eight");
        }
        // The link goes in the data part, so both kinds of message carry it.
        bundle.putString("Link", link);
        Robolectric.setupService(FirebasePushNotificationService.class).onMessageReceived(new RemoteMessage(bundle));
        // Idling the main looper runs anything the service posted there before the newest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The fragment in the player's content container tells which screen is showing.
     */
    private static Fragment shown(PlayerActivity player) {
        return player.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void pushMessageIsShownAndOkOpensItsLink() throws Exception {
        PlayerActivity player = startApp();

        AlertDialog dialog = push("Concert", "http://localhost/concert");
        assertEquals("Tonight at eight", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling only dismisses the dialog, so the player fragment stays.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(player) instanceof PlayerFragment);

        push("Concert", "http://localhost/concert").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK replaced the player fragment with one holding the vview WebView, and the message's
        // link is the last URL that view loaded.
        WebView page = shown(player).getView().findViewById(R.id.vview);
        assertEquals("http://localhost/concert", shadowOf(page).getLastLoadedUrl());

        // A data-only message, with no notification part, is shown too.
        push(null, "http://localhost/news").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/news", shadowOf((WebView) shown(player).getView().findViewById(R.id.vview)).getLastLoadedUrl());
    }

    private void networkBack() {
        // A connected Wi-Fi network, sent in the broadcast's network-info extra as the phone would
        // send it.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkBackRestartsPlaybackAndSyncsFavourites() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PlayerActivity player = startApp();
        // The first download is waited for first, so the reset below can only be undone by a sync
        // that the network's return starts.
        waitFor("the favourites", () -> PlayerActivity.myFavoritesDownloaded);
        // Starts playback; deliverMusic then creates the service and runs its start command.
        player.playerOnClick(null);
        MusicService service = deliverMusic();
        PlayerActivity.myFavoritesDownloaded = false;

        networkBack();
        // The network's return first stops playback.
        deliverMusic();
        assertFalse(MusicService.isPlaying());
        // The reconnect follows the loss a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliverMusic();

        // When it stopped, the playing service gave up audio focus with itself as the listener.
        assertSame(service, shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
        assertTrue(MusicService.isPlaying());
        waitFor("the favourites' sync", () -> PlayerActivity.myFavoritesDownloaded);
    }

    @Test
    public void networkBackWithoutStoredChannelsReloadsThroughMainActivity() throws Exception {
        PlayerActivity player = startApp();
        // Deleting the channels' version makes the app look as if it had no stored channels.
        RadioDataSource dataSource = new RadioDataSource(app);
        dataSource.open();
        dataSource.deleteVersion(VersionType.ChannelsLastUpdate);
        dataSource.close();

        networkBack();

        // Instead of restarting playback, the player finishes and starts MainActivity.
        assertTrue(player.isFinishing());
        Intent reload = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());
        // Following the reload ends in a new PlayerActivity, not the finished one.
        assertNotSame(player, follow(reload, PlayerActivity.class));
        dataSource.open();
        // The reload stored the channels' version again, and MainActivity's reload flag ends
        // false.
        assertEquals("1", dataSource.getVersion(VersionType.ChannelsLastUpdate).getValue());
        dataSource.close();
        assertFalse(MainActivity.isReloaded);
    }
}
