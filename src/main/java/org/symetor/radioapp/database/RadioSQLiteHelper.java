/*
 * Defines the table and column names and the schema for the four tables, versions, favorites,
 * channel and stream, that RadioDataSource queries and writes. SQLiteOpenHelper calls onCreate
 * when the database file has no tables yet, and onUpgrade when the stored schema version is lower
 * than DATABASE_VERSION. An upgrade drops all four tables and recreates them, so favorites,
 * versions and the cached channel list are lost.
 */
package org.symetor.radioapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class RadioSQLiteHelper extends SQLiteOpenHelper {

    // The index (key) column name for use in where clauses.
    static final String COLUMN_ID = "_id";

//    Table Names
    static final String TABLE_STREAM = "stream";
    /**
     * These names are also used directly by RadioDataSource queries, so renaming one here changes
     * which column every query reads.
     */
    static final String TABLE_CHANNEL = "channel";
    static final String TABLE_FAVORITES = "favorites";
    static final String TABLE_VERSIONS = "versions";
//    Version table
    static final String VERSIONS_COLUMN_VALUE = "value";
//    Stream table
    static final String STREAM_COLUMN_URL = "url";
    static final String STREAM_COLUMN_FORMAT = "format";
    static final String STREAM_COLUMN_CHANNEL_ID = "channelId";
    static final String STREAM_COLUMN_MAIN = "main";
    static final String STREAM_COLUMN_TITLE = "title";
    static final String STREAM_COLUMN_GET_META_AUTO = "getMetaAuto";
//  Channel table
    static final String CHANNEL_COLUMN_TITLE = "title";
    static final String CHANNEL_COLUMN_COLOR = "color";
    static final String CHANNEL_COLUMN_MAIN = "main";
    static final String CHANNEL_COLUMN_META_URL = "metaUrl";
    static final String CHANNEL_COLUMN_META_SONGS_NUMBER = "metaSongsNumber";
    static final String CHANNEL_COLUMN_LOGO_URL = "logoUrl";
//  Favorites table
    static final String FAVORITES_COLUMN_SONG_ID = "songId";
    static final String FAVORITES_COLUMN_IMAGE = "image";
    static final String FAVORITES_COLUMN_ARTIST = "artist";
    static final String FAVORITES_COLUMN_TITLE = "title";
    static final String FAVORITES_COLUMN_LAST_UPDATED = "lastUpdated";

//    Database Helper utility fields
    static final String[] VERSIONS_COLUMNS = {COLUMN_ID, VERSIONS_COLUMN_VALUE};
    /**
     * Projections passed to RadioDataSource queries; each cursorTo method looks up columns by
     * name, so every column it reads must be listed here.
     */
    static final String[] STREAM_COLUMNS = {COLUMN_ID, STREAM_COLUMN_URL, STREAM_COLUMN_FORMAT, STREAM_COLUMN_CHANNEL_ID,
            STREAM_COLUMN_MAIN, STREAM_COLUMN_TITLE, STREAM_COLUMN_GET_META_AUTO};
    static final String[] CHANNEL_COLUMNS = {COLUMN_ID, CHANNEL_COLUMN_TITLE, CHANNEL_COLUMN_MAIN,
            CHANNEL_COLUMN_META_URL, CHANNEL_COLUMN_META_SONGS_NUMBER, CHANNEL_COLUMN_LOGO_URL, CHANNEL_COLUMN_COLOR};
    static final String[] FAVORITES_COLUMNS = {COLUMN_ID, FAVORITES_COLUMN_SONG_ID,
            FAVORITES_COLUMN_IMAGE, FAVORITES_COLUMN_ARTIST,
            FAVORITES_COLUMN_TITLE, FAVORITES_COLUMN_LAST_UPDATED};

    //  Database creation SQL statements
    private static final String DATABASE_CREATE_VERSIONS = "create table "
            + TABLE_VERSIONS + "(" + COLUMN_ID + " integer primary key, "
            + VERSIONS_COLUMN_VALUE + " text(255) not null);";

    /**
     * The table-level UNIQUE constraint on artist and title resolves a duplicate by replacing the
     * old row, so no two favorites share both values.
     */
    private static final String DATABASE_CREATE_FAVORITES = "create table "
            + TABLE_FAVORITES + "(" + COLUMN_ID + " integer primary key, "
            + FAVORITES_COLUMN_SONG_ID + " integer not null, "
            + FAVORITES_COLUMN_IMAGE + " text(255) null, "
            + FAVORITES_COLUMN_ARTIST + " text(127) not null, "
            + FAVORITES_COLUMN_TITLE + " text(127) not null, "
            + FAVORITES_COLUMN_LAST_UPDATED + " integer, "
            + "UNIQUE (" + FAVORITES_COLUMN_ARTIST + ", " + FAVORITES_COLUMN_TITLE + ") ON CONFLICT REPLACE"
            + ");";

    /**
     * _id holds the channel order, and the stream table's channelId refers to it, though no
     * foreign key enforces the link.
     */
    private static final String DATABASE_CREATE_CHANNEL = "create table "
            + TABLE_CHANNEL + "(" + COLUMN_ID + " integer primary key, "
            + CHANNEL_COLUMN_LOGO_URL + " text(255) null, "
            + CHANNEL_COLUMN_MAIN + " integer not null, "
            + CHANNEL_COLUMN_META_SONGS_NUMBER + " integer not null, "
            + CHANNEL_COLUMN_META_URL + " text(255) not null, "
            + CHANNEL_COLUMN_TITLE + " text(127) not null,"
            + CHANNEL_COLUMN_COLOR + " text(10) null" +  ");";

    /**
     * channelId repeats a channel _id and has no foreign key, so streams remain even if their
     * channel row is deleted.
     */
    private static final String DATABASE_CREATE_STREAM = "create table "
            + TABLE_STREAM + "(" + COLUMN_ID + " integer primary key, "
            + STREAM_COLUMN_CHANNEL_ID + " integer not null, "
            + STREAM_COLUMN_FORMAT + " text(63) not null, "
            + STREAM_COLUMN_GET_META_AUTO + " integer not null, "
            + STREAM_COLUMN_MAIN + " integer not null, "
            + STREAM_COLUMN_TITLE + " text(63) not null, "
            + STREAM_COLUMN_URL + " text(255) not null"
            + ");";

    private static final String DATABASE_NAME = "radio.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes existing installs run onUpgrade on their next
     * open.
     */
    private static final int DATABASE_VERSION = 8;

    public RadioSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs once, when the database has just been created, so a table added here appears on
        // existing installs only after DATABASE_VERSION is raised.
        database.execSQL(DATABASE_CREATE_VERSIONS);
        database.execSQL(DATABASE_CREATE_FAVORITES);
        database.execSQL(DATABASE_CREATE_CHANNEL);
        database.execSQL(DATABASE_CREATE_STREAM);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(RadioSQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS lets the upgrade succeed even when a table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VERSIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREAM);
        // Rebuilding through onCreate keeps a fresh install and an upgraded one on the same
        // schema.
        onCreate(db);
    }

}
