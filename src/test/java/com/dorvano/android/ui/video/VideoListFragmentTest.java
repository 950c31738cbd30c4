/*
 * Robolectric test of the Videos section: the clip list and its paging, playing a clip's preview
 * while audio plays, queuing a clip, and searching clips. videos opens the section from the drawer
 * and is also used by VideoDetailsActivityTest. The test starts an audio track first, so a tap on
 * a clip image can be shown to pause it.
 */
package com.dorvano.android.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvano.android.AppTest;
import com.dorvano.android.R;
import com.dorvano.android.ui.MainActivity;
import com.dorvano.android.ui.audio.AudioPlayerService;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VideoListFragmentTest extends AppTest {

    /** Opens the Videos row of the drawer and waits for the clips. */
    static ListView videos(MainActivity main) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 8, 8);
        // The clip list is looked up again on each poll because it can be null until the Videos
        // section's view exists.
        waitFor("clips", () -> {
            ListView list = (ListView) main.findViewById(R.id.list_clips);
            return list != null && list.getChildCount() > 0;
        });
        return (ListView) main.findViewById(R.id.list_clips);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void videosListPlayQueueAndSearch() {
        MainActivity main = signIn().get();
        ListView tracks = (ListView) main.findViewById(R.id.list_tracks);
        waitFor("tracks", () -> tracks.getChildCount() > 0);
        // Audio is started first so the clip tap below can be shown to pause it.
        tracks.getChildAt(0).findViewById(R.id.btn_play).performClick();
        runServices();
        play(200);
        assertTrue(AudioPlayerService.isPlaying());

        ListView list = videos(main);
        View first = list.getChildAt(0);
        assertEquals("Baila Conmigo|Los Caminos|140 BPM", String.join("|", text(first, R.id.clip_title),
                text(first, R.id.clip_artist), text(first, R.id.clip_bpm)));
        // The first page holds eight clips.
        assertEquals(8, list.getAdapter().getCount());
        // scrolling to the end asks for the next page
        list.setSelection(5);
        waitFor("page 1", () -> server.requests().contains(
                "GET media.example/rest/views/view_allaudio?display_id=page_10&page=1"));

        list.setSelection(0);
        // Scrolling back to the top and idling the main looper makes child 0 the first clip again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.clip_image).performClick();
        // Tapping the clip's image pauses the audio player before the video screen opens.
        assertTrue(AudioPlayerService.isPaused());
        Intent video = shadowOf(main).peekNextStartedActivity();
        assertEquals("https://media.example/legacy/previews/mp4short/los_caminos_baila_conmigo.mp4",
                video.getStringExtra("EXTRA_VIDEO_URL"));
        // Moves to the video screen that the tap asked for.
        follow(main, VideoViewActivity.class);
        list.getChildAt(0).findViewById(R.id.clip_btn_queue).performClick();
        waitFor("queued", () -> main.getString(R.string.toast_added).equals(ShadowToast.getTextOfLatestToast()));
        // Queuing from the list row records clip 2008 for user 1 on the server.
        assertEquals(List.of(2008), server.queue(1, "video"));


        shadowOf(main).clickMenuItem(R.id.menu_search);
        Intent search = shadowOf(main).peekNextStartedActivity();
        // The search type extra for videos is 5.
        assertEquals(5, search.getIntExtra("EXTRA_SEARCH_TYPE", 0));
        VideoSearchActivity s = follow(main, VideoSearchActivity.class).get();
        Spinner genres = (Spinner) s.findViewById(R.id.search_genre);
        waitFor("genres", () -> genres.getAdapter() != null);
        // the genre placeholder and the four video genres
        assertEquals(5, genres.getAdapter().getCount());
        type(s, R.id.search_title, "paper");
        s.onSearch(null);
        // The results list may not exist until the results are shown, so it is looked up on each
        // poll.
        waitFor("results", () -> {
            ListView results = (ListView) s.findViewById(R.id.list_clips);
            return results != null && results.getChildCount() > 0;
        });
        ListView results = (ListView) s.findViewById(R.id.list_clips);
        // Only one clip matches "paper".
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Paper Hearts|120 BPM", text(results.getChildAt(0), R.id.clip_title) + "|"
                + text(results.getChildAt(0), R.id.clip_bpm));
        // a result's details come from the search results
        results.getChildAt(0).performClick();
        VideoDetailsActivity details = follow(s, VideoDetailsActivity.class).get();
        waitFor("details", () -> text(details.getWindow().getDecorView(), R.id.clip_title).equals("Paper Hearts"));
    }
}
