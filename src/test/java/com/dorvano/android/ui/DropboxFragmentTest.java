/*
 * Drives the Dropbox upload flow of the main screen's track list against the test server. Tapping
 * the Dropbox button starts Dropbox's sign-in activity when no access token is stored. With a
 * token, the same tap enters a selection mode where taps select rows, Upload sends the chosen
 * tracks and Cancel leaves the mode. Uploaded bytes are compared with the bytes the media host
 * serves for the same catalogue file, and the server's request log is used to count the uploads.
 */
package com.dorvano.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvano.android.AppTest;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DropboxFragmentTest extends AppTest {

    /** The bytes the pool serves at a catalogue file path. */
    private static byte[] served(String path) throws Exception {
        // Spaces in the path are encoded as %20 for the URL, and every other character is passed
        // through unchanged.
        try (InputStream in = new URL("https://media.example/legacy/" + path.replace(" ", "%20")).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Resets the toast record first, so that a success toast from an earlier round cannot satisfy
     * the wait; it then clicks Upload and polls for up to 30 seconds for the success message.
     */
    private static void uploaded(MainActivity main) {
        String done = main.getString(R.string.text_successfully_imported);
        ShadowToast.reset();
        main.findViewById(R.id.dropbox_btn_upload).performClick();
        assertEquals(true, idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 30000));
    }

    @Test
    public void selectedTracksAreUploadedToDropbox() throws Exception {
        MainActivity main = signIn().get();
        ListView list = (ListView) main.findViewById(R.id.list_tracks);
        // At least two rows are needed, because two rows are selected below.
        waitFor("rows", () -> list.getChildCount() > 1);
        // no token yet: Dropbox's sign-in
        main.findViewById(R.id.dropbox_btn_dropbox).performClick();
        assertEquals("com.dropbox.core.android.AuthActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With a token stored, the next tap on the Dropbox button enters selection mode instead of
        // sign-in, and Upload with nothing selected only shows a warning.
        Prefs.setStringProperty(main, R.string.key_dropbox_access_token, "standin-token");
        main.findViewById(R.id.dropbox_btn_dropbox).performClick();
        main.findViewById(R.id.dropbox_btn_upload).performClick();
        assertEquals("Please select tracks to upload", ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        int count = list.getAdapter().getCount();
        // The counter text has the form "selected of total", so two taps give "2 of N", where N is
        // the adapter's row count.
        assertEquals("2 of " + count + " selected",
                ((TextView) main.findViewById(R.id.dropbox_tv_selected)).getText().toString());
        uploaded(main);
        // Each upload is stored at the Dropbox root as "Artist - Title.mp3", whatever the served
        // file is called.
        assertArrayEquals(served("sites/default/files/private/mp32/2026-12/kayo_marlow_crown_me.mp3"),
                server.dropboxFile("/Kayo Marlow - Crown Me.mp3"));
        assertArrayEquals(served("sites/default/files/private/mp32/2026-12/Afterglow Festival Mix.mp3"),
                server.dropboxFile("/Nova Drift - Afterglow Festival Mix.mp3"));

        // a new round starts with nothing selected, and Upload then sends nothing
        main.findViewById(R.id.dropbox_btn_dropbox).performClick();
        // Entering selection mode again clears the earlier choice and empties the counter text.
        assertEquals("", ((TextView) main.findViewById(R.id.dropbox_tv_selected)).getText().toString());
        main.findViewById(R.id.dropbox_btn_upload).performClick();
        assertEquals("Please select tracks to upload", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.dropbox_btn_select_all).performClick();
        uploaded(main);
        // Select-all uploads every row, so the upload requests total the first two plus one for
        // each of the count rows.
        assertEquals(2 + count, server.requests().stream().filter(r -> r.contains("files/upload")).count());
        for (int i = 0; i < count; i++) {
            // Cursor columns 3 and 2 give the artist and title for the expected file name, and the
            // title also serves as the assertion message.
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            assertNotNull(row.getString(2), server.dropboxFile("/" + row.getString(3) + " - " + row.getString(2) + ".mp3"));
        }
    }

    @Test
    public void aStoredTokenStartsSelectionAndCancelEndsIt() {
        // The token is stored before the activity is created, so the screen opens straight into
        // selection mode with Upload showing.
        Prefs.setStringProperty(app, R.string.key_dropbox_access_token, "standin-token");
        MainActivity main = signIn().get();
        ListView list = (ListView) main.findViewById(R.id.list_tracks);
        waitFor("rows", () -> list.getChildCount() > 0);
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.dropbox_btn_upload).getVisibility());
        list.getChildAt(0).performClick();
        // In selection mode a tap only selects the row and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.dropbox_btn_select_cancel).performClick();
        assertEquals(android.view.View.GONE, main.findViewById(R.id.dropbox_btn_upload).getVisibility());
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.dropbox_btn_dropbox).getVisibility());
        // out of selection mode a row opens its details again
        list.getChildAt(0).performClick();
        follow(main, com.dorvano.android.ui.audio.AudioDetailsActivity.class);
    }
}
