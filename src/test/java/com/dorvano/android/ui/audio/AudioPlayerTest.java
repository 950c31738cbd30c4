/*
 * Robolectric tests of audio playback: a row's play button and the mini player, the notification's
 * three actions, and the details screen's play button. playRow and the details test set the shared
 * main and list fields, which the helpers mini and playIcon then read. After each action the tests
 * call the base class's runServices and play so the service and player advance.
 * AudioPlayerService's static state (isPlaying, isPaused, canBeStopped, getCurrentTracks) is what
 * most assertions check.
 */
package com.dorvano.android.ui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvano.android.AppTest;
import com.dorvano.android.R;
import com.dorvano.android.model.Track;
import com.dorvano.android.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioPlayerTest extends AppTest {

    private MainActivity main;
    private ListView list;

    /** Signs in, presses the play button of the given row and lets the device prepare. */
    private void playRow(int row) {
        main = signIn().get();
        list = (ListView) main.findViewById(R.id.list_tracks);
        // Waits until the requested row is laid out so getChildAt(row) does not return null.
        waitFor("rows", () -> list.getChildCount() > row);
        list.getChildAt(row).findViewById(R.id.btn_play).performClick();
        runServices();
        play(200);
    }

    private String mini(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int playIcon(int row) {
        // Asks the adapter for a new view of the row instead of reading the on-screen child, so
        // the icon matches the adapter's current state.
        ImageButton play = (ImageButton) list.getAdapter().getView(row, null, list).findViewById(R.id.btn_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    private List<Integer> ids(List<Track> tracks) {
        List<Integer> ids = new ArrayList<>();
        tracks.forEach(t -> ids.add(t.getId()));
        return ids;
    }

    @Test
    public void rowPlaysToTheEndOfTheListInTheMiniPlayer() {
        playRow(1);
        assertTrue(AudioPlayerService.isPlaying());
        // from the pressed row to the end of the list
        List<Integer> expected = new ArrayList<>();
        // The expected playlist starts at the pressed row 1 and runs to the last adapter row,
        // taking the id from cursor column 9.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            expected.add(((Cursor) list.getAdapter().getItem(i)).getInt(9));
        }
        assertEquals(expected, ids(AudioPlayerService.getCurrentTracks()));
        assertEquals("Afterglow Festival Mix", mini(R.id.player_tv_title));
        assertEquals("Nova Drift", mini(R.id.player_tv_artist));
        SeekBar seek = (SeekBar) main.findViewById(R.id.player_progress);
        // The seek bar's max is 60000, the span that play(60000) later runs through to end the
        // track.
        assertEquals(60000, seek.getMax());
        play(1000);
        assertTrue(seek.getProgress() > 0);
        // Only the playing row shows the blue play icon; row 0 keeps the plain one.
        assertEquals(R.drawable.ic_play_blue_btn, playIcon(1));
        assertEquals(R.drawable.ic_play_btn, playIcon(0));

        // the playing row's button pauses, then resumes
        list.getChildAt(1).findViewById(R.id.btn_play).performClick();
        assertTrue(AudioPlayerService.isPaused());
        list.getChildAt(1).findViewById(R.id.btn_play).performClick();
        assertTrue(AudioPlayerService.isPlaying());

        // the track ends: the next row plays
        play(60000);
        // After the track ends, a further 200 lets the next track start before the mini player is
        // read.
        play(200);
        assertEquals("Chicago Nights", mini(R.id.player_tv_title));
        assertTrue(AudioPlayerService.isPlaying());
        // The blue icon moves to row 2 along with the playing track.
        assertEquals(R.drawable.ic_play_blue_btn, playIcon(2));

        // The mini player's details button opens the track now playing, not the one first pressed.
        main.findViewById(R.id.player_btn_details).performClick();
        AudioDetailsActivity details = follow(main, AudioDetailsActivity.class).get();
        assertEquals("Chicago Nights", ((TextView) details.findViewById(R.id.track_title)).getText().toString());
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification is looked up by id 100500; the result is null once the
        // notification has been removed.
        return shadowOf(nm).getNotification(100500);
    }

    /** Sends the notification action's intent to the receiver, as the system does. */
    private void press(int action) {
        // The intent saved in the action's PendingIntent goes straight to a new receiver, then the
        // service and player are advanced.
        new AudioPlayerReceiver().onReceive(app,
                shadowOf(notification().actions[action].actionIntent).getSavedIntent());
        runServices();
        play(200);
    }

    @Test
    public void notificationPausesSkipsAndCloses() {
        playRow(0);
        assertEquals("Crown Me", notification().extras.getString(Notification.EXTRA_TITLE));
        // Action 0 is play/pause, 1 is next and 2 is close, as the calls below use them.
        assertEquals(3, notification().actions.length);
        press(0);
        assertTrue(AudioPlayerService.isPaused());
        // While paused, the first action's title becomes the play text.
        assertEquals(app.getString(R.string.text_play), notification().actions[0].title);
        press(0);
        assertTrue(AudioPlayerService.isPlaying());

        press(1);
        assertEquals("Afterglow Festival Mix", mini(R.id.player_tv_title));
        assertEquals("Afterglow Festival Mix", notification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(AudioPlayerService.isPlaying());

        press(2);
        // Close leaves nothing to stop, removes the mini player fragment and cancels the
        // notification.
        assertFalse(AudioPlayerService.canBeStopped());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AudioFragment"));
        assertNull(notification());
    }

    private int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailsPlayButtonPlaysThatTrackOnlyAndTheEndStopsThePlayer() {
        main = signIn().get();
        list = (ListView) main.findViewById(R.id.list_tracks);
        waitFor("rows", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        AudioDetailsActivity d = follow(main, AudioDetailsActivity.class).get();
        ImageButton button = (ImageButton) d.findViewById(R.id.details_btn_play);
        button.performClick();
        runServices();
        play(200);
        // From the details screen the playlist is that one track, 1024, not the rest of the list.
        assertEquals(List.of(1024), ids(AudioPlayerService.getCurrentTracks()));
        assertEquals("Crown Me", ((TextView) d.findViewById(R.id.player_tv_title)).getText().toString());
        // The details button's drawable shows pause while playing and play while paused.
        assertEquals(R.drawable.selector_details_btn_pause, icon(button));
        button.performClick();
        assertTrue(AudioPlayerService.isPaused());
        assertEquals(R.drawable.selector_details_btn_play, icon(button));
        button.performClick();
        assertTrue(AudioPlayerService.isPlaying());

        // "next" on the last track only closes the player
        press(1);
        assertFalse(AudioPlayerService.canBeStopped());
        assertNull(d.getSupportFragmentManager().findFragmentByTag("AudioFragmentDetails"));

        // the last track ends: the player stops and leaves the screens
        button.performClick();
        runServices();
        play(200);
        assertTrue(AudioPlayerService.isPlaying());
        play(60000);
        runServices();
        // Once the only track has played to its end the player stops, both player fragments are
        // gone and the notification is cancelled.
        assertFalse(AudioPlayerService.canBeStopped());
        assertNull(d.getSupportFragmentManager().findFragmentByTag("AudioFragmentDetails"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AudioFragment"));
        assertNull(notification());
    }
}
