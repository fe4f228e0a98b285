/*
 * Represents a track with its artist, title, image, link, ids and update time, built from plain
 * values, favorites records, a JSON object or an Ogg stream player's metadata. Most constructors
 * route artist and title through setters that uppercase with the default locale, trim, pass the
 * text through Utils.removeUTF8BOM, and store a single space for null or single-space input.
 * Equality, hashing and messages therefore all see the normalized form. Gson annotations map the
 * JSON keys song, last_updated, song_id and id onto the fields.
 */
package org.symetor.radioapp.model;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.URLUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.droidlabs.audio.ogg.OggStreamPlayer;

import org.symetor.radioapp.components.RadioConsts;
import org.symetor.radioapp.components.Utils;
import org.communicorpbulgaria.radioappcore.R;
import org.json.JSONObject;

public class Song implements Serializable {

    private static final long serialVersionUID = 9208461394762658793L;

    @SerializedName("song")
    private String title;

    private String artist, image, link;

    @SerializedName("last_updated")
    private Date lastUpdated;

    @SerializedName("song_id")
    private String songId;

    @SerializedName("id")
    private String favoriteId;

    private boolean isDeleted;

    public Song(String artist, String title, String favoriteId, String lastUpdated) {
        setArtist(artist);
        setTitle(title);
        setLastUpdated(lastUpdated);
        this.favoriteId = favoriteId;
    }

    public Song(String artist, String title, String favoriteId, Date lastUpdated) {
        setArtist(artist);
        setTitle(title);
        setLastUpdated(lastUpdated);
        this.favoriteId = favoriteId;
    }

    public Song(String artist, String title, int favoriteId, Date lastUpdated) {
        setArtist(artist);
        setTitle(title);
        setLastUpdated(lastUpdated);
        setFavoriteId(favoriteId);
    }

    /**
     * Favorite Song with ID
     */
    public Song(String artist, String title, int favoriteId, Date lastUpdated, int songId , String image) {
        setArtist(artist);
        setTitle(title);
        setLastUpdated(lastUpdated);
        setFavoriteId(favoriteId);
        setImageUrl(image);
        setSongId(songId);
    }

    public Song(String artist, String title, String favoriteId) {
        setArtist(artist);
        setTitle(title);
        // Without a date argument, the song is stamped with the current time.
        setLastUpdated(new Date());
        this.favoriteId = favoriteId;
    }

    public Song(OggStreamPlayer oggPlayer) {
        if (oggPlayer != null) {
            String title  = oggPlayer.getTitle();
            if (title != null) {
                // Metadata of the form "Artist - Title" is split at the first " - ", so "Abba -
                // Waterloo" gives artist "ABBA" and title "WATERLOO". Otherwise the player's
                // separate artist field is used. With a null player or title nothing is set, and
                // the getters fall back to a single space.
                if (title.contains(" - ")) {
                    setArtist(title.substring(0, title.indexOf(" - ")));
                    setTitle(title.substring(title.indexOf(" - ")+3));
                } else {
                    setArtist(oggPlayer.getArtist());
                    setTitle(title);
                }
            }
        }
    }

    public Song(String artist) {
        // Assigns directly, skipping the setter's normalization, so the artist keeps its case and
        // whitespace.
        this.artist = artist;
        this.title = "";
    }

    public Song (String artist  ,String title) {
        setArtist(artist);
        setTitle(title);
    }

    public Song(JSONObject songObject, boolean isPlaylist) {
        // Playlist JSON names the fields current_artist and current_song, while other responses
        // use artist and title. optString gives an empty default for absent keys instead of
        // throwing.
        if (isPlaylist) {
            setArtist(songObject.optString("current_artist"));
            setTitle(songObject.optString("current_song"));
        } else {
            setArtist(songObject.optString("artist"));
            setTitle(songObject.optString("title"));
        }
        setSongId(songObject.optString("id"));
        setImageUrl(songObject.optString("image"));
        setLink(songObject.optString("link"));
    }

