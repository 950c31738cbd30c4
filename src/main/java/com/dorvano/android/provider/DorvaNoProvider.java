/*
 * Serves the app's SQLite tables through content URIs. A single map from match codes to paths
 * feeds both the URI matcher and insert's table lookup, while query, update and delete go through
 * buildSelection to a plain table or a table-with-queue join. Each write notifies the request URI,
 * and query registers its cursors on the first path segment so they refresh after writes.
 * applyBatch wraps a list of operations in one transaction that commits only if every operation
 * succeeds.
 */
package com.dorvano.android.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DorvaNoProvider extends ContentProvider {
	
	/**
	 * Codes only need to be distinct, because they are keys of mapIdsToTables and the matcher's
	 * return values; none may equal UriMatcher.NO_MATCH (-1).
	 */
	private static final int AUDIO_TRACKS = 100;
	private static final int VIDEO_CLIPS = 200;
	private static final int AUDIO_SEARCH_RESULTS = 400;
	private static final int VIDEO_SEARCH_RESULTS = 300;
	private static final int COMMENTS = 500;
	private static final int QUEUE = 600;
	private static final int AUDIO_JOIN_QUEUE = 700;
	private static final int VIDEO_JOIN_QUEUE = 800;
	private static final int AUDIO_SEARCH_QUEUE = 900;
	private static final int VIDEO_SEARCH_QUEUE = 1000;
	
	private static final boolean LOG = false;
	private static final String TAG = DorvaNoProvider.class.getName();
	private DorvaNoDatabase mDatabase;
	
    private static Map<Integer, String> mapIdsToTables = new HashMap<Integer, String>();
	// map ids to their tables
    static {
    	mapIdsToTables.put(AUDIO_TRACKS, DorvaNoDatabase.Tables.AUDIO_TRACKS);
    	mapIdsToTables.put(VIDEO_CLIPS, DorvaNoDatabase.Tables.VIDEO_CLIPS);
    	mapIdsToTables.put(AUDIO_SEARCH_RESULTS, DorvaNoDatabase.Tables.AUDIO_SEARCH_RESULTS);
    	mapIdsToTables.put(VIDEO_SEARCH_RESULTS, DorvaNoDatabase.Tables.VIDEO_SEARCH_RESULTS);
    	mapIdsToTables.put(COMMENTS, DorvaNoDatabase.Tables.COMMENTS);
    	mapIdsToTables.put(QUEUE, DorvaNoDatabase.Tables.QUEUE);
    	// The path text "audio_tracks/queue" matches buildAudioWithQueueUri in the contract, which
    	// appends the queue segment to the table URI; the other three join paths follow the same
    	// pattern.
    	mapIdsToTables.put(AUDIO_JOIN_QUEUE, DorvaNoDatabase.Tables.AUDIO_TRACKS +"/"+ DorvaNoDatabase.Tables.QUEUE);
    	mapIdsToTables.put(VIDEO_JOIN_QUEUE, DorvaNoDatabase.Tables.VIDEO_CLIPS +"/"+ DorvaNoDatabase.Tables.QUEUE);
    	mapIdsToTables.put(AUDIO_SEARCH_QUEUE, DorvaNoDatabase.Tables.AUDIO_SEARCH_RESULTS +"/"+ DorvaNoDatabase.Tables.QUEUE);
    	mapIdsToTables.put(VIDEO_SEARCH_QUEUE, DorvaNoDatabase.Tables.VIDEO_SEARCH_RESULTS +"/"+ DorvaNoDatabase.Tables.QUEUE);
    }
    
    /**
     * This field must stay below the static block: static initializers run in textual order, and
     * buildUriMatcher reads mapIdsToTables, so moving it up would build a matcher with no paths.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    @Override
    public String getType(Uri uri) {
    	// Returns null for every URI, so no MIME type is reported for any table.
    	return null;
   }

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the file; the database is created or upgraded
        // lazily on the first getWritableDatabase call in a CRUD method.
        mDatabase = new DorvaNoDatabase(getContext());
        return true;
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		SelectionBuilder builder = buildSelection(uri);
		// A URI that matches no path throws in buildSelection before any delete runs.
		final int retVal = builder.where(selection, selectionArgs).delete(db);
		getContext().getContentResolver().notifyChange(uri, null);
		return retVal;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		final ContentResolver resolver = getContext().getContentResolver();

        final int match = URI_MATCHER.match(uri);
        
        // An unmatched URI yields NO_MATCH, which is not a key, so the lookup returns null and the
        // insert is refused.
        if (mapIdsToTables.get(match) != null) {
            // The table name is taken directly from the path map; insertOrThrow raises an
            // SQLException on failure instead of returning -1.
            db.insertOrThrow(mapIdsToTables.get(match), null, values);
            resolver.notifyChange(uri, null);
        }else{
        	throw new UnsupportedOperationException("Insert Uri not matched: " + uri);
        }
        
        // Returns the URI it was given, not one that carries the new row id.
        return uri;
	}

	/**
	 * Execute SELECT queries
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();

        // Most cases are handled with simple SelectionBuilder
        final SelectionBuilder builder = buildSelection(uri);
        
		Cursor c = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
		// Ties the cursor to the URI of its table, so notifyChange on that table from insert, update
		// or delete prompts its observers to requery; a join URI (table/queue) is watched at its
		// table, since writes only ever notify table URIs.
		c.setNotificationUri(getContext().getContentResolver(), uri.buildUpon().path(uri.getPathSegments().get(0)).build());
		
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		SelectionBuilder builder = buildSelection(uri);
		final int retVal = builder.where(selection, selectionArgs).update(db, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return retVal;
	}

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        ContentProviderResult[] results = null;
        // Each operation's apply calls back into insert, update or delete on this provider; those
        // methods fetch the same helper-cached database, so they run inside this transaction.
        db.beginTransaction();
        try {
        	final int numOperations = operations.size();  
            results = new ContentProviderResult[numOperations];  
            for (int i = 0; i < numOperations; i++) {  
                 // Passing results lets later operations read back-referenced values from earlier
                 // results. An exception here skips setTransactionSuccessful, so endTransaction
                 // rolls back every operation already applied.
                 results[i] = operations.get(i).apply(this, results, i);  
            }  
            
            db.setTransactionSuccessful();
            
        }  
        finally{
        	db.endTransaction();
        }
        return results;
    }
    
	private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = DorvaNoContract.CONTENT_AUTHORITY;
        
        // Registers each map value as a path under the authority; the join paths contain a slash,
        // so they match two-segment URIs.
        for (int i : mapIdsToTables.keySet()) {
        	matcher.addURI(authority, mapIdsToTables.get(i), i);
        }
        
        return matcher;
	}
    
    
    private SelectionBuilder buildSelection(Uri uri) {

        final SelectionBuilder builder = new SelectionBuilder();
        final int match = URI_MATCHER.match(uri);
        
        // Each known code sets table below, and default throws for NO_MATCH, so the empty string
        // never reaches the builder.
        String table = "";
        switch (match) {
        	case COMMENTS: {
        		table = DorvaNoDatabase.Tables.COMMENTS;
        		break;
        	}
        	
        	case QUEUE: {
        		table = DorvaNoDatabase.Tables.QUEUE;
        		break;
        	}
        	
        	case AUDIO_TRACKS: {
        		table = DorvaNoDatabase.Tables.AUDIO_TRACKS;
        		break;
        	}
        	
        	case VIDEO_CLIPS: {
        		table = DorvaNoDatabase.Tables.VIDEO_CLIPS;
        		break;
        	}
        	
        	case AUDIO_SEARCH_RESULTS: {
        		table = DorvaNoDatabase.Tables.AUDIO_SEARCH_RESULTS;
        		break;
        	}
        	
        	case VIDEO_SEARCH_RESULTS: {
        		table = DorvaNoDatabase.Tables.VIDEO_SEARCH_RESULTS;
        		break;
        	}
        	
        	// Join cases use the FROM-clause strings in DorvaNoDatabase.Tables rather than the
        	// map's path text, because that path text is not valid SQL.
        	case AUDIO_JOIN_QUEUE: {
        		table = DorvaNoDatabase.Tables.AUDIO_JOIN_QUEUE;
        		return builder.table( table );
        	}
        	
        	case VIDEO_JOIN_QUEUE: {
        		table = DorvaNoDatabase.Tables.VIDEO_JOIN_QUEUE;
        		return builder.table( table );
        	}
        	
        	case AUDIO_SEARCH_QUEUE: {
        		table = DorvaNoDatabase.Tables.AUDIO_SEARCH_JOIN_QUEUE;
        		return builder.table( table );
        	}
        	
        	case VIDEO_SEARCH_QUEUE: {
        		table = DorvaNoDatabase.Tables.VIDEO_SEARCH_JOIN_QUEUE;
        		return builder.table( table );
        	}
        	
        	default:
        		throw new UnsupportedOperationException("Uri not matched for query builder: " + uri);
            
        }

        return builder.table(table);
    }
    
}
