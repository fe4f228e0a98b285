package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The answer to a removal: success 1, and the user's songs changed since the last like.
 */
public class UserUpdatedSongsResponse {

    private int success;

    private List<Song> songs;

    @SerializedName("last_like_date")
    private String lastLikeDate;

    public int getSuccess() {
        return success;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public String getLastLikeDate() {
        return lastLikeDate;
    }
}
