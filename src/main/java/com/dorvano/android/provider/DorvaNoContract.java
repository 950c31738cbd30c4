package com.dorvano.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class DorvaNoContract {
	
	/**
	 * URIs built here only match in DorvaNoProvider because its URI matcher registers every path
	 * under this same authority.
	 */
	public static final String CONTENT_AUTHORITY = "com.dorvano.android.provider";
	
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
	
	/**
	 * Each path segment equals the table name in DorvaNoDatabase.Tables, because the provider's
	 * matcher registers table names as paths. Renaming only one side leaves that URI unmatched.
	 */
	private static final String PATH_AUDIO_TRACKS = "audio_tracks";
	private static final String PATH_VIDEO_CLIPS = "video_clips";
	private static final String PATH_AUDIO_SEARCH_RESULTS = "audio_search_results";
	private static final String PATH_VIDEO_SEARCH_RESULTS = "video_search_results";
	/**
	 * Appended after a track, clip or search path, "queue" selects the LEFT JOIN with the queue
	 * table, e.g. audio_tracks/queue.
	 */
	private static final String PATH_QUEUE = "queue";
	private static final String PATH_COMMENTS = "comments";
	
    /**
     * Column names must match the CREATE TABLE text in DorvaNoDatabase. NID's "trackId" is also
     * spelled literally in the join conditions there.
     */
    interface AudioTrackColumns {

        /** Type: TEXT */
    	String SECTION = "section";
    	
        /** Type: TEXT */
        String TITLE = "title";
        
        /** Type: INTEGER */
        String NID = "trackId";

        /** Type: TEXT */
        String ARTIST = "artist";

    	/** Type: TEXT */
        String PATH = "path";
        
    	/** Type: INTEGER */
        String BPM = "bpm";

        /** Type: TEXT */
        String DATE = "date";

        /** Type: TEXT */
        String GENRE = "genre";
        
    	/** Type: TEXT */
        String KEY = "key";
    	
    	/** Type: TEXT */
        String LABEL = "label";
    	
    	/** Type: INTEGER */
        String RATING = "rating";
        
    }
	
    public static class AudioTrack implements AudioTrackColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AUDIO_TRACKS).build();

        /**
         * Order is fixed: the TRACK_* constants below are indices into this array, with _ID at 0.
         * Adding or moving a column means renumbering them.
         */
        public static final String[] PROJECTION = new String[] {
        	BaseColumns._ID, SECTION, TITLE, ARTIST, GENRE, PATH, RATING, BPM, DATE, NID, KEY, LABEL
        };
        
        /**
         * Cursor column indices when querying with PROJECTION, e.g. TRACK_NID 9 reads trackId.
         */
        public static final int TRACK_SECTION = 1;
        public static final int TRACK_TITLE = 2;
        public static final int TRACK_ARTIST = 3;
        public static final int TRACK_GENRE = 4;
        public static final int TRACK_PATH = 5;
        public static final int TRACK_RATING = 6;
        public static final int TRACK_BPM = 7;
        public static final int TRACK_DATE = 8;
        public static final int TRACK_NID = 9;
        public static final int TRACK_KEY = 10;
        public static final int TRACK_LABEL = 11;
        
        public static Uri buildAudioWithQueueUri() {
        	return CONTENT_URI.buildUpon().appendPath(PATH_QUEUE).build();
        }
    }
    
    /**
     * Reuses AudioTrack's columns, PROJECTION and TRACK_* indices because both tables share one
     * schema; only CONTENT_URI is hidden. The inherited static buildAudioWithQueueUri still reads
     * AudioTrack.CONTENT_URI.
     */
    public static class AudioSearchResults extends AudioTrack {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AUDIO_SEARCH_RESULTS).build();
        
        public static Uri buildAudioSearchWithQueueUri() {
        	return CONTENT_URI.buildUpon().appendPath(PATH_QUEUE).build();
        }
    }
    
	interface VideoClipColumns {
    	
        /** Type: TEXT */
        String TITLE = "title";
        
        /** Type: INTEGER */
        String NID = "clipId";

        /** Type: TEXT */
        String ARTIST = "artist";

    	/** Type: TEXT */
        String PATH = "path";
        
    	/** Type: INTEGER */
        String BPM = "bpm";

        /** Type: TEXT */
        String GENRE = "genre";
        
    	/** Type: TEXT */
        String IMAGE = "image";
    	
    	/** Type: TEXT */
        String LABEL = "label";
    	
    }
	
	public static class VideoClip implements VideoClipColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_VIDEO_CLIPS).build();
        
        /**
         * CLIP_* constants below are indices into this array, with _ID at 0, e.g. CLIP_NID 1 reads
         * clipId.
         */
        public static final String[] PROJECTION = new String[] {
        	BaseColumns._ID, NID, TITLE, ARTIST, IMAGE, BPM, LABEL, PATH, GENRE
        };
        
        public static final int CLIP_NID = 1;
        public static final int CLIP_TITLE = 2;
        public static final int CLIP_ARTIST = 3;
        public static final int CLIP_IMAGE = 4;
        public static final int CLIP_BPM = 5;
        public static final int CLIP_LABEL = 6;
        public static final int CLIP_PATH = 7;
        public static final int CLIP_GENRE = 8;
        
        public static Uri buildVideoWithQueueUri() {
        	return CONTENT_URI.buildUpon().appendPath(PATH_QUEUE).build();
        }
    }
	
	/**
	 * Shares VideoClip's schema, PROJECTION and CLIP_* indices; inherited buildVideoWithQueueUri
	 * still targets video_clips.
	 */
	public static class VideoSearchResults extends VideoClip {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_VIDEO_SEARCH_RESULTS).build();
        
        public static Uri buildVideoSearchWithQueueUri() {
        	return CONTENT_URI.buildUpon().appendPath(PATH_QUEUE).build();
        }
    }

	/**
	 * content_id holds a trackId or clipId; content_id and content_type together are unique.
	 */
	interface QueueColumns {

        /** Type: INTEGER */
    	String CONTENT_ID = "content_id";
    	
        /** Type: TEXT */
        String CONTENT_TYPE = "content_type";
    }
	
	public static class Queue implements QueueColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_QUEUE).build();
    }
	
	interface CommentsColumns {

        /** Type: INTEGER */
    	String CID = "cid";
    	
        /** Type: INTEGER */
        String PID = "pid";
        
        /** Type: INTEGER */
        String NID = "nid";
        
        /** Type: TEXT */
        String NAME = "name";

        /** Type: INTEGER */
        String DATE = "date";
        
        /** Type: TEXT */
        String TEXT = "text";

        /** Type: TEXT */
        String IMAGE = "image";
        
        /** Type: INTEGER */
        String UID = "uid";
    }
	
	public static class Comments implements CommentsColumns, BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COMMENTS).build();
    }
}
