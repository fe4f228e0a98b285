/*
 * Holds the station's channels: either a Gson-parsed main channel and additional channels merged
 * lazily into one ordered list, or a list supplied directly with the main channel picked by index.
 * It also selects the main channel's active stream from the saved sound-quality preference. When
 * no main channel exists, it falls back to a default channel built from RadioConsts.
 */
package org.symetor.radioapp.model;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.symetor.radioapp.components.RadioConsts;
import org.communicorpbulgaria.radioappcore.R;

public class StreamsResponse implements Serializable {

    private static final long serialVersionUID = 1791470935699617463L;

    private String name;

    @SerializedName("main_channel")
    private StreamChannel mainChannel;

    @SerializedName("additional_channels")
    private List<StreamChannel> additionalChannels;

    private List<StreamChannel> allChannels;

    public StreamsResponse(RadioConsts consts) {
        this.mainChannel = new StreamChannel(consts);
    }

    public StreamsResponse (List<StreamChannel> channels, int mainChannelOrder) {
        // The list is stored as given, so getAllChannels returns it without renumbering, and
        // mainChannelOrder is used as a plain list index.
        this.setAllChannels(channels);
        this.setMainChannel(mainChannelOrder);
    }

    public String getName() {
        return name;
    }

    public List<StreamChannel> getAllChannels() {
        // Numbers channels by position: the main channel is flagged and gets order 0, and
        // additional channels follow as 1, 2 and so on with the flag cleared.
        if (allChannels == null) {
            this.allChannels = new ArrayList<StreamChannel>();
            int order = 0;
            if (mainChannel != null) {
                mainChannel.setMain(true);
                mainChannel.setOrder(order);
                allChannels.add(mainChannel);
                order++;
            }
            if (additionalChannels != null) {
                for (StreamChannel streamChannel : additionalChannels) {
                    streamChannel.setMain(false);
                    streamChannel.setOrder(order);
                    allChannels.add(streamChannel);
                    order++;
                }
            }
        }
        return allChannels;
    }

    public void setMainChannel(int order) {
        this.mainChannel = getAllChannels().get(order);
    }

    public boolean hasAdditionalChannels() {
        // The second test reads the cached list directly, so it needs getAllChannels or
        // setAllChannels to have run when additionalChannels is null or empty.
        return (additionalChannels != null && !additionalChannels.isEmpty()) || (allChannels.size() > 1);
    }

    public StreamChannel getMainChannel() {
        return mainChannel;
    }

    public Stream getMainStream() {
        return mainChannel.getMainStream();
    }

    public void setMainStream(Context context) {
        // Reads the key "pref_sound_quelity" from the default shared preferences; the default
        // comes from the default_sound_quility string resource.
        String currentQualityTitle =  PreferenceManager.getDefaultSharedPreferences(context).getString("pref_sound_quelity",context.getResources().getString(R.string.default_sound_quility));
        setMainStream(context, currentQualityTitle);
    }

    public void setMainStream(Context context, String currentQualityTitle) {
        RadioConsts consts = new RadioConsts(context);

        // Without a main channel the quality title goes unused, and a default channel from
        // RadioConsts takes its place.
        if (mainChannel != null) {
            this.mainChannel.setMainStream(currentQualityTitle);
        } else {
            this.mainChannel = new StreamChannel(consts);
        }
    }

    public void setAllChannels(List<StreamChannel> allChannels) {
        this.allChannels = allChannels;
    }

    public void setName(String name) {
        this.name = name;
    }
}
