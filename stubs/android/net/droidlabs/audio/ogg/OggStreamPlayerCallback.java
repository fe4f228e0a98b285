/*
 * Stand-in for the Ogg stream player library's callback (see OggStreamPlayer).
 */
package net.droidlabs.audio.ogg;

public interface OggStreamPlayerCallback {

    /** Playback has begun: the stream's headers were read. Called on the main thread, unless stopped. */
    void playerStarted();

    /** Playback failed; called on the main thread, unless stopped. */
    void playerException(Throwable t);

    /** Playback has ended; called on the main thread. */
    void playerStopped();

    /** A Vorbis comment header was read: getTitle and getArtist give its song. */
    void readHeader();

    /** The stream could not be read: true to connect again, false to give up. */
    boolean cantReadHeaderCallbackShouldRetry();

    /** A header was read after a connection, so earlier failures no longer count. */
    void clearRetries();
}
