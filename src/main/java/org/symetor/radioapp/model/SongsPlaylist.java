/*
 * Holds the previous, current and next songs of a station's playlist, each a PlaylistSong tagged
 * with its own icon. The songs come either from a JSON response or from setting only the current
 * song. Clearing prev and next switches the playlist off but keeps the current song.
 */
package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONException;
import org.json.JSONObject;

public class SongsPlaylist implements Serializable {

    private static final long serialVersionUID = 2793657511612842945L;

    @SerializedName("current_song")
    private PlaylistSong currentSong;

    @SerializedName("next_song")
    private PlaylistSong nextSong;

    @SerializedName("prev_song")
    private PlaylistSong prevSong;

    public void setCurrentSong(Song currentSong) {
        // Even a PlaylistSong is wrapped in a fresh copy, so the current song always carries the
        // now-playing icon.
        this.currentSong = new PlaylistSong(currentSong);
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public Song getNextSong() {
        return nextSong;
    }

    private void setNextSong(PlaylistSong nextSong) {
        this.nextSong = nextSong;
    }

    public Song getPrevSong() {
        return prevSong;
    }

    private void setPrevSong(PlaylistSong prevSong) {
        this.prevSong = prevSong;
    }

    public void setAllSongs(JSONObject jsonResponse) throws JSONException {
        // getJSONObject throws JSONException on a missing key. Because prev is assigned first, a
        // failure on current or next leaves the earlier fields already replaced.
        setPrevSong(new PlaylistSong(jsonResponse.getJSONObject("prev_song"), R.drawable.playlist_prev));
        setCurrentSong(new PlaylistSong(jsonResponse.getJSONObject("current_song"), R.drawable.playlist_now));
        setNextSong(new PlaylistSong(jsonResponse.getJSONObject("next_song"), R.drawable.playlist_next));
    }

    public List<PlaylistSong> getSongs() {
        List<PlaylistSong> songsList = new ArrayList<PlaylistSong>();

        // Always holds three entries in prev, current, next order. Entries may be null, for
        // example after setPlaylistDisabled.
        songsList.add(prevSong);
        songsList.add(currentSong);
        songsList.add(nextSong);

        return songsList;
    }

    public void setPlaylistDisabled() {
        prevSong = null;
        nextSong = null;
    }

    public boolean hasPlaylist() {
        return prevSong != null && nextSong != null;
    }

}
