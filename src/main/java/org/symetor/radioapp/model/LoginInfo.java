package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The logged-in user: id, favourites and the date of the last like.
 */
public class LoginInfo {

    private String id;

    private List<Song> songs;

    @SerializedName("last_like_date")
    private String lastLikeDate;

    public String getId() {
        return id;
    }

    public List<Song> getSongs() {
        return songs;
    }

    public String getLastLikeDate() {
        return lastLikeDate;
    }
}
