/*
 * Checks the queue screen against the server's queue. An earlier session queues two tracks and two
 * clips, and a new sign-in must show the badge count and list each queue sorted. Removing single
 * entries and clearing the video queue must keep the local rows and the server in step. Last, a
 * clip is removed and the screen is left straight away, and the removal must still reach both
 * sides; the badge, ids, row, queued and section helpers come from the audio list test.
 */
package com.dorvano.android.ui;

import static com.dorvano.android.standin.StandInServer.UID1;
import static com.dorvano.android.ui.audio.AudioListFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.RadioButton;

import com.dorvano.android.AppTest;
import com.dorvano.android.R;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.VolleyQueue;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class QueuesFragmentTest extends AppTest {

    @Test
    public void theQueuesListRemoveAndClearAtTheServer() {
        // queued in an earlier session
        ActivityController<MainActivity> earlier = signIn();
        // Ids above 2000 are sent as video and the rest as audio, so 1024 and 1019 are audio while
        // 2001 and 2002 are video.
        for (int nid : new int[] {1024, 1019, 2001, 2002}) {
            VolleyQueue.getRequestQueue(app).add(new ApiHelper(app).addTrackToQueue(nid, nid > 2000 ? "video" : "audio", r -> { }, null));
        }
        waitFor("queued", () -> server.queue(UID1, "audio").size() + server.queue(UID1, "video").size() == 4);
        // The first activity is destroyed before the second sign-in, so the new screen loads the
        // queue afresh.
        earlier.pause().stop().destroy();

        MainActivity main = signIn().get();
        waitFor("badge 4", () -> "4".equals(badge(main)));
        main.findViewById(R.id.layout_icon_queue).performClick();
        // The audio list is expected in ascending id order, [1019, 1024], even though 1024 was
        // queued first.
        waitFor("audio queue", () -> "[1019, 1024]".equals(ids(main, true)));
        // The first row is 1019, so its queue button removes it, and the server's remaining list
        // text then becomes the expected list text.
        row(main, R.id.list_tracks, 0).findViewById(R.id.btn_queue).performClick();
        waitFor("one removed", () -> server.queue(UID1, "audio").size() == 1);
        String left = server.queue(UID1, "audio").toString();
        waitFor(left, () -> left.equals(ids(main, true)));
        assertEquals(1, queued(main, "content_type = 'audio'"));

        ((RadioButton) main.findViewById(R.id.btn_video)).performClick();
        waitFor("video queue", () -> "[2001, 2002]".equals(ids(main, R.id.list_clips, 1, true)));
        row(main, R.id.list_clips, 0).findViewById(R.id.clip_btn_queue).performClick();
        waitFor("clip removed", () -> server.queue(UID1, "video").size() == 1
                && server.queue(UID1, "video").toString().equals(ids(main, R.id.list_clips, 1, true)));
        assertEquals(1, queued(main, "content_type = 'video'"));

        // Clear acts on the video queue that is being shown, and the audio queue at the server
        // must stay as it was.
        shadowOf(main).clickMenuItem(R.id.menu_clear);
        waitFor("cleared", () -> server.queue(UID1, "video").isEmpty() && "[]".equals(ids(main, R.id.list_clips, 1, true)));
        assertEquals(0, queued(main, "content_type = 'video'"));
        assertEquals(left, server.queue(UID1, "audio").toString());

        // Returning to section 0 must bring the badge down to the one audio entry that is left.
        section(main, 0);
        waitFor("badge 1", () -> "1".equals(badge(main)));

        // a clip removed just before the user leaves the queues is gone here and at the server
        VolleyQueue.getRequestQueue(app).add(new ApiHelper(app).addTrackToQueue(2001, "video", r -> { }, null));
        waitFor("badge 2", () -> "2".equals(badge(main)));
        main.findViewById(R.id.layout_icon_queue).performClick();
        waitFor("audio queue", () -> left.equals(ids(main, true)));
        ((RadioButton) main.findViewById(R.id.btn_video)).performClick();
        waitFor("clip queued", () -> "[2001]".equals(ids(main, R.id.list_clips, 1, true)));
        // The drawer click comes right after the remove button, and pending transactions run at
        // once, so the queue screen is left while the removal is still in flight; the wait then
        // requires the clip gone at the server and locally.
        row(main, R.id.list_clips, 0).findViewById(R.id.clip_btn_queue).performClick();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor("removed", () -> server.queue(UID1, "video").isEmpty() && queued(main, "content_type = 'video'") == 0);
    }
}
