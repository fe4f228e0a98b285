package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The answer to a like: the status, the new favourite, and the user's songs changed since the
 * last like.
 */
public class LikeSongResponse {

    private String status;

    private int id;

    private String image;

    @SerializedName("song_id")
    private int songId;

    private List<Song> songs;

    @SerializedName("last_like_date")
    private String lastLikeDate;

    public String getStatus() {
        return status;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getSongId() {
        return songId;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public String getLastLikeDate() {
        return lastLikeDate;
    }
}
