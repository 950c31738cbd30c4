/*
 * Checks the content provider through a Robolectric content resolver. Unknown paths are refused,
 * and queue joins keep rows that have no queue entry. A batch is all-or-nothing, and an insert
 * replaces a row that shares its unique key. Each test writes through applyBatch using the value
 * and operation helpers, then reads a table back as sorted "a|b" strings and compares them with
 * the expected rows.
 */
package com.dorvano.android.provider;

import static org.junit.Assert.*;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.dorvano.android.provider.DorvaNoContract.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DorvaNoProviderTest {

    /**
     * Resolver of the test application; the rollback test relies on the tables being empty when
     * each test starts.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Arguments are read as alternating key and value, and every value is stored as its
     * String.valueOf form, so 1001 is stored as "1001" and a null value as the text "null"; an odd
     * count of arguments throws on the last key.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    private static ContentProviderOperation insert(Uri uri, Object... pairs) {
        return ContentProviderOperation.newInsert(uri).withValues(values(pairs)).build();
    }

    /**
     * Returns each row as "a|b", ordered by column a; an SQL NULL turns into the word "null"
     * through string concatenation, as in "1001|null".
     */
    private List<String> rows(Uri uri, String a, String b) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = cr.query(uri, new String[] {a, b}, null, null, a)) {
            while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1));
        }
        return rows;
    }

    private ArrayList<ContentProviderOperation> ops(ContentProviderOperation... ops) {
        return new ArrayList<>(List.of(ops));
    }

    @Test
    public void unknownUrisThrow() {
        // Both an unknown table path and an insert on an item URI that carries an id must throw
        // rather than return null.
        Uri unknown = Uri.parse("content://" + DorvaNoContract.CONTENT_AUTHORITY + "/tracks");
        assertThrows(UnsupportedOperationException.class, () -> cr.query(unknown, null, null, null, null));
        Uri withId = AudioTrack.CONTENT_URI.buildUpon().appendPath("5").build();
        assertThrows(UnsupportedOperationException.class, () -> cr.insert(withId, values("title", "x")));
    }

    @Test
    public void queueJoinKeepsUnqueuedRows() throws Exception {
        // Two tracks, only 1002 queued, plus one queued search-result clip; the unqueued track
        // must still appear, with a null content type, as a left join gives.
        cr.applyBatch(DorvaNoContract.CONTENT_AUTHORITY, ops(insert(AudioTrack.CONTENT_URI, "trackId", 1001),
                insert(AudioTrack.CONTENT_URI, "trackId", 1002), insert(Queue.CONTENT_URI, "content_id", 1002, "content_type", "audio"),
                insert(VideoSearchResults.CONTENT_URI, "clipId", 2001), insert(Queue.CONTENT_URI, "content_id", 2001, "content_type", "video")));
        assertEquals(List.of("1001|null", "1002|audio"), rows(AudioTrack.buildAudioWithQueueUri(), "trackId", "content_type"));
        assertEquals(List.of("2001|video"), rows(VideoSearchResults.buildVideoSearchWithQueueUri(), "clipId", "content_type"));
    }

    @Test
    public void aFailingOperationRollsBackTheWholeBatch() {
        // The second insert uses a column the track table is expected not to have, so it throws
        // SQLException; the first insert must then be undone as well, which leaves the table
        // empty.
        assertThrows(SQLException.class, () -> cr.applyBatch(DorvaNoContract.CONTENT_AUTHORITY,
                ops(insert(AudioTrack.CONTENT_URI, "trackId", 1001), insert(AudioTrack.CONTENT_URI, "tempo", 128))));
        assertEquals(List.of(), rows(AudioTrack.CONTENT_URI, "trackId", "title"));
    }

    @Test
    public void insertsReplaceOnTheUniqueKeys() throws Exception {
        // Each pair of inserts shares a unique key, so the second replaces the first; the repeated
        // audio queue row collapses into one while the video row with the same content_id is kept,
        // so the queue key covers both content_type and content_id.
        cr.applyBatch(DorvaNoContract.CONTENT_AUTHORITY, ops(
                insert(AudioTrack.CONTENT_URI, "trackId", 1001, "title", "Old"), insert(AudioTrack.CONTENT_URI, "trackId", 1001, "title", "New"),
                insert(VideoClip.CONTENT_URI, "clipId", 2001, "title", "Old"), insert(VideoClip.CONTENT_URI, "clipId", 2001, "title", "New"),
                insert(Comments.CONTENT_URI, "cid", 1, "text", "Old"), insert(Comments.CONTENT_URI, "cid", 1, "text", "New"),
                insert(Queue.CONTENT_URI, "content_id", 1001, "content_type", "audio"),
                insert(Queue.CONTENT_URI, "content_id", 1001, "content_type", "audio"),
                insert(Queue.CONTENT_URI, "content_id", 1001, "content_type", "video")));
        assertEquals(List.of("1001|New"), rows(AudioTrack.CONTENT_URI, "trackId", "title"));
        assertEquals(List.of("2001|New"), rows(VideoClip.CONTENT_URI, "clipId", "title"));
        assertEquals(List.of("1|New"), rows(Comments.CONTENT_URI, "cid", "text"));
        // Ordering by content_type puts "audio" before "video".
        assertEquals(List.of("audio|1001", "video|1001"), rows(Queue.CONTENT_URI, "content_type", "content_id"));
    }
}
