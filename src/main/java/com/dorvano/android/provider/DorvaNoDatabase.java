/*
 * Creates and versions the SQLite file behind the provider: two audio tables that share one
 * schema, two video tables that share another, plus the queue and comments tables. The join
 * strings in Tables serve as FROM clauses for the provider's table/queue URIs. Any version
 * increase drops every table and rebuilds it empty, so stored rows never survive an upgrade.
 */
package com.dorvano.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DorvaNoDatabase extends SQLiteOpenHelper {

	private static final String TAG = DorvaNoDatabase.class.getName();
    private static final String DATABASE_NAME = "mp3poolonline.db";
    /**
     * Raising this number makes the framework call onUpgrade on the next open, and onUpgrade wipes
     * all six tables rather than migrating them.
     */
    private static final int DATABASE_VERSION = 15;
    
    public interface Tables {
        String AUDIO_TRACKS = "audio_tracks";
        String VIDEO_CLIPS = "video_clips";
        String AUDIO_SEARCH_RESULTS = "audio_search_results";
        String VIDEO_SEARCH_RESULTS = "video_search_results";
        String QUEUE = "queue";
        String COMMENTS = "comments";
        /**
         * LEFT JOIN keeps every track even when it has no queue row; for such tracks the queue
         * columns come back NULL, so a null content_id marks an item that is not queued.
         */
        String AUDIO_JOIN_QUEUE = "audio_tracks LEFT JOIN queue ON audio_tracks.trackId = queue.content_id";
        String VIDEO_JOIN_QUEUE = "video_clips LEFT JOIN queue ON video_clips.clipId = queue.content_id";
        String AUDIO_SEARCH_JOIN_QUEUE = "audio_search_results LEFT JOIN queue ON audio_search_results.trackId = queue.content_id";
        String VIDEO_SEARCH_JOIN_QUEUE = "video_search_results LEFT JOIN queue ON video_search_results.clipId = queue.content_id";
    }
    
    /**
     * Used for both audio tracks and audio search results, so the contract's one projection and
     * column indexes fit either table. ON CONFLICT REPLACE turns an insert with an existing
     * trackId into delete-then-insert, so the row gets a new _id. Rows with a NULL trackId never
     * collide, because SQLite treats NULLs as distinct.
     */
    private String createAudioTables(String table_name) {
    	return "CREATE TABLE "+table_name+"(" +
    			"_id INTEGER PRIMARY KEY" +
    			", section TEXT" +
    			", title TEXT" +
    			", artist TEXT" +
    			", genre TEXT" +
    			", path TEXT" +
    			", rating INTEGER" +
    			", bpm INTEGER" +
    			", date TEXT" +
    			", trackId INTEGER" +
    			", key TEXT" +
    			", label TEXT" +
    			", UNIQUE (trackId) ON CONFLICT REPLACE)";
    }
    
    private String createVideosTables(String table_name) {
    	return "CREATE TABLE "+table_name+"(" +
    			"_id INTEGER PRIMARY KEY" +
    			", clipId INTEGER" +
    			", title TEXT" +
    			", artist TEXT" +
    			", image TEXT" +
    			", bpm INTEGER" +
    			", label TEXT" +
    			", path TEXT" +
    			", genre TEXT" +
    			", UNIQUE (clipId) ON CONFLICT REPLACE)";
    }
    
    /**
     * Uniqueness covers the pair, so the same id may be queued once for each content_type;
     * queueing it again with the same type replaces the earlier row.
     */
    private static final String CREATE_QUEUE_TABLE = "CREATE TABLE "+ Tables.QUEUE
            +"("+ DorvaNoContract.Queue._ID + " INTEGER PRIMARY KEY"
            + ", "+ DorvaNoContract.QueueColumns.CONTENT_ID + " INTEGER"
            + ", content_type TEXT"
            + ", UNIQUE ("+ DorvaNoContract.QueueColumns.CONTENT_ID +",content_type) ON CONFLICT REPLACE)";
    
    private static final String CREATE_COMMENTS_TABLE = "CREATE TABLE "+ Tables.COMMENTS
            +"("+ DorvaNoContract.Comments._ID + " INTEGER PRIMARY KEY"
            + ", "+ DorvaNoContract.CommentsColumns.CID + " INTEGER"
            + ", "+ DorvaNoContract.CommentsColumns.PID + " INTEGER"
            + ", "+ DorvaNoContract.CommentsColumns.NID + " INTEGER"
            + ", "+ DorvaNoContract.CommentsColumns.NAME + " TEXT"
            + ", "+ DorvaNoContract.CommentsColumns.DATE + " INTEGER"
            + ", "+ DorvaNoContract.CommentsColumns.TEXT + " TEXT"
            + ", "+ DorvaNoContract.CommentsColumns.IMAGE + " TEXT"
            + ", "+ DorvaNoContract.CommentsColumns.UID + " INTEGER, UNIQUE ("+ DorvaNoContract.CommentsColumns.CID +") ON CONFLICT REPLACE)";

    public DorvaNoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	// Statement order does not matter here, since no table declares a foreign key.
    	db.execSQL( createAudioTables(Tables.AUDIO_TRACKS) );
    	db.execSQL( createAudioTables(Tables.AUDIO_SEARCH_RESULTS) );
    	db.execSQL( createVideosTables(Tables.VIDEO_CLIPS) );
    	db.execSQL( createVideosTables(Tables.VIDEO_SEARCH_RESULTS) );
    	db.execSQL( CREATE_COMMENTS_TABLE );
    	db.execSQL( CREATE_QUEUE_TABLE );
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The drops come first so that onCreate's CREATE TABLE statements, which lack IF NOT
    	// EXISTS, do not fail on tables that already exist.
    	db.execSQL("DROP TABLE IF EXISTS " + Tables.AUDIO_TRACKS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEO_CLIPS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.AUDIO_SEARCH_RESULTS);
    	db.execSQL("DROP TABLE IF EXISTS " + Tables.VIDEO_SEARCH_RESULTS);
    	db.execSQL("DROP TABLE IF EXISTS " + Tables.COMMENTS);
    	db.execSQL("DROP TABLE IF EXISTS " + Tables.QUEUE);
        onCreate(db);
    }
}
