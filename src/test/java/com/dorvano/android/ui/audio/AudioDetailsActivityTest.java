/*
 * Covers the audio details screen that opens from a track row. It checks the fields, the comment
 * thread with its reply indentation, and posting comments by Enter and by the keyboard action. It
 * also checks rating, adding to the queue and opening a related track. A second test checks that a
 * guest can neither comment nor queue, and that an expired session is reported while the typed
 * text is kept; the static helpers are public so that other tests can use them.
 */
package com.dorvano.android.ui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvano.android.AppTest;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.ui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AudioDetailsActivityTest extends AppTest {

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Index of the comment view showing the text, or -1. */
    public static int comment(LinearLayout comments, String text) {
        // Scans the rows in display order and compares only each row's comment_text view, so the
        // first match wins.
        for (int i = 0; i < comments.getChildCount(); i++) {
            if (text.equals(text(comments.getChildAt(i), R.id.comment_text))) return i;
        }
        return -1;
    }

    /** Types a comment and presses ENTER, as the keyboard sends it. */
    public static void send(Activity a, int id, String text) {
        EditText box = (EditText) a.findViewById(id);
        box.setText(text);
        // Only a key-down Enter is dispatched, with no matching key-up.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Touch up on the bar opens the rating dialog; set the stars, press OK. */
    public static void rate(ActionBarActivity a, RatingBar bar, float stars) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // The main looper is idled so that the dialog fragment tagged "rating" exists before it is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("rating")).getDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        // The stars are set on the dialog's own bar, not on the screen's bar, and the positive
        // button submits them.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void rowOpensDetailsWithRatingCommentsRelatedAndQueue() {
        MainActivity main = signIn().get();
        ListView list = (ListView) main.findViewById(R.id.list_tracks);
        waitFor("rows", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        AudioDetailsActivity d = follow(main, AudioDetailsActivity.class).get();
        LinearLayout comments = (LinearLayout) d.findViewById(R.id.comments_layout);
        LinearLayout related = (LinearLayout) d.findViewById(R.id.related_layout);
        RatingBar blue = (RatingBar) d.findViewById(R.id.track_rating_blue);
        // The seed gives two comments, five related tracks and a blue rating of 4, and all three
        // load asynchronously.
        waitFor("comments and related", () -> comments.getChildCount() == 2 && related.getChildCount() == 5
                && blue.getRating() == 4);
        View screen = d.getWindow().getDecorView();
        assertEquals("Crown Me|Kayo Marlow|Hip Hop|Northside Records|90|7A",
                String.join("|", text(screen, R.id.track_title), text(screen, R.id.track_artist),
                        text(screen, R.id.track_genre), text(screen, R.id.track_label),
                        text(screen, R.id.track_bpm), text(screen, R.id.track_key)));
        assertEquals(View.VISIBLE, blue.getVisibility());
        // the seed thread: dj2's comment and dj1's reply one step in
        assertEquals("Crowd went wild with this one", text(comments.getChildAt(0), R.id.comment_text));
        assertEquals("dj1", text(comments.getChildAt(1), R.id.comment_name));
        // Each reply level adds 15 pixels of left padding: 0 for a top comment, 15 for a reply and
        // 30 for a reply to a reply.
        assertEquals(15, comments.getChildAt(1).getPaddingLeft());

        send(d, R.id.track_comment, "Played it twice");
        waitFor("new comment", () -> comment(comments, "Played it twice") >= 0);
        // Track 1024 is the one that the first row opens, and the server's comment list for it
        // must hold the new text.
        assertTrue(server.commentTexts(1024).contains("Played it twice"));
        assertEquals(0, comments.getChildAt(comment(comments, "Played it twice")).getPaddingLeft());
        // a reply to the selected reply lands right under it, one step further in
        comments.getChildAt(comment(comments, "Same here, opened my set with it")).performClick();
        send(d, R.id.track_comment, "Me too");
        waitFor("reply", () -> comment(comments, "Me too") >= 0);
        int reply = comment(comments, "Me too");
        // The reply is inserted directly below the comment it answers rather than at the end of
        // the list, while at the server it is the last comment.
        assertEquals(comment(comments, "Same here, opened my set with it") + 1, reply);
        assertEquals(30, comments.getChildAt(reply).getPaddingLeft());
        assertEquals("Me too", server.commentTexts(1024).get(server.commentTexts(1024).size() - 1));
        // the keyboard's Send action sends too, and the text reaches the server as typed
        ((EditText) d.findViewById(R.id.track_comment)).setText("R&B crowd, 100% +1");
        ((EditText) d.findViewById(R.id.track_comment)).onEditorAction(KeyEvent.KEYCODE_ENTER);
        waitFor("sent with the keyboard", () -> comment(comments, "R&B crowd, 100% +1") >= 0);

        // dj2 gave 4 stars; dj1 gives 3: the server's average (3.5) comes back as 3 on the yellow bar
        rate(d, blue, 3);
        RatingBar yellow = (RatingBar) d.findViewById(R.id.track_rating_yellow);
        // Once the rating is in, the yellow bar replaces the blue one.
        waitFor("rated", () -> yellow.getVisibility() == View.VISIBLE);
        assertEquals(3, yellow.getRating(), 0);
        assertEquals(View.GONE, blue.getVisibility());

        shadowOf(d).clickMenuItem(R.id.menu_add_to_queue);
        waitFor("queued", () -> d.getString(R.string.toast_added).equals(ShadowToast.getTextOfLatestToast()));
        // The queue entry lands in user 1's audio queue as id 1024.
        assertEquals(List.of(1024), server.queue(1, "audio"));

        // the first related track is the other Hip Hop track
        waitFor("related", () -> related.getChildCount() == 5);
        related.getChildAt(0).performClick();
        AudioDetailsActivity other = follow(d, AudioDetailsActivity.class).get();
        // Key 10A distinguishes the related track's details from the first track's 7A.
        assertEquals("Block Party Anthem", text(other.getWindow().getDecorView(), R.id.track_title));
        assertEquals("10A", text(other.getWindow().getDecorView(), R.id.track_key));
    }

    private AudioDetailsActivity details(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_tracks);
        waitFor("rows", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        return follow(main, AudioDetailsActivity.class).get();
    }

    @Test
    public void guestGetsNoCommentsNorQueueAndAnExpiredSessionIsReported() {
        // A guest opens the same first track, and the key 7A shows that its details have loaded.
        AudioDetailsActivity guest = details(enterAsGuest().get());
        waitFor("details", () -> "7A".equals(text(guest.getWindow().getDecorView(), R.id.track_key)));
        assertEquals(View.GONE, guest.findViewById(R.id.track_comment).getVisibility());
        shadowOf(guest).clickMenuItem(R.id.menu_add_to_queue);
        assertEquals(guest.getString(R.string.error_login_for_add_to_queue), ShadowToast.getTextOfLatestToast());
        // Neither loading the details nor the queue attempt may reach the rating or comment
        // endpoints for a guest.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("rating/") || r.contains("comments/")));

        AudioDetailsActivity d = details(signIn().get());
        LinearLayout comments = (LinearLayout) d.findViewById(R.id.comments_layout);
        waitFor("comments", () -> comments.getChildCount() == 2);
        // A blank comment sends nothing, which the count of two server comments at the end
        // confirms.
        send(d, R.id.track_comment, "   ");
        // Replacing the session id makes the next request fail, which the app must report as an
        // expired session while keeping the typed text in the box.
        Prefs.setStringProperty(d, R.string.key_session_id, "expired");
        String expired = d.getString(R.string.error_session_expired);
        send(d, R.id.track_comment, "Lost");
        waitFor("comment refused", () -> expired.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Lost", ((EditText) d.findViewById(R.id.track_comment)).getText().toString());
        ShadowToast.reset();
        // A rating sent with the bad session fails with the generic processing error, and the
        // yellow bar stays hidden.
        rate(d, (RatingBar) d.findViewById(R.id.track_rating_blue), 2);
        String failed = d.getString(R.string.error_data_processing);
        waitFor("rating refused", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, d.findViewById(R.id.track_rating_yellow).getVisibility());
        assertEquals(2, server.commentTexts(1024).size());
    }
}
