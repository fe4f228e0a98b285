/*
 * Gson fills the three fields from the snake_case keys named in SerializedName. A key missing from
 * the JSON leaves its getter returning null.
 */
package org.symetor.radioapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * The versions the server reports at start, and the channels button's icon.
 */
public class LastUpdates {

    @SerializedName("favorites_version")
    private String favoritesVersion;

    @SerializedName("channels_icon_url")
    private String channelsIconUrl;

    @SerializedName("channels_last_update")
    private String channelsLastUpdate;

    public String getFavoritesVersion() {
        return favoritesVersion;
    }

    public String getChannelsIconUrl() {
        return channelsIconUrl;
    }

    public String getChannelsLastUpdate() {
        return channelsLastUpdate;
    }
}
