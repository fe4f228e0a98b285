/*
 * Keeps the app's local SQLite copy of version entries, favorite songs and the channel/stream
 * list, turning cursor rows into model objects and model objects into ContentValues. Version rows
 * use the VersionType ordinal as their _id. Channel rows use the channel order as their _id, and
 * each stream row points back to its channel through channelId set to that same order. The
 * database field is assigned only in open(), so open() must run before any other method, and
 * close() should follow when the caller is done.
 */
package org.symetor.radioapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Date;
import java.util.ArrayList;

import org.symetor.radioapp.enums.VersionType;
import org.symetor.radioapp.model.Song;
import org.symetor.radioapp.model.Stream;
import org.symetor.radioapp.model.StreamChannel;
import org.symetor.radioapp.model.StreamsResponse;

public class RadioDataSource {

    /**
     * Null until open() is called, so every query or write before that throws a
     * NullPointerException.
     */
    private SQLiteDatabase database;
    private RadioSQLiteHelper dbHelper;

    public RadioDataSource(Context context) {
        dbHelper = new RadioSQLiteHelper(context);
    }

    public void open() throws SQLException {
        // The helper creates the tables or upgrades the schema here when needed, so the first open
        // can be slower than later ones.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper closes the database it handed out, but this field still holds that
        // reference, so open() must be called again before further use.
        dbHelper.close();
    }

    /**
     * Looks up the row whose _id equals the enum ordinal, so an ordinal of 2 filters on "_id = 2";
     * because _id is the primary key, the loop sees at most one row. Returns null when no row
     * exists.
     */
    public Version getVersion(VersionType versionType) {
        Cursor cursor = database.query(RadioSQLiteHelper.TABLE_VERSIONS, RadioSQLiteHelper.VERSIONS_COLUMNS,
                RadioSQLiteHelper.COLUMN_ID + " = " + Integer.toString(versionType.ordinal()), null, null, null, null);

        Version version = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            version = cursorToVersion(cursor);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return version;
    }

    /**
     * Uses a plain insert, so a row with this ordinal already present makes SQLite reject the
     * insert and the existing value stays unchanged; use updateVersion for existing rows.
     */
    public void insertVersion(VersionType versionType, String value) {
        ContentValues values = versionContentValues(versionType, value);
        database.insert(RadioSQLiteHelper.TABLE_VERSIONS, null, values);
    }

    /**
     * Rewrites the value of the row with this ordinal; when no such row exists nothing changes and
     * no row is created.
     */
    public void updateVersion(VersionType versionType, String value) {
        ContentValues values = versionContentValues(versionType, value);
        database.update(RadioSQLiteHelper.TABLE_VERSIONS, values,
                RadioSQLiteHelper.COLUMN_ID + " = " + Integer.toString(versionType.ordinal()),
                null);
    }

    public void deleteVersion(VersionType versionType) {
        database.delete(RadioSQLiteHelper.TABLE_VERSIONS,
                RadioSQLiteHelper.COLUMN_ID + " = ?", new String[]{Integer.toString(versionType.ordinal())});
    }

    /**
     * Shared by insert and update so that both store the same _id and value layout.
     */
    private ContentValues versionContentValues(VersionType versionType, String value) {
        ContentValues values = new ContentValues();
        values.put(RadioSQLiteHelper.COLUMN_ID, versionType.ordinal());
        values.put(RadioSQLiteHelper.VERSIONS_COLUMN_VALUE, value);
        return values;
    }

    /**
     * Reads the current row by column name, so the cursor must have been queried with both columns
     * in VERSIONS_COLUMNS.
     */
    private Version cursorToVersion(Cursor cursor) {
        Version version = new Version();
        version.setId(cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.COLUMN_ID)));
        version.setValue(cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.VERSIONS_COLUMN_VALUE)));
        return version;
    }


//  Favorites CRUD operations
    public ArrayList<Song> getAllFavorites() {

        // No ordering is requested, so favorites come back in SQLite's own row order, and an empty
        // table yields an empty list rather than null.
        Cursor cursor = database.query(RadioSQLiteHelper.TABLE_FAVORITES,
                RadioSQLiteHelper.FAVORITES_COLUMNS, null, null, null, null, null);
        cursor.moveToFirst();
        ArrayList<Song> songs = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            Song song = cursorToFavorite(cursor);

            songs.add(song);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return songs;
    }

