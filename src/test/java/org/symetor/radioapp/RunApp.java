package org.symetor.radioapp;

import android.widget.TextView;

import org.junit.Test;
import org.symetor.radioapp.components.RadioConsts;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The app's start here (see README): runs it in Robolectric against the API replacement, from the
 * launcher into the player, and prints what the player screen shows.
 */
public class RunApp extends AppHarness {

    @Test
    public void run() throws Exception {
        PlayerActivity player = startApp();
        TextView show = player.findViewById(R.id.current_show);
        TextView title = player.findViewById(R.id.current_song_title);
        TextView artist = player.findViewById(R.id.current_song_artist);
        String beforeShow = new RadioConsts(player).getCurrentShow();
        waitFor("the show on air and the song", () -> !beforeShow.equals(show.getText().toString()) && title.length() > 0);

        System.out.println("On air:  " + show.getText());
        System.out.println("Song:    " + title.getText() + " - " + artist.getText());
        System.out.println("Channel: " + player.streamsResponse.getMainChannel().getTitle());
    }
}