    /**
     * Copies only artist, title, song id, image and link; the favorite id, update time and deleted
     * flag stay unset. The image is read through getImageUrl, so an image URL that fails its
     * checks is copied as null.
     */
    public Song(Song clone) {
        this.setArtist(clone.getArtist());
        this.setTitle(clone.getTitle());
        this.setSongId(clone.getSongId());
        this.setImageUrl(clone.getImageUrl());
        this.setLink(clone.getLink());
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    public void setFavoriteId(int favoriteId) {
        this.favoriteId = Integer.toString(favoriteId);
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public String getLastUpdatedString() {
        // Uses the same pattern that setLastUpdated(String) parses, so the two round-trip.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastUpdated);
    }

    public long getLastUpdatedTime() {
        return lastUpdated.getTime();
    }

    public void setLastUpdated(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // On a parse failure the stack trace is printed and lastUpdated keeps its previous
            // value, which is null when this is called from a constructor.
            this.lastUpdated = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setLastUpdated(Date date) {
        this.lastUpdated = date;
    }

    public String getArtist() {
        // A null field reads as a single space, the same value the setters store for missing
        // input.
        if (null == artist) {
            return " ";
        }
        return artist;
    }

    public void setArtist(String artist) {
        // A single space counts as missing. Other input is uppercased and then trimmed, so "  abba
        // " is stored as "ABBA".
        if (null != artist && !" ".equals(artist)) {
            this.artist = Utils.removeUTF8BOM(artist.toUpperCase(Locale.getDefault()).trim());
        } else {
            this.artist = " ";
        }

    }

    public String getTitle() {
        if (null == title) {
            return " ";
        }
        return title;
    }

    public void setTitle(String title) {
        // Same normalization as setArtist.
        if (null != title && !" ".equals(title)) {
            this.title = Utils.removeUTF8BOM(title.toUpperCase(Locale.getDefault()).trim());
        } else {
            this.title = " ";
        }
    }

    public String getImageUrl() {
        // An image counts only when it is longer than five characters and URLUtil accepts it as a
        // URL; anything else reads as no image.
        if (this.image == null || this.image.length() <= 5 || !URLUtil.isValidUrl(image)) {
            return null;
        }
        return image;
    }

    public boolean hasImage(){
        return getImageUrl() != null;
    }

    public String getShareImageUrl(RadioConsts consts){
        if(hasImage()){
            return this.image;
        } else {
            return consts.getFbImageUrl();
        }
    }

    public void setImageUrl(String imageUrl) {
        this.image = imageUrl;
    }

    public String toMessage() {
        StringBuilder sb = new StringBuilder();
        // Title comes before artist, e.g. "WATERLOO - ABBA". toShareMessage adds the on_union and
        // app_name strings after this.
        sb.append(getTitle()).append(" - ").append(getArtist());
        return sb.toString();
    }

    public String toShareMessage(Context context) {
        StringBuilder sb = new StringBuilder();
        Resources r = context.getResources();
        sb.append(toMessage()).append(" ").append(r.getString(R.string.on_union)).append(" ").append(r.getString(R.string.app_name));
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTitle()).append("\n").append(getArtist());
        return sb.toString();
    }

    public int compareByLastUpdated(Song another) {
        return getLastUpdated().compareTo(another.getLastUpdated());
    }

    @Override
    public int hashCode() {
        // Uses only the lengths of artist and title. A null field hashes like a single space (32
        // for artist, 1 for title), matching what the getters return. For "ABBA" and "WATERLOO"
        // the hash is (4 + 31) * 31 + 8 = 1093.
        int hash;
        if (this.artist == null) {
            hash = 32;
        } else {
            hash = artist.length() + 31;
        }
        if (this.title == null) {
            return hash * 31 + 1;
        }
        return hash * 31 + title.length();
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also rejects null, and it lets a PlaylistSong equal a plain Song
        // with the same text.
        if (!(o instanceof Song)) {
            return false;
        }

        if (o == this) {
            return true;
        }
        Song song = (Song) o;
        // Compares through the getters, ignoring case, so ids, image, link and dates play no part.
        if (!getArtist().equalsIgnoreCase(song.getArtist())
                || !getTitle().equalsIgnoreCase(song.getTitle())) {
            return false;
        }
        return true;
    }

    public String getSongId() {
        return songId;
    }

    public boolean hasSongId() {
        return !Utils.isEmptyString(songId);
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setSongId(int songId) {
        this.songId = Integer.toString(songId);
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
