/*
 * Describes one audio stream of a channel: its URL, format string and quality title, whether it is
 * the channel's main stream, and whether metadata is fetched automatically.
 */
package org.symetor.radioapp.model;

import java.io.Serializable;

public class Stream implements Serializable {

    private static final long serialVersionUID = 5428035512857747219L;

    private String url, format, title;
    private boolean isMain;
    /**
     * Stored as 1 or 0 and exposed as a boolean by getMetaAuto().
     */
    private int getMetaAuto;

    public Stream(String title, String url, String format, boolean getMetaAuto) {
        this.url = url;
        this.format = format;
        // This constructor always marks the stream as main. StreamChannel.getAllStreams later
        // clears the flag for additional streams.
        this.isMain = true;
        this.title = title;
        this.getMetaAuto = (getMetaAuto) ? 1 : 0;
    }

    public Stream(String title, String url, String format, boolean getMetaAuto, boolean isMain) {
        this.url = url;
        this.format = format;
        this.title = title;
        this.isMain = isMain;
        this.getMetaAuto = (getMetaAuto) ? 1 : 0;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormat() {
        return format;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isOgg() {
        // Both checks are substring tests, so a format such as "audio/ogg" counts as Ogg and
        // "audio/mpeg" counts as MP3.
        return format.contains("ogg");
    }

    public boolean isMp3() {
        return format.contains("mpeg");
    }

    public boolean getMetaAuto() {
        return getMetaAuto == 1;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }

}
