package org.symetor.radioapp.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import org.symetor.radioapp.PlayerActivity;
import org.symetor.radioapp.components.Utils;
import org.symetor.radioapp.model.PlaylistSong;
import org.symetor.radioapp.model.SongsPlaylist;
import org.communicorpbulgaria.radioappcore.R;

/**
 * The rows of the playlist spinner: previous, current and next song, each with its icon.
 */
public class PlaylistAdapter extends SpinnerRowAdapter<PlaylistSong> {

    private ImageView like;

    public PlaylistAdapter(PlayerActivity activity, int layout, SongsPlaylist songsPlaylist, ImageView like, Tracker tracker) {
        super(activity, layout, songsPlaylist.getSongs());
        this.like = like;
    }

    @Override
    void bind(View row, PlaylistSong song, int position) {
        song.setPlaylistIcon(activity, (ImageView) row.findViewById(R.id.icon));
        ((TextView) row.findViewById(android.R.id.text1)).setText(song.toMessage());
        // Position 1 is the song playing now; the like button follows whether it is a favourite.
        if (position == 1) {
            Utils.checkSong(like, song);
        }
    }
}
