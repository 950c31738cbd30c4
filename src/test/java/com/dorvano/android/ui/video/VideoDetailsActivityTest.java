/*
 * Robolectric test of the video details screen opened from the first clip in the Videos list. It
 * reuses helpers from AudioDetailsActivityTest to read text, find a comment's row index, send a
 * comment and rate, then checks the fields shown, a new comment, a reply, a comment sent with the
 * keyboard, the average rating and adding the clip to the queue.
 */
package com.dorvano.android.ui.video;

import static com.dorvano.android.ui.audio.AudioDetailsActivityTest.comment;
import static com.dorvano.android.ui.audio.AudioDetailsActivityTest.rate;
import static com.dorvano.android.ui.audio.AudioDetailsActivityTest.send;
import static com.dorvano.android.ui.audio.AudioDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.dorvano.android.AppTest;
import com.dorvano.android.R;
import com.dorvano.android.ui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VideoDetailsActivityTest extends AppTest {

    @Test
    public void clipRowOpensDetailsWithRatingCommentsAndQueue() {
        MainActivity main = signIn().get();
        VideoListFragmentTest.videos(main).getChildAt(0).performClick();
        VideoDetailsActivity d = follow(main, VideoDetailsActivity.class).get();
        // Text is read from the decor view so any view in the window can be found by id.
        View screen = d.getWindow().getDecorView();
        LinearLayout comments = (LinearLayout) d.findViewById(R.id.comments_layout);
        RatingBar blue = (RatingBar) d.findViewById(R.id.clip_rating_blue);
        // Waits for all three: the one existing comment, the blue bar's rating of 3, and a
        // filled-in title.
        waitFor("details", () -> comments.getChildCount() == 1 && blue.getRating() == 3
                && text(screen, R.id.clip_title).length() > 0);
        // The empty last field shows that this clip has no key.
        assertEquals("Baila Conmigo|Los Caminos|Latin|Ritmo Latino|140|", String.join("|",
                text(screen, R.id.clip_title), text(screen, R.id.clip_artist), text(screen, R.id.clip_genre),
                text(screen, R.id.clip_label), text(screen, R.id.clip_bpm), text(screen, R.id.clip_key)));
        assertEquals("Great clip for the Latin night", text(comments.getChildAt(0), R.id.comment_text));

        send(d, R.id.clip_comment, "Packed the floor");
        // comment returns the row index of a text, or a negative value while it is absent.
        waitFor("comment", () -> comment(comments, "Packed the floor") >= 0);
        // Tapping an existing comment makes the next send a reply to it.
        comments.getChildAt(comment(comments, "Great clip for the Latin night")).performClick();
        send(d, R.id.clip_comment, "Agreed");
        waitFor("reply", () -> comment(comments, "Agreed") >= 0);
        // The reply sits right after its parent and is indented by 15 pixels of left padding.
        assertEquals(comment(comments, "Great clip for the Latin night") + 1, comment(comments, "Agreed"));
        assertEquals(15, comments.getChildAt(comment(comments, "Agreed")).getPaddingLeft());
        // The server stores clip 2008's comments in the order they were sent, the reply included.
        assertEquals(List.of("Great clip for the Latin night", "Packed the floor", "Agreed"), server.commentTexts(2008));
        // the keyboard's Send action
        ((EditText) d.findViewById(R.id.clip_comment)).setText("Booked them for Friday");
        ((EditText) d.findViewById(R.id.clip_comment)).onEditorAction(KeyEvent.KEYCODE_ENTER);
        waitFor("sent with the keyboard", () -> comment(comments, "Booked them for Friday") >= 0);

        // dj2 gave 3 stars, dj1 gives 5: the average of 4 comes back on the yellow bar
        rate(d, blue, 5);
        RatingBar yellow = (RatingBar) d.findViewById(R.id.clip_rating_yellow);
        waitFor("rated", () -> yellow.getVisibility() == View.VISIBLE);
        // (3 + 5) / 2 = 4, and the yellow bar shows it only after the rating is sent.
        assertEquals(4, yellow.getRating(), 0);

        shadowOf(d).clickMenuItem(R.id.menu_add_to_queue);
        waitFor("queued", () -> d.getString(R.string.toast_added).equals(ShadowToast.getTextOfLatestToast()));
        // User 1's video queue on the server holds only clip 2008.
        assertEquals(List.of(2008), server.queue(1, "video"));
    }
}