//  Stream and Channel  operations
    public StreamsResponse getStreamsResponse(Context context) {
        // Channels are read with no ordering; mainChannelOrder stays 0 when no channel is flagged
        // main, and if several are flagged the last one read wins.
        Cursor cursor = database.query(RadioSQLiteHelper.TABLE_CHANNEL,
                RadioSQLiteHelper.CHANNEL_COLUMNS, null, null, null, null, null);

        cursor.moveToFirst();
        ArrayList<StreamChannel> allChannels = new ArrayList<>();
        int mainChannelOrder = 0;

        while (!cursor.isAfterLast()) {
            StreamChannel streamChannel = cursorToChannel(cursor);
            allChannels.add(streamChannel);
            if (streamChannel.isMain()) {
                mainChannelOrder = streamChannel.getOrder();
            }
            cursor.moveToNext();
            // The channel object was already built from the row, so advancing the cursor first
            // does not affect which channel's streams are loaded here.
            getAllStreams(streamChannel);
        }

        // Make sure to close the cursor
        cursor.close();

        StreamsResponse streamsResponse = new StreamsResponse(allChannels, mainChannelOrder);
        streamsResponse.setName("databaseValue");

        // Called only after all channels and their streams are loaded and the main order has been
        // passed to the constructor.
        streamsResponse.setMainStream(context);
        return streamsResponse;
    }

    /**
     * Fills the channel with the streams whose channelId equals its order and records the title of
     * the main stream, or null when none is flagged; if several are flagged, the last one read
     * wins.
     */
    private void getAllStreams(StreamChannel streamChannel) {
        String filter = RadioSQLiteHelper.STREAM_COLUMN_CHANNEL_ID + " = ?";
        String[] filterParams = new String[]{Integer.toString(streamChannel.getOrder())};
        ArrayList<Stream> allStreams = new ArrayList<>();
        String mainStream = null;

        Cursor cursor = database.query(RadioSQLiteHelper.TABLE_STREAM,
                RadioSQLiteHelper.STREAM_COLUMNS, filter, filterParams, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Stream stream = cursorToStream(cursor);
            allStreams.add(stream);
            cursor.moveToNext();
            if (stream.isMain()) {
                mainStream = stream.getTitle();
            }
        }
        streamChannel.setAllStreams(allStreams);
        streamChannel.setMainStream(mainStream);
        cursor.close();
    }

    /**
     * Replaces the whole channel and stream data with the response. Stream ids restart at 1 and
     * count across every channel: with two streams in the first channel and one in the second,
     * they get ids 1, 2 and 3.
     */
    public void insertStreamResponse(StreamsResponse response) {
        deleteAllChannels();
        deleteAllStreams();
        int streamId = 1;

        for (StreamChannel streamChannel : response.getAllChannels()) {
            insertChannel(streamChannel);
            for (Stream stream : streamChannel.getAllStreams()) {
                // Each stream is linked to its channel by the channel's order, the same value
                // insertChannel writes as that channel's _id.
                insertStream(stream, streamId++, streamChannel.getOrder());
            }
        }
    }

    private void insertStream(Stream stream, int streamId, int channelId) {
        ContentValues values = streamContentValues(stream, streamId, channelId);
        database.insert(RadioSQLiteHelper.TABLE_STREAM, null, values);
    }

    private void insertChannel(StreamChannel streamChannel) {
        ContentValues values = channelContentValues(streamChannel);
        database.insert(RadioSQLiteHelper.TABLE_CHANNEL, null, values);
    }



    /**
     * Because the favorites table is UNIQUE on artist and title with ON CONFLICT REPLACE, saving a
     * song whose artist and title already exist removes the old row and keeps this one.
     */
    public void insertFavorite(Song song) {
        ContentValues values = favoriteContentValues(song);
        database.insert(RadioSQLiteHelper.TABLE_FAVORITES, null, values);
    }

    private void deleteAllChannels() {
        database.delete(RadioSQLiteHelper.TABLE_CHANNEL, null, null);
    }

    private void deleteAllStreams() {
        database.delete(RadioSQLiteHelper.TABLE_STREAM, null, null);
    }

    /**
     * Matches on the favorite id string, so a song whose favorite id was never stored deletes
     * nothing.
     */
    public void deleteFavorite(Song song) {
        database.delete(RadioSQLiteHelper.TABLE_FAVORITES,
                RadioSQLiteHelper.COLUMN_ID + " = ?", new String[]{song.getFavoriteId()});
    }

    public void deleteAllFavorites() {
        database.delete(RadioSQLiteHelper.TABLE_FAVORITES, null, null);
    }

    /**
     * Database helper methods
     */
    private ContentValues favoriteContentValues(Song song) {
        ContentValues values = new ContentValues();
        // Both ids are held as strings on Song and parsed here, so a non-numeric value throws
        // NumberFormatException before anything is written.
        values.put(RadioSQLiteHelper.COLUMN_ID, Integer.parseInt(song.getFavoriteId()));
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_SONG_ID, Integer.parseInt(song.getSongId()));
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_IMAGE, song.getImageUrl());
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_ARTIST, song.getArtist());
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_TITLE, song.getTitle());
        values.put(RadioSQLiteHelper.FAVORITES_COLUMN_LAST_UPDATED, song.getLastUpdatedTime());
        return values;
    }

    private ContentValues channelContentValues(StreamChannel streamChannel) {
        ContentValues values = new ContentValues();
        values.put(RadioSQLiteHelper.COLUMN_ID, streamChannel.getOrder());
        values.put(RadioSQLiteHelper.CHANNEL_COLUMN_LOGO_URL, streamChannel.getLogo());
        // SQLite stores the boolean as 1 or 0, which cursorToChannel turns back into a boolean by
        // comparing with 1.
        values.put(RadioSQLiteHelper.CHANNEL_COLUMN_MAIN, streamChannel.isMain());
        // The count is parsed from a string into the integer column; a non-numeric value throws
        // NumberFormatException and the channel is not saved.
        values.put(RadioSQLiteHelper.CHANNEL_COLUMN_META_SONGS_NUMBER, Integer.parseInt(streamChannel.getMetaSongsNumber()));
        values.put(RadioSQLiteHelper.CHANNEL_COLUMN_META_URL, streamChannel.getMetaUrl());
        values.put(RadioSQLiteHelper.CHANNEL_COLUMN_TITLE, streamChannel.getTitle());
        values.put(RadioSQLiteHelper.CHANNEL_COLUMN_COLOR, streamChannel.getColorString());
        return values;
    }

    private ContentValues streamContentValues(Stream stream, int streamId, int channelId) {
        ContentValues values = new ContentValues();
        // streamId comes from the running counter in insertStreamResponse, not from the Stream
        // object.
        values.put(RadioSQLiteHelper.COLUMN_ID, streamId);
        values.put(RadioSQLiteHelper.STREAM_COLUMN_CHANNEL_ID, channelId);
        values.put(RadioSQLiteHelper.STREAM_COLUMN_MAIN, stream.isMain());
        values.put(RadioSQLiteHelper.STREAM_COLUMN_GET_META_AUTO, stream.getMetaAuto());
        values.put(RadioSQLiteHelper.STREAM_COLUMN_TITLE, stream.getTitle());
        values.put(RadioSQLiteHelper.STREAM_COLUMN_FORMAT, stream.getFormat());
        values.put(RadioSQLiteHelper.STREAM_COLUMN_URL, stream.getUrl());
        return values;
    }



    private Song cursorToFavorite(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.COLUMN_ID));
        int songId = cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_SONG_ID));
        String image = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_IMAGE));
        String artist = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_ARTIST));
        String title = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_TITLE));
        // lastUpdated is stored as an integer and wrapped as a java.sql.Date built from that
        // number of milliseconds.
        Date date = new Date(cursor.getLong(cursor.getColumnIndex(RadioSQLiteHelper.FAVORITES_COLUMN_LAST_UPDATED)));

        return new Song(artist, title, id, date, songId, image);
    }

    private Stream cursorToStream(Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_TITLE));
        String format = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_FORMAT));
        // Flags are stored as integers, so only a stored 1 reads as true and any other value reads
        // as false.
        boolean getMetaAuto = cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_GET_META_AUTO)) == 1;
        boolean isMain = cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_MAIN)) == 1;
        String url = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.STREAM_COLUMN_URL));
        return new Stream(title, url, format, getMetaAuto, isMain);
    }

    private StreamChannel cursorToChannel(Cursor cursor) {
        // The channel's order is recovered from _id, which is where channelContentValues stored
        // it.
        int order = cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.COLUMN_ID));
        String logoUrl = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_LOGO_URL));
        boolean isMain = cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_MAIN)) == 1;
        int metaSongsNumber = cursor.getInt(cursor.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_META_SONGS_NUMBER));
        String metaUrl = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_META_URL));
        String title = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_TITLE));
        String color = cursor.getString(cursor.getColumnIndex(RadioSQLiteHelper.CHANNEL_COLUMN_COLOR));
        return new StreamChannel(order, logoUrl, isMain, metaSongsNumber, metaUrl, title, color);
    }

    /**
     * Keeps an entry only while it is needed: if no entry exists for this type, the state is
     * stored as its decimal string; if one exists and isActivated is true, it is removed; if one
     * exists and isActivated is false, it is left untouched. For example, calling with state 3 on
     * an empty table stores "3", and calling again with isActivated true deletes it.
     */
    public void saveNotReceivedNotificationCallState(VersionType versionType, int state, boolean isActivated) {
        if (getVersion(versionType) == null) {
            insertVersion(versionType, Integer.toString(state));
        } else if (isActivated) {
            deleteVersion(versionType);
        }
    }
}
