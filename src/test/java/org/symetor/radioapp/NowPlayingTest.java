/*
 * Tests what the player shows about the current song and show. It covers the header and small
 * player titles, the playlist spinner of neighbouring songs, the cover art loaded by Picasso,
 * metadata-URL polling for a channel whose stream has no header metadata, a failed read turning
 * the playlist off, and the half-hourly refresh of the show on air, which stops once the app is
 * closed. The tests share static state on PlayerActivity, chiefly songsPlaylist, currentShow and
 * updateCurrentShow, and they move the main looper's clock to trigger timed work.
 */
package org.symetor.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.symetor.radioapp.asynctask.MetadataUrlAsyncTask;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.StreamChannel;
import org.communicorpbulgaria.radioappcore.R;

import radioapi.RadioApiServer.Track;

public class NowPlayingTest extends AppHarness {

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void streamHeaderNamesTheSongAndThePlaylistHoldsItsNeighbours() throws Exception {
        PlayerActivity player = startApp();
        Spinner playlist = player.findViewById(R.id.spinner_playlist);

        waitFor("the playlist", () -> playlist.getAdapter() != null && PlayerActivity.songsPlaylist.hasPlaylist());
        // server.playing(0) holds three tracks for channel 0. The header shows index 1, and the
        // spinner lists all three, with indexes 0 and 2 around it.
        Track[] songs = server.playing(0);
        assertEquals(songs[1].title.toUpperCase(), text(player, R.id.current_song_title));
        assertEquals(songs[1].artist.toUpperCase(), text(player, R.id.current_song_artist));
        assertEquals(3, playlist.getAdapter().getCount());
        assertEquals(songs[0].title.toUpperCase(), ((Song) playlist.getAdapter().getItem(0)).getTitle());
        assertEquals(songs[2].title.toUpperCase(), ((Song) playlist.getAdapter().getItem(2)).getTitle());
        assertTrue(player.findViewById(R.id.btn_playlist).isClickable());
        ImageView art = player.findViewById(R.id.radio_music_art);
        // Picasso hands its results on in batches 200 ms later, by the clock that the test moves.
        waitFor("the song's art", () -> {
            // The clock moves on with each poll. The test waits for a 160-pixel-wide bitmap, which
            // tells the loaded art apart from any other drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return art.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 160;
        });

        // After the move to settings, the small player at the bottom shows the same song.
        MenuTest.select(player, R.id.nav_settings);
        View smallPlayer = player.findViewById(R.id.bottom_player);
        assertEquals(songs[1].title.toUpperCase(), ((TextView) smallPlayer.findViewById(R.id.current_song_title)).getText().toString());
        assertEquals(songs[1].artist.toUpperCase(), ((TextView) smallPlayer.findViewById(R.id.current_song_artist)).getText().toString());
    }

    @Test
    public void metadataUrlIsReadEveryFifteenSecondsForAStreamWithoutHeaderMetadata() throws Exception {
        PlayerActivity player = startApp();
        waitFor("the first channel's song", () -> PlayerActivity.songsPlaylist.hasPlaylist());
        // Letting the first channel's pending tasks finish keeps them from writing over the title
        // cleared below.
        waitForTasks();
        TextView title = player.findViewById(R.id.current_song_title);
        // The title is blanked so the wait passes only when the metadata URL read fills it in.
        title.setText("");
        player.streamsResponse.setMainChannel(1);
        player.onPause();
        // The pause and resume restart the updates for channel 1, now the main channel.
        player.onResume();

        waitFor("the song from the metadata URL", () -> title.length() > 0);
        Track song = server.playing(1)[1];
        assertEquals(song.title.toUpperCase(), text(player, R.id.current_song_title));
        assertFalse(PlayerActivity.songsPlaylist.hasPlaylist());
        // This channel has no playlist, so the playlist button is not clickable.
        assertFalse(player.findViewById(R.id.btn_playlist).isClickable());

        PlayerActivity.songsPlaylist.setCurrentSong(new Song("NOBODY", "NOTHING"));
        // A placeholder song is put in, then 15 seconds on the clock trigger the next read. That
        // read must bring back the real title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor("the next read", () -> PlayerActivity.songsPlaylist.getCurrentSong().getTitle().equals(song.title.toUpperCase()));
    }

    @Test
    public void failedMetadataReadDisablesThePlaylist() throws Exception {
        PlayerActivity player = startApp();
        waitFor("the playlist", () -> PlayerActivity.songsPlaylist.hasPlaylist());
        // The metadata URL asks the test server for channel 5, and the read fails.
        StreamChannel missing = new StreamChannel(5, null, false, 3, "http://localhost:" + port + "/meta?channel=5", "Gone", null);

        new MetadataUrlAsyncTask(player, missing, false).execute();

        waitFor("the failed read", () -> !PlayerActivity.songsPlaylist.hasPlaylist());
    }

    @Test
    public void showOnAirIsInTheTopBarAndRefreshedEveryHalfHour() throws Exception {
        PlayerActivity player = startApp();
        String onAir = server.showOnAir();

        waitFor("the show on air", () -> text(player, R.id.current_show).equals(onAir));

        PlayerActivity.currentShow = "old show";
        // The stale name is set before the update runs. After 30 minutes on the clock, the next
        // scheduled run must restore the real show.
        player.updateCurrentShowUI.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        waitFor("the refreshed show", () -> text(player, R.id.current_show).equals(onAir));

        // The closed player checks no more.
        closeApp();
        // The flag is cleared after closing, so a refresh still scheduled after close would show
        // up as true.
        PlayerActivity.updateCurrentShow = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        waitForTasks();
        assertFalse(PlayerActivity.updateCurrentShow);
    }
}
