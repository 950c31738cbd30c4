/*
 * Checks the URLs and form bodies that the API helpers build, without sending anything: each
 * helper method returns a Volley Request whose getUrl or decoded getBody is compared with the
 * expected text. Audio and video searches map filter arguments to query parameters, list methods
 * map sections and Top50Period values to display ids, genre lists depend on a search type, and
 * most POST bodies carry the uid stored in Prefs.
 */
package com.dorvano.android.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.volley.Request;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.model.Top50Period;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiHelpersTest {

    /**
     * Shared prefix of the audio view URLs, including the doubled slash; each case appends the
     * display id and page.
     */
    private static final String VIEW = "https://media.example/legacy//rest/views/view_allaudio?display_id=page_";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Listeners are null because the requests are only built here and never queued.
     */
    private final AudioApiHelper audio = new AudioApiHelper(ctx, null, null);
    private final VideoApiHelper video = new VideoApiHelper(ctx);

    private static String body(Request<?> request) throws Exception {
        // Decoding the form body as UTF-8 lets it be compared as text, e.g. "uid=7&nid=42".
        return new String(request.getBody(), "UTF-8");
    }

    @Test
    public void searchUrlsCarryOnlyTheChosenFilters() {
        // Values are URL-encoded (space as +, & as %26); section 2 uses display 4 and puts the
        // genre id in term_node_tid_depth_1.
        assertEquals(VIEW + "4&page=2&field_artist_value=Daft+Punk&title=R%26B+Mix&term_node_tid_depth_1=51&field_bpm_value=128",
                audio.searchTracks(2, "Daft Punk", "R&B Mix", new AudioGenre("House", 51), "128", 2).getUrl());
        // The empty artist, the null title and the placeholder text Bpm are all dropped; section 6
        // uses display 47 and sends the genre as term_node_tid_depth.
        assertEquals(VIEW + "47&page=0&term_node_tid_depth=201",
                audio.searchTracks(0, "", null, new AudioGenre("Old School", 201), "Bpm", 6).getUrl());
        // A genre with id 0 counts as no genre, so only the page is left.
        assertEquals(VIEW + "14&page=1", audio.searchTracks(1, null, "", new AudioGenre("Genre", 0), null, 1).getUrl());
        // Display ids by section index; entries 1, 2 and 6 match the cases above and entry 5 is
        // never read.
        String[] ids = {"14", "14", "4", "6", "5", null, "47"};
        for (int section : new int[] {0, 3, 4}) {
            assertEquals(VIEW + ids[section] + "&page=0", audio.searchTracks(0, null, null, null, null, section).getUrl());
        }
        // Video searches use display page_1 and send the genre by name; the Genre placeholder
        // becomes All, and Bpm is dropped.
        assertEquals("https://media.example/legacy//rest/views/view_allaudio?display_id=page_1&page=1&field_artist_value=Daft+Punk&name=All",
                video.searchVideos(1, "Daft Punk", null, new AudioGenre("Genre", 0), "Bpm", null, null).getUrl());
        // A real BPM value is kept, after the name parameter.
        assertEquals("https://media.example/legacy//rest/views/view_allaudio?display_id=page_1&page=0&title=X+Y&name=Latin&field_bpm_value=100",
                video.searchVideos(0, null, "X Y", new AudioGenre("Latin", 154), "100", null, null).getUrl());
        assertEquals("https://media.example/legacy//rest/views/view_allaudio?display_id=page_1&page=0&name=Hip+Hop",
                video.searchVideos(0, null, null, new AudioGenre("Hip Hop", 151), null, null, null).getUrl());
    }

    @Test
    public void listsUseTheirSectionsDisplayIds() {
        assertEquals(VIEW + "14&page=3", audio.getAllTracks(3).getUrl());
        assertEquals(VIEW + "2&page=0", audio.getMainstreamTracks(0).getUrl());
        assertEquals(VIEW + "4&page=0", audio.getDanceTracks(0).getUrl());
        assertEquals(VIEW + "6&page=0", audio.getDJToolsTracks(0).getUrl());
        assertEquals(VIEW + "5&page=0", audio.getIntrosTracks(0).getUrl());
        assertEquals(VIEW + "47&page=0", audio.getTrowbacksTracks(0).getUrl());
        // Unlike the audio lists, the video list URL has a single slash and uses display page_10.
        assertEquals("https://media.example/legacy/rest/views/view_allaudio?display_id=page_10&page=2", video.getVideos(2, null, null).getUrl());
        String top = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_";
        // Expected display ids indexed by Top50Period ordinal, so each array needs an entry for
        // every constant.
        int[] mainstream = {9, 3, 4, 5, 14}, dance = {10, 2, 7, 6, 12};
        for (Top50Period period : Top50Period.values()) {
            assertEquals(top + mainstream[period.ordinal()], audio.getTop50MainstreamTracks(period).getUrl());
            assertEquals(top + dance[period.ordinal()], audio.getTop50DanceTracks(period).getUrl());
        }
    }

    @Test
    public void genresFollowTheSearchType() {
        ApiHelper api = new ApiHelper(ctx);
        // Types 0 and 1 get the bare taxonomy URL, type 2 adds page_1 with argument 5, and types 3
        // to 6 use the double-slash form with arguments 7, 10, 15 and 2.
        assertEquals("https://media.example/legacy/rest/views/taxonomyterms", api.getGenresList(0, null, null).getUrl());
        assertEquals("https://media.example/legacy/rest/views/taxonomyterms", api.getGenresList(1, null, null).getUrl());
        assertEquals("https://media.example/legacy/rest/views/taxonomyterms?display_id=page_1&args[0]=5", api.getGenresList(2, null, null).getUrl());
        String[] args = {"7", "10", "15", "2"};
        for (int type = 3; type <= 6; type++) {
            assertEquals("https://media.example/legacy//rest/views/taxonomyterms?display_id=page_1&args[0]=" + args[type - 3],
                    api.getGenresList(type, null, null).getUrl());
        }
    }

    @Test
    public void bodiesCarryTheStoredUid() throws Exception {
        // The uid stored here shows up as uid=7 in every body below that carries one.
        Prefs.setIntProperty(ctx, R.string.key_uid, 7);
        ApiHelper api = new ApiHelper(ctx);
        assertEquals("uid=7&nid=42", body(api.getRating(42, null, null)));
        assertEquals("uid=7&nid=42&value=4.5", body(api.rateTrack(42, 4.5f, null, null)));
        assertEquals("uid=7&nid=42", body(api.addTrackToQueue(42, "audio", null, null)));
        assertEquals("uid=7&nid=42", body(api.removeTrackFromQueue(42, null, null)));
        assertEquals("uid=7&nid=42&comment=Nice&pid=3", body(api.addComment(42, 3, "Nice", null, null)));
        // Comments and related tracks send only the node id, without the uid.
        assertEquals("nid=42", body(api.getComments(42, null, null)));
        assertEquals("nid=42", body(api.getRelatedTracks(42, null, null)));
        // Device registration sends the token and device_type 2 and no uid.
        assertEquals("device_id=tok&device_type=2", body(api.registerDevice("tok", null, null)));
        // Track details are checked by URL, with the node id as the last path segment.
        assertEquals("https://media.example/legacy//rest/node/42", api.getTrackDetails(42, null, null).getUrl());
        assertEquals("uid=7", body(audio.getAudioQueue()));
        // Clearing a queue adds its type: music for audio, video for video.
        assertEquals("uid=7&type=music", body(audio.clearAudioQueue(null)));
        assertEquals("uid=7", body(video.getVideoQueue(null, null)));
        assertEquals("uid=7&type=video", body(video.clearVideoQueue(null, null)));
        // Login sends a JSON object rather than a form, so the body is parsed and its two fields
        // read back.
        JSONObject login = new JSONObject(body(new AuthApiHelper().login(ctx, "dj1", "secret1", null, null)));
        assertEquals("dj1 secret1", login.getString("username") + " " + login.getString("password"));
    }
}
