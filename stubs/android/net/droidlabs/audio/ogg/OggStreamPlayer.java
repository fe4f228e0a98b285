/*
 * Stand-in for the Ogg stream player library, which no registry serves. It reads the Ogg stream at
 * a URL for real: pages, packets, and the Vorbis identification and comment headers of each
 * chained song, whose TITLE and ARTIST it reports. Sound output is a device and is not rebuilt:
 * the audio packets are read and dropped.
 */
package net.droidlabs.audio.ogg;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class OggStreamPlayer {

    private static final int CONNECT_TIMEOUT_MILLIS = 4000;

    private final OggStreamPlayerCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;
    private volatile InputStream input;
    private volatile String title, artist;

    public OggStreamPlayer(OggStreamPlayerCallback callback) {
        this.callback = callback;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /** Reads the stream up to its first comment header, reports it with readHeader and closes. */
    public void readHeaderAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(url, false, true);
            }
        }, "OggStreamPlayer header").start();
    }

    /** Plays the stream until stop; with readHeaders every song's comment header is reported. */
    public void playAsync(final String url, final boolean readHeaders) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(url, true, readHeaders);
            }
        }, "OggStreamPlayer").start();
    }

    public void stop() {
        stopped = true;
        InputStream in = input;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void read(String url, boolean play, boolean readHeaders) {
        boolean started = false;
        while (!stopped) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                DataInputStream in = new DataInputStream(con.getInputStream());
                input = in;
                segments = new byte[0];
                segment = 0;
                try {
                    while (!stopped) {
                        byte[] packet = nextPacket(in);
                        if (!isCommentHeader(packet)) {
                            continue;
                        }
                        parseComments(packet);
                        callback.clearRetries();
                        if (readHeaders) {
                            callback.readHeader();
                        }
                        if (!play) {
                            return;
                        }
                        if (!started) {
                            started = true;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!stopped) {
                                        callback.playerStarted();
                                    }
                                }
                            });
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                if (stopped || !callback.cantReadHeaderCallbackShouldRetry()) {
                    break;
                }
            } catch (final RuntimeException e) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped) {
                            callback.playerException(e);
                        }
                    }
                });
                break;
            }
        }
        if (play) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.playerStopped();
                }
            });
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] segments = new byte[0];
    private byte[] pageBody = new byte[0];
    private int segment, bodyOffset;

    /** The next whole packet, joined from the lacing values of as many pages as it spans. */
    private byte[] nextPacket(DataInputStream in) throws IOException {
        pending.reset();
        while (true) {
            if (segment >= segments.length) {
                readPage(in);
                continue;
            }
            int size = segments[segment++] & 0xff;
            pending.write(pageBody, bodyOffset, size);
            bodyOffset += size;
            if (size < 255) {
                return pending.toByteArray();
            }
        }
    }

    private void readPage(DataInputStream in) throws IOException {
        byte[] header = new byte[27];
        in.readFully(header);
        if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
            throw new IllegalStateException("Not an Ogg page");
        }
        if ((header[5] & 0x02) != 0) {
            // A new logical stream begins: what was left of the last packet belongs to no song.
            pending.reset();
        }
        segments = new byte[header[26] & 0xff];
        in.readFully(segments);
        int length = 0;
        for (byte lacing : segments) {
            length += lacing & 0xff;
        }
        pageBody = new byte[length];
        in.readFully(pageBody);
        segment = 0;
        bodyOffset = 0;
    }

    private static boolean isCommentHeader(byte[] packet) {
        return packet.length > 7 && packet[0] == 3
                && new String(packet, 1, 6, StandardCharsets.US_ASCII).equals("vorbis");
    }

    /** The comment header: vendor string, then "KEY=value" comments, each after its length. */
    private void parseComments(byte[] packet) {
        ByteBuffer buffer = ByteBuffer.wrap(packet, 7, packet.length - 7).order(ByteOrder.LITTLE_ENDIAN);
        int vendorLength = buffer.getInt();
        buffer.position(buffer.position() + vendorLength);
        String newTitle = null, newArtist = null;
        for (int count = buffer.getInt(); count > 0; count--) {
            byte[] comment = new byte[buffer.getInt()];
            buffer.get(comment);
            String field = new String(comment, StandardCharsets.UTF_8);
            int eq = field.indexOf('=');
            String key = eq < 0 ? field : field.substring(0, eq).toUpperCase();
            String value = eq < 0 ? "" : field.substring(eq + 1);
            if (key.equals("TITLE")) {
                newTitle = value;
            } else if (key.equals("ARTIST")) {
                newArtist = value;
            }
        }
        artist = newArtist;
        title = newTitle;
    }
}
