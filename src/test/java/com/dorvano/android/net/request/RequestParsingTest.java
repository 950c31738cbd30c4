/*
 * Feeds hand-written server replies straight to each request type's parseNetworkResponse and
 * checks both the Response it returns and what the request wrote to the content provider or to
 * Prefs. Bodies become bytes as ISO-8859-1, some start with a byte-order mark, and most are
 * written with single quotes that js swaps for double quotes. rows reads provider tables back as
 * pipe-joined strings so whole rows compare in one assertion, and queue seeds the local queue
 * table. Failing cases also check the tables after the failed parse, to show what a rejected reply
 * leaves in place.
 */
package com.dorvano.android.net.request;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.model.Track;
import com.dorvano.android.provider.DorvaNoContract.*;
import com.dorvano.android.ui.audio.AudioSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Replies as the pool's server sends them, fed to each request's parseNetworkResponse. */
@RunWith(RobolectricTestRunner.class)
public class RequestParsingTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();
    /**
     * The UTF-8 byte-order mark's three bytes, each held as one ISO-8859-1 char, so net turns them
     * back into those exact bytes.
     */
    private static final String BOM = "\u00ef\u00bb\u00bf";
    /**
     * Base that stored file paths, thumbnails and comment pictures are joined to.
     */
    private static final String MEDIA = "https://media.example/legacy/";

    private static NetworkResponse net(int status, String body) {
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so the body bytes are exactly the
        // chars given; there are no headers.
        return new NetworkResponse(status, body.getBytes(ISO_8859_1), Collections.emptyMap(), false);
    }

    /** JSON written with ' for ". */
    private static NetworkResponse js(String json) {
        // Usable only for bodies whose text has no apostrophes, since every ' becomes ".
        return net(200, json.replace('\'', '"'));
    }

    private static <T> T ok(Response<T> response) {
        // A failed Response carries a null result, so success is asserted first.
        assertTrue(response.isSuccess());
        return response.result;
    }

    private static void parseError(Response<?> response) {
        assertFalse(response.isSuccess());
        // ParseError marks a rejected body, as opposed to a network or server error.
        assertTrue(response.error instanceof ParseError);
    }

    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // No selection or sort order is given, so rows come back in the provider's default order.
        try (Cursor c = cr.query(uri, columns, null, null, null)) {
            while (c.moveToNext()) {
                // getString returns numeric columns as text, e.g. rating 80 becomes "80".
                StringBuilder row = new StringBuilder(c.getString(0));
                // E.g. the columns trackId and section give "1005|DANCE".
                for (int i = 1; i < columns.length; i++) row.append('|').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private void queue(int id, String type) {
        ContentValues v = new ContentValues();
        v.put("content_id", id);
        v.put("content_type", type);
        cr.insert(Queue.CONTENT_URI, v);
    }

    private static String node(int nid, String file) {
        // Builds a node as queue and detail replies send it: each field is an array of value
        // objects, field_downloadfile is left out when file is null, and file may be the text
        // null.
        return "{'nid':" + nid + ",'title':'T" + nid + "','field_artist':[{'value':'A'}],'field_bpm':[{'value':'128'}],"
                + "'field_genre':[{'value':'House'}],'field_label':[{'value':'L'}],'field_key':[{'value':'5A'}]"
                + (file == null ? "" : ",'field_downloadfile':[" + file + "]") + "}";
    }

    @Test
    public void audioRequestStoresRowsWithADownloadPathAndFailsWholeOnAMissingDate() throws Exception {
        // The row carries a printed PHP object; the stored trackId 1005, label, key, genre and
        // file path come from it rather than from the row's own nid 9.
        String php = "stdClass Object\n(\n    'nid' => '1005',\n    [node_data_field_label_field_label_value] => 'Pulse Audio',\n"
                + "    [node_data_field_key_field_key_value] => '5A',\n    [node_data_field_genre_field_genre_value] => 'House',\n"
                + "    [files_node_data_field_downloadfile_filepath] => 'sites/default/files/private/mp32/2026-07/Warehouse Sunrise.mp3',\n)\n";
        JSONObject row = new JSONObject().put("nid", 9).put("title", "Warehouse Sunrise").put("artist", "Marisol Reyes")
                .put("rating", 80).put("bpm", 128).put("added on", "2026-07-01").put("php code", php);
        // An entry without php code still counts toward the returned 2 but stores no row.
        String noFile = "{\"nid\":1006,\"title\":\"Slow Motion\",\"added on\":\"2026-08-05\"}";
        // The returned count is of reply entries; the BOM before the array is skipped.
        assertEquals(2, (int) ok(new AudioRequest(ctx, "u", null, null, AudioSection.DANCE)
                .parseNetworkResponse(net(200, BOM + "[" + row + "," + noFile + "]"))));
        // The space in the file name is encoded as %20 and the path is prefixed with MEDIA;
        // section comes from the request.
        assertEquals(Collections.singletonList("1005|DANCE|Warehouse Sunrise|Marisol Reyes|House|" + MEDIA
                        + "sites/default/files/private/mp32/2026-07/Warehouse%20Sunrise.mp3|80|128|2026-07-01|5A|Pulse Audio"),
                rows(AudioTrack.CONTENT_URI, "trackId", "section", "title", "artist", "genre", "path", "rating", "bpm", "date", "key", "label"));

        assertEquals(1, (int) ok(new AudioRequest(ctx, "u", null, null, AudioSection.SEARCH)
                .parseNetworkResponse(net(200, "[" + row + "]"))));
        // With SEARCH the track id also lands in AudioSearchResults.
        assertEquals(Collections.singletonList("1005|SEARCH"), rows(AudioSearchResults.CONTENT_URI, "trackId", "section"));

        // Copying through toString gives a separate object to strip the date from.
        JSONObject undated = new JSONObject(row.toString());
        undated.remove("added on");
        parseError(new AudioRequest(ctx, "u", null, null, AudioSection.ALL)
                .parseNetworkResponse(net(200, "[" + row + "," + undated + "]")));
        // After the failed reply the table still holds one row.
        assertEquals(1, rows(AudioTrack.CONTENT_URI, "trackId").size());
    }

    @Test
    public void audioQueueRequestReplacesTheAudioQueue() {
        queue(1, "audio");
        queue(2, "video");
        String file = "{'filename':'g','filepath':'sites/default/files/private/mp32/2026-12/Glow Up.mp3'}";
        String body = "{'1015':" + node(1015, file) + ",'1016':" + node(1016, null) + "}";
        // Both entries count, but only 1015, which has a file, is stored; rating defaults to 0.
        assertEquals(2, (int) ok(new AudioQueueRequest(ctx, "u", "", null, null).parseNetworkResponse(js(body))));
        assertEquals(Collections.singletonList("1015|T1015|A|House|" + MEDIA
                        + "sites/default/files/private/mp32/2026-12/Glow%20Up.mp3|0|128|L|5A"),
                rows(AudioTrack.CONTENT_URI, "trackId", "title", "artist", "genre", "path", "rating", "bpm", "label", "key"));
        // Audio entry 1 is replaced by 1015 while the video entry 2 stays.
        assertEquals(List.of("2|video", "1015|audio"), rows(Queue.CONTENT_URI, "content_id", "content_type"));

        // An entry without nid fails the whole reply and keeps the queue.
        parseError(new AudioQueueRequest(ctx, "u", "", null, null)
                .parseNetworkResponse(js("{'7':" + node(7, file).replace("'nid':7,", "") + "}")));
        assertEquals(List.of("2|video", "1015|audio"), rows(Queue.CONTENT_URI, "content_id", "content_type"));

        // 301: the server's queue is empty.
        assertEquals(0, (int) ok(new AudioQueueRequest(ctx, "u", "", null, null).parseNetworkResponse(js("{'result':301}"))));
        // Result 301 returns 0 and removes only the audio entries.
        assertEquals(List.of("2|video"), rows(Queue.CONTENT_URI, "content_id", "content_type"));
    }

    @Test
    public void videoRequestSkipsNullDownloadsAndEndsPathsInOneMp4() {
        // Clip 1's path has no extension, clip 3's already ends in .mp4, and clip 2's download is
        // null.
        String body = "[" + node(1, "{'filename':'My Clip','filepath':'clips/My Clip'}") + "," + node(2, "null") + ","
                + node(3, "{'filename':'x','filepath':'clips/x.mp4'}") + "]";
        // All three entries count, though only clips 1 and 3 are stored.
        assertEquals(3, (int) ok(new VideoRequest(ctx, "u", null, null).parseNetworkResponse(js(body))));
        String thumb = MEDIA + "previews/thumb/", clip = MEDIA + "previews/mp4short/";
        // The thumbnail takes the filename with .jpg under previews/thumb, and the clip takes the
        // filepath's last segment with .mp4 added only when missing, spaces encoded as %20.
        assertEquals(List.of("1|T1|A|128|L|House|" + thumb + "My%20Clip.jpg|" + clip + "My%20Clip.mp4",
                        "3|T3|A|128|L|House|" + thumb + "x.jpg|" + clip + "x.mp4"),
                rows(VideoClip.CONTENT_URI, "clipId", "title", "artist", "bpm", "label", "genre", "image", "path"));

        // The extra true flag writes the clip ids into VideoSearchResults.
        assertEquals(1, (int) ok(new VideoRequest(ctx, "u", null, null, true)
                .parseNetworkResponse(js("[" + node(4, "{'filename':'y','filepath':'y'}") + "]"))));
        assertEquals(List.of("4"), rows(VideoSearchResults.CONTENT_URI, "clipId"));

        // A file without filename fails the whole reply, so clip 6 is not stored either and two
        // rows remain.
        parseError(new VideoRequest(ctx, "u", null, null).parseNetworkResponse(js("[" + node(5, "{'filepath':'z'}") + "," + node(6, null) + "]")));
        assertEquals(2, rows(VideoClip.CONTENT_URI, "clipId").size());
    }

    @Test
    public void videoQueueRequestReplacesTheVideoQueue() {
        queue(1, "audio");
        queue(2, "video");
        assertEquals(1, (int) ok(new VideoQueueRequest(ctx, "u", "", null, null)
                .parseNetworkResponse(js("[" + node(8, "{'filename':'c8','filepath':'clips/My Clip'}") + "]"))));
        // Thumbnail from filename c8, clip from the filepath's last segment.
        assertEquals(List.of("8|" + MEDIA + "previews/thumb/c8.jpg|" + MEDIA + "previews/mp4short/My%20Clip.mp4|128"),
                rows(VideoClip.CONTENT_URI, "clipId", "image", "path", "bpm"));
        // Only the video entry is replaced; audio entry 1 stays.
        assertEquals(List.of("1|audio", "8|video"), rows(Queue.CONTENT_URI, "content_id", "content_type"));

        // A node with no download field fails the reply and the queue is kept.
        parseError(new VideoQueueRequest(ctx, "u", "", null, null).parseNetworkResponse(js("[" + node(9, null) + "]")));
        assertEquals(List.of("1|audio", "8|video"), rows(Queue.CONTENT_URI, "content_id", "content_type"));

        assertEquals(0, (int) ok(new VideoQueueRequest(ctx, "u", "", null, null).parseNetworkResponse(js("{'result':301}"))));
        // Result 301 removes only the video entries.
        assertEquals(List.of("1|audio"), rows(Queue.CONTENT_URI, "content_id", "content_type"));
    }

    @Test
    public void genreListRequestPutsThePlaceholderFirstAndDecodesEntities() {
        // Entries use the keys term and term id; the request puts a Genre placeholder with id 0
        // first.
        List<AudioGenre> genres = ok(new GenreListRequest("u", null, null)
                .parseNetworkResponse(js("[{'term':'R&amp;B','term id':22}]")));
        // The HTML entity &amp; is decoded to &.
        assertEquals("[Genre, R&B]", genres.toString());
        assertEquals(0, genres.get(0).getId());
        assertEquals(22, genres.get(1).getId());
        // An entry without term id is a parse error.
        parseError(new GenreListRequest("u", null, null).parseNetworkResponse(js("[{'term':'Pop'}]")));
    }

    @Test
    public void getCommentsRequestStoresCommentsOrNothing() {
        // The timestamp is stored as date and comment as text, and the picture path is joined to
        // MEDIA.
        String c = "{'cid':3,'pid':0,'nid':1001,'uid':2,'name':'dj2','timestamp':1767225600,'comment':'Hot','picture':'p.jpg'}";
        assertTrue(ok(new GetCommentsRequest(ctx, "u", "", null, null).parseNetworkResponse(js("[" + c + "]"))));
        assertEquals(List.of("3|0|1001|2|dj2|1767225600|Hot|" + MEDIA + "p.jpg"),
                rows(Comments.CONTENT_URI, "cid", "pid", "nid", "uid", "name", "date", "text", "image"));
        // Entry cid 5 lacks the other fields, so the whole reply fails and cid 4 is not stored
        // either.
        parseError(new GetCommentsRequest(ctx, "u", "", null, null)
                .parseNetworkResponse(js("[" + c.replace("'cid':3", "'cid':4") + ",{'cid':5}]")));
        assertEquals(1, rows(Comments.CONTENT_URI, "cid").size());
    }

    @Test
    public void getRatingRequestReadsAverageAndRated() {
        Bundle rating = ok(new GetRatingRequest(ctx, "u", "", null, null).parseNetworkResponse(js("{'average':3.7,'value':4}")));
        // The average 3.7 is truncated to 3, and a present value marks the track as rated.
        assertEquals(3, rating.getInt("result"));
        assertTrue(rating.getBoolean("is_rated"));
        // Without an average the parse fails.
        parseError(new GetRatingRequest(ctx, "u", "", null, null).parseNetworkResponse(js("{'value':4}")));
    }

    @Test
    public void rateRequestTurnsTheAverageIntoStars() {
        // A rating of 79 yields 3; count alone, without rating, is a parse error.
        assertEquals(3, (int) ok(new RateRequest(ctx, "u", "", null, null).parseNetworkResponse(js("{'rating':79,'count':2}"))));
        parseError(new RateRequest(ctx, "u", "", null, null).parseNetworkResponse(js("{'count':2}")));
    }

    @Test
    public void addToQueueRequestInsertsTheLocalQueueRow() {
        // Result 1 inserts the local row for 1001; a reply without result is rejected and inserts
        // nothing.
        assertEquals(1, (int) ok(new AddToQueueRequest(ctx, 1001, "audio", "u", "", null, null).parseNetworkResponse(js("{'result':1}"))));
        parseError(new AddToQueueRequest(ctx, 1002, "audio", "u", "", null, null).parseNetworkResponse(js("{}")));
        assertEquals(List.of("1001|audio"), rows(Queue.CONTENT_URI, "content_id", "content_type"));
    }

    @Test
    public void removeFromQueueRequestSucceedsOnResult100() {
        // Result 100 gives true; a reply without result is a parse error.
        assertTrue(ok(new RemoveFromQueueRequest(ctx, "u", "", null, null).parseNetworkResponse(js("{'result':100}"))));
        parseError(new RemoveFromQueueRequest(ctx, "u", "", null, null).parseNetworkResponse(js("{}")));
    }

    @Test
    public void clearQueueRequestMatchesTheServersText() {
        // The body is matched as plain text; other text gives false rather than an error.
        assertTrue(ok(new ClearQueueRequest(ctx, "u", "", null, null).parseNetworkResponse(net(200, "All Favorites are removed"))));
        assertFalse(ok(new ClearQueueRequest(ctx, "u", "", null, null).parseNetworkResponse(net(200, "Unknown favorites type"))));
    }

    @Test
    public void loginRequestStoresTheSessionOrNothing() {
        // The BOM before the JSON is skipped, and uid, session id and session name are stored.
        assertTrue(ok(new LoginRequest(ctx, 1, "u", "", null, null)
                .parseNetworkResponse(js(BOM + "{'sessid':'abc','session_name':'SESS1','user':{'uid':1,'name':'dj1'}}"))));
        // Without user uid the parse fails and the first login's values stay in Prefs.
        parseError(new LoginRequest(ctx, 1, "u", "", null, null)
                .parseNetworkResponse(js("{'sessid':'xyz','session_name':'SESS2','user':{'name':'dj2'}}")));
        assertEquals(1, Prefs.getIntProperty(ctx, R.string.key_uid));
        assertEquals("abc", Prefs.getStringProperty(ctx, R.string.key_session_id));
        assertEquals("SESS1", Prefs.getStringProperty(ctx, R.string.key_session_name));
    }

    @Test
    public void logoutRequestSucceedsOnStatus200Only() {
        // Only the status is read: 200 gives true, 204 gives false.
        assertTrue(ok(new LogoutRequest(ctx, "u", null, null).parseNetworkResponse(net(200, ""))));
        assertFalse(ok(new LogoutRequest(ctx, "u", null, null).parseNetworkResponse(net(204, ""))));
    }

    @Test
    public void relatedTracksRequestDeliversTheRawText() {
        // The body comes back as text with the BOM removed.
        assertEquals("<ul><li>1002", ok(new RelatedTracksRequest(ctx, "u", "", null, null)
                .parseNetworkResponse(net(200, BOM + "<ul><li>1002"))));
    }

    @Test
    public void trackDetailsRequestReadsEveryFieldOrFails() {
        // A node without a download file is enough for track details.
        Track track = ok(new TrackDetailsRequest("u", null, null).parseNetworkResponse(js(node(1015, null))));
        assertEquals("1015 T1015 A 128 House 5A L", track.getId() + " " + track.getTitle() + " " + track.getArtist()
                + " " + track.getBPM() + " " + track.getGenre() + " " + track.getKey() + " " + track.getLabel());
        // Renaming field_key makes the parse fail.
        parseError(new TrackDetailsRequest("u", null, null).parseNetworkResponse(js(node(1, null).replace("'field_key'", "'key'"))));
    }

    @Test
    public void registerDeviceRequestSucceedsOnStatus1() {
        // Status 1 gives true; a reply without status is a parse error.
        assertTrue(ok(new RegisterDeviceRequest("u", "", null, null).parseNetworkResponse(js("{'status':1}"))));
        parseError(new RegisterDeviceRequest("u", "", null, null).parseNetworkResponse(js("{}")));
    }
}
