/*
 * Extends Song with a drawable resource id that marks the song's place in a playlist, and loads
 * that drawable into an ImageView through Picasso. Both constructors are package-private.
 * SongsPlaylist builds instances from JSON with a chosen icon, or copies an existing Song and
 * gives it the now-playing icon.
 */
package org.symetor.radioapp.model;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.Serializable;

import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONObject;

public class PlaylistSong extends Song  implements Serializable {

    private static final long serialVersionUID = 9177292494279171995L;

    private int playlistIconId;

    PlaylistSong(JSONObject songObject, int playlistIconId) {
        // Passing false makes Song read the plain "artist" and "title" keys rather than the
        // current_ ones.
        super(songObject ,false);
        setPlaylistIconId(playlistIconId);
    }

    PlaylistSong(Song song) {
        super(song);
        setPlaylistIconId(R.drawable.playlist_now);
    }

    public void setPlaylistIcon(Context context, ImageView imageView) {
        Picasso.with(context)
                .load(playlistIconId)
                .into(imageView);
    }

    private void setPlaylistIconId(int playlistIconId) {
        this.playlistIconId = playlistIconId;
    }
}
