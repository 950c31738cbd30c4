/*
 * Robolectric tests of the tracks screen in MainActivity: the drawer's sections, paging on scroll,
 * the Top 50 charts and their period spinner, the per-row queue button with its badge, and what a
 * guest sees. The static helpers read state straight from views and the content resolver, and
 * AudioSearchActivityTest imports them too. Each test signs in through the base AppTest, acts on
 * views, then polls with waitFor or idleUntil until the asynchronous replies have reached the UI.
 */
package com.dorvano.android.ui.audio;

import static com.dorvano.android.standin.StandInServer.UID1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import com.dorvano.android.AppTest;
import com.dorvano.android.R;
import com.dorvano.android.model.Top50Period;
import com.dorvano.android.net.AudioApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

public class AudioListFragmentTest extends AppTest {

    /** A user taps the screen: the device is in touch mode. */
    @Before
    public void touch() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /** The ids a list's cursor holds (trackId or clipId column), in its order or sorted. */
    public static String ids(Activity a, int list, int col, boolean sort) {
        List<Integer> ids = new ArrayList<>();
        // The list's adapter must be a CursorAdapter or the cast fails; a null cursor yields an
        // empty list, printed as "[]".
        Cursor c = ((CursorAdapter) ((ListView) a.findViewById(list)).getAdapter()).getCursor();
        // The loop ends when moveToPosition fails one past the last row, so every row is read once
        // in cursor order.
        for (int i = 0; c != null && c.moveToPosition(i); i++) ids.add(c.getInt(col));
        // Natural ordering, so a test can compare which ids are present without depending on the
        // row order.
        if (sort) ids.sort(null);
        // List.toString gives the "[1024, 1023]" form that the expected strings in these tests
        // use.
        return ids.toString();
    }

    public static String ids(Activity a, boolean sort) {
        // Column 9 of the tracks list's cursor holds the track id.
        return ids(a, R.id.list_tracks, 9, sort);
    }

