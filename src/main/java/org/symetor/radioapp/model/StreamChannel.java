/*
 * Models one radio channel: its title, logo, colour, metadata endpoint and the streams it offers
 * in different qualities. getAllStreams lazily merges the Gson-parsed main and additional streams
 * into one cached list and sets each stream's main flag. setMainStream then picks the active
 * stream from that list by quality title. The number of songs requested from the metadata URL is
 * kept as a string, where "3" means the channel has a playlist and "1" means a single song.
 */
package org.symetor.radioapp.model;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.symetor.radioapp.components.RadioConsts;
import org.communicorpbulgaria.radioappcore.R;

public class StreamChannel implements Serializable {

    private static final long serialVersionUID = -5951851919829153020L;

    private String title, logo, metaSongsNumber, metaUrl, color_2;

    private List<Stream> allStreams;

    @SerializedName("stream")
    private Stream mainStream;

    @SerializedName("additional_streams")
    private List<Stream> additionalStreams;

    private boolean isMain;

    private int order;

    /**
     * Builds a fallback channel from RadioConsts; order, logo and colour stay unset.
     */
    public StreamChannel(RadioConsts consts) {
        this.title = "Default Channel";
        this.mainStream = consts.getDefaultStream();
        this.metaUrl = consts.getDefaultMetadataUrl();

        if (consts.hasPlaylist()) {
            this.metaSongsNumber = "3";
        } else {
            this.metaSongsNumber = "1";
        }
    }

    public StreamChannel(int order, String logo, boolean isMain, int metaSongsNumber, String metaUrl, String title, String color_2) {
        this.title = title;
        this.order = order;
        this.metaUrl = metaUrl;
        this.isMain = isMain;
        this.logo = logo;
        this.color_2 = color_2;
        this.metaSongsNumber = Integer.toString(metaSongsNumber);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public List<Stream> getAllStreams() {
        // Built once and cached, with the main stream first when there is one. Later changes to
        // mainStream or additionalStreams do not reach the list unless setAllStreams replaces it.
        if (allStreams == null) {
            this.allStreams = new ArrayList<Stream>();
            if (mainStream != null) {
                mainStream.setMain(true);
                this.allStreams.add(mainStream);
            }
            if (additionalStreams != null) {
                allStreams.addAll(additionalStreams);
                for (Stream additionalStream : additionalStreams) {
                    additionalStream.setMain(false);
                }
            }
        }
        return allStreams;
    }

    public void setMainStream(String currentQualityTitle) {
        List<Stream> allStreams = getAllStreams();
        // The loop does not stop at a match, so with duplicate titles the last one wins, and with
        // no match mainStream stays as it was. A null title selects the first listed stream.
        if (currentQualityTitle != null) {
            for (Stream stream : allStreams) {
                if (currentQualityTitle.equals(stream.getTitle())) {
                    this.mainStream = stream;
                }
            }
        } else {
            this.mainStream = allStreams.get(0);
        }
    }

    public Stream getMainStream() {
        return mainStream;
    }

    public int getOrder() {
        return order;
    }

    protected void setOrder(int order) {
        this.order = order;
    }

    public String getMetaSongsNumber() {
        return metaSongsNumber;
    }

    public String getMetaUrl() {
        // Appends the song count as an extra query parameter, so a metaUrl ending in "?id=5"
        // becomes "?id=5&songsNumber=3". A null or empty URL gives an empty string.
        return (metaUrl == null || "".equals(metaUrl)) ? "" : metaUrl + "&songsNumber=" + metaSongsNumber;
    }

    public boolean hasPlaylist() {
        return metaSongsNumber.equals("3");
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }

    public void setAllStreams(List<Stream> allStreams) {
        this.allStreams = allStreams;
    }

    /**
     * Streams without a title are left out, so positions here need not match positions in
     * getAllStreams.
     */
    public List<String> getSettingStreamsTitles() {
        List<Stream> streams = getAllStreams();
        List<String> streamsTitles = new ArrayList<String>();

        for (Stream stream : streams) {
            if (stream.getTitle() != null) {
                streamsTitles.add(stream.getTitle());
            }
        }

        return streamsTitles;
    }
    public String getColorString() {
        return color_2;
    }

    public int getColorResource(Context context){
        if (color_2 != null) {
            // Parses the colour string, e.g. "#FF0000". Without one, the app's primary_color
            // resource is used.
            return Color.parseColor(color_2);
        } else {
            return ContextCompat.getColor(context, R.color.primary_color);
        }
    }
}
