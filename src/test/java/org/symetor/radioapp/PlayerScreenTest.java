/*
 * Tests the main player screen. Picking a channel from the channel spinner makes it the main
 * channel, recolours the drawer and restarts playback there. The banner alternates with the art,
 * opens its link on a tap and is cleared when its read fails, and the share button carries the
 * current song. The tests read and set state on PlayerActivity, such as streamsResponse, bannerUrl
 * and the static songsPlaylist, and move the main looper's clock to trigger timed reads.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.symetor.radioapp.asynctask.MetadataUrlAsyncTask;
import org.symetor.radioapp.components.CustomSpinner;
import org.symetor.radioapp.model.SongsPlaylist;
import org.symetor.radioapp.model.StreamChannel;
import org.symetor.radioapp.service.MusicService;
import org.communicorpbulgaria.radioappcore.R;

public class PlayerScreenTest extends AppHarness {

    @Test
    public void pickingAChannelMakesItMainRecoloursAndRestartsPlayback() throws Exception {
        PlayerActivity player = startApp();
        player.playerOnClick(null);
        // The channel playing before the change is kept for the late-read check at the end.
        StreamChannel radio = playingChannel(deliverMusic());
        ImageView btnChannels = player.findViewById(R.id.btn_channels);
        CustomSpinner spinner = player.findViewById(R.id.spinner_channels);
        // The button turns enabled once the channels have loaded.
        waitFor("the channels button", btnChannels::isEnabled);

        btnChannels.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // There are two channels, with Radio as the main one.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Radio", player.streamsResponse.getMainChannel().getTitle());

        // Picking index 1 makes Radio Jazz the main channel, puts its title in current_show, sets
        // the drawer background to #8E24AA and restarts playback on it.
        spinner.setSelection(1);
        waitForTasks();
        MusicService service = deliverMusic();

        assertEquals("Radio Jazz", player.streamsResponse.getMainChannel().getTitle());
        assertEquals("Radio Jazz", ((android.widget.TextView) player.findViewById(R.id.current_show)).getText().toString());
        assertEquals(Color.parseColor("#8E24AA"), ((ColorDrawable) player.mDrawerLayout.getBackground()).getColor());
        assertTrue(MusicService.isPlaying());
        assertEquals("Radio Jazz", playingChannel(service).getTitle());

        // A song read for the old channel that ends after the change leaves the service on the new one.
        new MetadataUrlAsyncTask(service, radio, true).execute();
        // The read is for the old channel and runs with the service as its context.
        waitForTasks();
        deliverMusic();
        assertEquals("Radio Jazz", playingChannel(service).getTitle());
    }

    @Test
    public void bannerFlipsWithTheArtAndATapOpensItsLink() throws Exception {
        PlayerActivity player = startApp();
        PlayerFragment fragment = (PlayerFragment) player.getFragmentManager().findFragmentByTag(PlayerActivity.PLAYER_FRAGMENT_TAG);
        // Both the banner's click listener and a current song with an image must exist before
        // flipping is checked.
        waitFor("the banner and the song's art", () -> fragment.bannerView.hasOnClickListeners() && PlayerActivity.songsPlaylist.getCurrentSong() != null
                && PlayerActivity.songsPlaylist.getCurrentSong().hasImage());
        assertTrue(player.bannerUrl.endsWith("/images/banner.png"));

        ViewFlipper flipper = fragment.flipView;
        int shown = flipper.getDisplayedChild();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After 6 seconds the flipper shows its other child: 1 - shown maps 0 to 1 and 1 to 0.
        assertEquals(1 - shown, flipper.getDisplayedChild());

        fragment.bannerView.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The tap opens the campaign's retina image URL.
        assertTrue(opened.getDataString().endsWith("/images/banner-retina.png"));

        // The next minute's banner has no click link, and a tap opens nothing.
        String images = "http://localhost:" + port + "/images/";
        // The next campaign has image, retina and impression fields but no click link.
        answer("/api/ad/getcampaign", "[{\"image\": \"" + images + "banner.png\", \"imageRetina\": \"" + images
                + "banner-retina.png\", \"impression\": \"" + images + "pixel.png\"}]");
        // One minute on the clock triggers the next banner read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitForTasks();
        fragment.bannerView.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedBannerReadClearsTheBanner() throws Exception {
        PlayerActivity player = startApp();
        waitFor("the banner", () -> player.bannerUrl != null);
        server.stop();
        try {
            // With the server stopped, the banner read a minute later fails and bannerUrl goes
            // back to null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            waitFor("the failed read", () -> player.bannerUrl == null);
        } finally {
            server.start(port);
        }
    }

    @Test
    public void shareCarriesTheCurrentSong() throws Exception {
        PlayerActivity player = startApp();
        waitFor("the song", () -> PlayerActivity.songsPlaylist.getCurrentSong() != null);
        String song = PlayerActivity.songsPlaylist.getCurrentSong().toMessage();

        player.findViewById(R.id.btn_share).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the song's message followed by " on Radio".
        assertEquals(song + " on Radio", share.getStringExtra(Intent.EXTRA_TEXT));

        // Before a song is known there is nothing to share.
        PlayerActivity.songsPlaylist = new SongsPlaylist();
        player.findViewById(R.id.btn_share).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