    public static void section(MainActivity main, int row) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        // idleUntil is given a condition that is never true, so the call does not stop early on it
        // and the drawer click's pending work can run.
        idleUntil(() -> false, 0);
    }

    public static View row(Activity a, int list, int i) {
        ListView l = (ListView) a.findViewById(list);
        // getChildCount counts only the rows laid out on screen, so this waits until row i has
        // been drawn, not merely loaded.
        waitFor("row " + i, () -> l.getChildCount() > i);
        return l.getChildAt(i);
    }

    /** The count the queue badge shows, "" without one. */
    public static String badge(Activity a) {
        ViewGroup icon = (ViewGroup) a.findViewById(R.id.layout_icon_queue);
        // The count is the second child of the queue icon layout; with no layout or only one child
        // the result is "".
        return icon != null && icon.getChildCount() > 1 ? ((TextView) icon.getChildAt(1)).getText().toString() : "";
    }

    public static int queued(Activity a, String where) {
        // try-with-resources closes the cursor; where is a SQL selection on the local queue table,
        // and the row count is the answer.
        try (Cursor c = a.getContentResolver().query(DorvaNoContract.Queue.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sectionsListTheirTracksNewestFirstAndPageOnScroll() {
        MainActivity main = signIn().get();
        View first = row(main, R.id.list_tracks, 0);
        assertEquals("Crown Me|Kayo Marlow|90|Added on 2026-12-15", text(first, R.id.tv_title) + "|"
                + text(first, R.id.tv_artist) + "|" + text(first, R.id.tv_track_bpm) + "|" + text(first, R.id.tv_added_on));
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_track_section).getVisibility());
        assertEquals("[1024, 1023, 1022, 1021, 1020, 1019, 1018, 1017, 1016, 1015]", ids(main, false));

        ListView list = (ListView) main.findViewById(R.id.list_tracks);
        // Each poll scrolls 100 pixels further, and the wait ends once the adapter holds more than
        // the ten rows of the first page.
        waitFor("page 1", () -> {
            list.scrollListBy(100);
            return list.getAdapter().getCount() > 10;
        });
        assertTrue(ids(main, false).startsWith("[1024, 1023, 1022, 1021, 1020, 1019, 1018, 1017, 1016, 1015, 1014, 1013,"));

        // Expected ids for drawer rows 1 to 5; together they hold each id from 1000 to 1024
        // exactly once, 6 + 7 + 4 + 4 + 4 = 25.
        String[] sections = {"[1024, 1019, 1015, 1010, 1006, 1002]", "[1023, 1018, 1014, 1008, 1005, 1003, 1000]",
                "[1021, 1016, 1012, 1007]", "[1020, 1013, 1009, 1004]", "[1022, 1017, 1011, 1001]"};
        for (int i = 1; i <= 5; i++) {
            section(main, i);
            String expected = sections[i - 1];
            // The local copy is needed because the lambda can only capture an effectively final
            // variable, which i is not.
            waitFor(expected, () -> expected.equals(ids(main, false)));
        }
    }

    @Test
    public void top50ListsTheChartOfTheChosenPeriod() {
        MainActivity main = signIn().get();
        row(main, R.id.list_tracks, 0);
        // the charts' requests still on their way; a section's list waits for them all
        AtomicInteger pending = new AtomicInteger();
        // Only requests whose URL contains "allstats" move the counter: +1 when queued, -1 when
        // finished, so 0 means no chart request is still in flight.
        VolleyQueue.getRequestQueue(main).addRequestEventListener((r, e) -> pending.addAndGet(!r.getUrl().contains("allstats") ? 0
                : e == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1 : e == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0));
        section(main, 6);
        // Checking pending first keeps the test from matching a list built before all of the
        // chart's replies arrived.
        waitFor("mainstream weekly", () -> pending.get() == 0 && "[1019, 1024]".equals(ids(main, true)));
        section(main, 7);
        waitFor("dance weekly", () -> pending.get() == 0 && "[1018, 1023]".equals(ids(main, true)));
        Toolbar bar = (Toolbar) main.findViewById(R.id.action_bar);
        ((Spinner) bar.getMenu().findItem(R.id.menu_period).getActionView()).setSelection(4);
        waitFor("dance yearly", () -> "[1000, 1003, 1005, 1008, 1014, 1018, 1023]".equals(ids(main, true)));
        // a chart is one list: shown whole, it asks for nothing more
        Supplier<Long> asked = () -> server.requests().stream().filter(r -> r.endsWith("display_id=page_12")).count();
        long yearly = asked.get();
        idleUntil(() -> false, 1000);
        // An unchanged count after a second of idling shows that no more pages were requested.
        assertEquals(yearly, (long) asked.get());

        // a Dance chart's reply that lands once the Mainstream chart is open stays out of its list
        section(main, 6);
        waitFor("mainstream", () -> pending.get() == 0 && !"[]".equals(ids(main, true)));
        // Sends a yearly Dance chart request through the app's queue with listeners that do
        // nothing, so the pending counter tracks it.
        VolleyQueue.getRequestQueue(main).add(new AudioApiHelper(main, n -> {}, e -> {}).getTop50DanceTracks(Top50Period.YEARLY));
        waitFor("dance reply", () -> pending.get() == 0);
        List<String> dance = List.of("1000", "1003", "1005", "1008", "1014", "1018", "1023");
        // ids is recomputed on each poll and searched as text; assertFalse requires that none of
        // the Dance ids appear within 500 of idling.
        assertFalse(idleUntil(() -> dance.stream().anyMatch(ids(main, false)::contains), 500));
    }

    @Test
    public void aQueuedRowIsAddedOnceAndCountedInTheBadge() {
        MainActivity main = signIn().get();
        row(main, R.id.list_tracks, 0).findViewById(R.id.btn_queue).performClick();
        waitFor("added", () -> main.getString(R.string.toast_added).equals(ShadowToast.getTextOfLatestToast()));
        // The server holds exactly one audio entry for this user, the first row's track 1024.
        assertEquals(List.of(1024), server.queue(UID1, "audio"));
        assertEquals(1, queued(main, "content_id = 1024 AND content_type = 'audio'"));
        waitFor("badge", () -> "1".equals(badge(main)));
        // Once queued, the row's button loses its click listener instead of staying tappable.
        waitFor("disabled", () -> !row(main, R.id.list_tracks, 0).findViewById(R.id.btn_queue).hasOnClickListeners());
        ImageButton button = (ImageButton) row(main, R.id.list_tracks, 0).findViewById(R.id.btn_queue);
        assertEquals(R.drawable.ic_queue_disabled, shadowOf(button.getDrawable()).getCreatedFromResId());

        row(main, R.id.list_tracks, 0).performClick();
        AudioDetailsActivity details = follow(main, AudioDetailsActivity.class).get();
        shadowOf(details).clickMenuItem(R.id.menu_add_to_queue);
        // Adding the same track again from the details screen only shows the "already added"
        // toast.
        waitFor("already", () -> main.getString(R.string.toast_already_added).equals(ShadowToast.getTextOfLatestToast()));
        // The server queue still has the one entry, so the duplicate sent nothing new.
        assertEquals(List.of(1024), server.queue(UID1, "audio"));
    }

    @Test
    public void aGuestIsAskedToLogInAndNothingIsSent() {
        MainActivity main = enterAsGuest().get();
        String login = main.getString(R.string.error_login_for_add_to_queue);
        row(main, R.id.list_tracks, 0).findViewById(R.id.btn_queue).performClick();
        assertEquals(login, ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next assertion prove that the details screen showed its own
        // message.
        ShadowToast.reset();
        row(main, R.id.list_tracks, 0).performClick();
        shadowOf(follow(main, AudioDetailsActivity.class).get()).clickMenuItem(R.id.menu_add_to_queue);
        assertEquals(login, ShadowToast.getTextOfLatestToast());
        // No request containing "favorites" reached the server, so neither path sent anything for
        // the guest.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("favorites")));
    }
}
