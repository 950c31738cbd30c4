/*
 * Robolectric test of the audio search screen opened from the Dance section. It reuses the helpers
 * of AudioListFragmentTest to pick the section and read the result ids, fills in the search form's
 * fields and spinners, and checks both the exact request the server receives and the list and
 * empty text shown.
 */
package com.dorvano.android.ui.audio;

import static com.dorvano.android.ui.audio.AudioListFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dorvano.android.AppTest;
import com.dorvano.android.R;
import com.dorvano.android.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioSearchActivityTest extends AppTest {

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    @Test
    public void aSectionsSearchListsOnlyTheMatches() {
        MainActivity main = signIn().get();
        section(main, 2);
        waitFor("dance", () -> "[1023, 1018, 1014, 1008, 1005, 1003, 1000]".equals(ids(main, false)));
        // Counts Volley's NetworkDispatcher threads before the search opens, to compare after the
        // form has loaded its genres.
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        shadowOf(main).clickMenuItem(R.id.menu_search);
        AudioSearchActivity search = follow(main, AudioSearchActivity.class).get();
        // The search type extra is 2, the drawer row of the section the search was opened from.
        assertEquals(2, search.getIntent().getIntExtra("EXTRA_SEARCH_TYPE", -1));
        Spinner genres = (Spinner) search.findViewById(R.id.search_genre);
        Spinner bpm = (Spinner) search.findViewById(R.id.search_bpm);
        waitFor("genres", () -> genres.getCount() > 0);
        // the form asks through the app's one request queue
        assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
        assertEquals(List.of("Genre", "EDM", "House", "Techno"), items(genres));
        assertEquals("Bpm", bpm.getItemAtPosition(0));

        type(search, R.id.search_artist, "kessler");
        type(search, R.id.search_title, "NIGHT");
        // Position 3 is "Techno"; the request below carries it as term_node_tid_depth_1=53.
        genres.setSelection(3);
        // The position of "140" is looked up instead of assumed, because the bpm spinner's full
        // contents are not checked here.
        bpm.setSelection(items(bpm).indexOf("140"));
        // Calls the search handler directly with a null view instead of tapping a button.
        search.onSearch(null);
        waitFor("matches", () -> "[1014]".equals(ids(search, false)));
        // Artist and title go out as typed, with case kept, alongside the genre and bpm values on
        // the first page.
        assertTrue(server.requests().contains("GET media.example/rest/views/view_allaudio?display_id=page_4&page=0"
                + "&field_artist_value=kessler&title=NIGHT&term_node_tid_depth_1=53&field_bpm_value=140"));
        Fragment form = search.getSupportFragmentManager().findFragmentById(R.id.fragment_audio_search);
        // The form is hidden after a search and shown again by the search menu item.
        assertTrue(form.isHidden());

        shadowOf(search).clickMenuItem(R.id.menu_search);
        idleUntil(() -> false, 0);
        assertFalse(form.isHidden());
        type(search, R.id.search_title, "Nowhere");
        search.onSearch(null);
        String none = search.getString(R.string.error_no_audio_tracks);
        // With no match the list is empty and the empty view shows the "no audio tracks" text.
        waitFor(none, () -> none.equals(((TextView) search.findViewById(R.id.text_empty_description)).getText().toString()));
        assertEquals("[]", ids(search, false));
    }
}
