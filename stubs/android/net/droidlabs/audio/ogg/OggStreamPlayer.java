/*
 * Stand-in for the Ogg stream player library, which no registry serves. It reads the Ogg stream at
 * a URL for real, handing the pages, packets and the Vorbis identification and comment headers of
 * each chained song to JOgg and JOrbis, and reports the song's TITLE and ARTIST. Sound output is a
 * device and is not rebuilt: the audio packets are read and dropped.
 */
package net.droidlabs.audio.ogg;

import android.os.Handler;
import android.os.Looper;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.Info;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OggStreamPlayer {

    private static final int CONNECT_TIMEOUT_MILLIS = 4000;
    private static final int BUFFER_BYTES = 4096;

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
                InputStream in = con.getInputStream();
                input = in;
                try {
                    SyncState sync = new SyncState();
                    StreamState stream = new StreamState();
                    Page page = new Page();
                    Packet packet = new Packet();
                    Info info = new Info();
                    Comment comment = new Comment();
                    int headers = 0;
                    while (!stopped) {
                        int index = sync.buffer(BUFFER_BYTES);
                        int count = in.read(sync.data, index, BUFFER_BYTES);
                        if (count < 0) {
                            throw new EOFException("The stream has ended");
                        }
                        sync.wrote(count);
                        while (sync.pageout(page) == 1) {
                            if (page.bos() != 0) {
                                // A chained song begins with headers of its own.
                                stream.init(page.serialno());
                                info.init();
                                comment.init();
                                headers = 0;
                            }
                            stream.pagein(page);
                            while (stream.packetout(packet) == 1) {
                                // Past the identification and comment headers, packets are sound.
                                if (headers == 2) {
                                    continue;
                                }
                                if (info.synthesis_headerin(comment, packet) < 0) {
                                    throw new IllegalStateException("Not a Vorbis stream");
                                }
                                if (++headers < 2) {
                                    continue;
                                }
                                title = comment.query("TITLE");
                                artist = comment.query("ARTIST");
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
}
