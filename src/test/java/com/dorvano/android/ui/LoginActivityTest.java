/*
 * Tests the sign-in screen against the test server. A successful sign-in stores the uid, session
 * and credentials, fills the queue table from the server and registers the push token, while an
 * empty field or a wrong password stores nothing. The other tests cover the remember-me shortcut,
 * the reset-password link with and without a browser, and guest entry. The helpers read a string
 * preference and collect the distinct values of one column.
 */
package com.dorvano.android.ui;

import static com.dorvano.android.standin.StandInServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.dorvano.android.AppTest;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.AuthApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.provider.DorvaNoContract.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /**
     * Reads a stored string; the failed sign-in test expects the empty string for a key that was
     * never set.
     */
    private String pref(int key) {
        return Prefs.getStringProperty(app, key);
    }

    /**
     * Values are gathered into a set, so duplicates and order are lost; the column may also be an
     * SQL expression, as in the queue check below.
     */
    private Set<String> rows(android.net.Uri uri, String column) {
        Set<String> values = new HashSet<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void signInStoresTheSessionLoadsTheQueuesAndRegistersForPush() {
        // dj1 queued a track and a clip in an earlier session, through the app's own requests
        RequestQueue volley = VolleyQueue.getRequestQueue(app);
        int[] added = {0};
        // Signs in and then queues track 1001 as audio and clip 2001 as video through the app's
        // own request builders; the counter reaches 2 only after both queue calls succeed.
        volley.add(new AuthApiHelper().login(app, USER, PASSWORD, ok -> {
            ApiHelper api = new ApiHelper(app);
            volley.add(api.addTrackToQueue(1001, "audio", r -> added[0]++, null));
            volley.add(api.addTrackToQueue(2001, "video", r -> added[0]++, null));
        }, null));
        waitFor("the earlier session's queue", () -> added[0] == 2);
        // Clearing the preference file and the local queue table drops the earlier session, so any
        // queue rows found after the next sign-in can only have come from the server.
        app.getSharedPreferences(app.getString(R.string.preference_file), 0).edit().clear().commit();
        app.getContentResolver().delete(Queue.CONTENT_URI, null, null);

        MainActivity main = signIn().get();
        assertEquals(UID1, Prefs.getIntProperty(app, R.string.key_uid));
        assertTrue(pref(R.string.key_session_name).startsWith("SESS"));
        assertFalse(pref(R.string.key_session_id).isEmpty());
        assertEquals(USER, pref(R.string.key_username));
        assertEquals(PASSWORD, pref(R.string.key_password));
        // SQLite's || operator joins the two columns, so each row reads like "audio1001".
        String queued = "content_type || content_id";
        waitFor("the queues", () -> rows(Queue.CONTENT_URI, queued).size() == 2);
        assertEquals(Set.of("audio1001", "video2001"), rows(Queue.CONTENT_URI, queued));
        assertTrue(rows(VideoClip.CONTENT_URI, VideoClip.TITLE).contains("Crown Me (Video)"));
        waitFor("the kept push token", () -> !pref(R.string.key_gcm_registration_id).isEmpty());
        // The server must hold exactly one registered device, and it must be the token the app
        // kept.
        assertEquals(Set.of(pref(R.string.key_gcm_registration_id)), server.devices());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPasswordOrEmptyFieldSignsNobodyIn() {
        LoginActivity login = launch();
        type(login, R.id.edt_user, USER);
        // With the password empty, the click must mark that field with the required-field error
        // and send no request.
        login.onLoginClick(null);
        assertEquals(app.getString(R.string.error_required_field),
                ((EditText) login.findViewById(R.id.edt_password)).getError().toString());
        // The condition never holds, so this waits the whole 300 ms before checking that no login
        // request was sent.
        idleUntil(() -> false, 300);
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("login")));

        type(login, R.id.edt_password, "not-" + PASSWORD);
        login.onLoginClick(null);
        waitFor("the toast", () -> app.getString(R.string.error_wrong_username_password)
                .equals(ShadowToast.getTextOfLatestToast()));
        // After the wrong-password toast, no session id or username is stored and no screen is
        // opened.
        assertEquals("", pref(R.string.key_session_id));
        assertEquals("", pref(R.string.key_username));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedUserSkipsTheLoginForm() {
        LoginActivity login = launch();
        // Checking the box stores the flag at once, yet the next launch still shows the form,
        // because no session exists yet.
        login.findViewById(R.id.chb_remember_me).performClick();
        assertTrue(Prefs.getBooleanProperty(app, R.string.key_remember_me));
        assertFalse(launch().isFinishing()); // remembered, but not signed in yet
        type(login, R.id.edt_user, USER);
        type(login, R.id.edt_password, PASSWORD);
        login.onLoginClick(null);
        follow(login, MainActivity.class);

        // Once the user has signed in with the flag set, a new launch finishes itself and forwards
        // to MainActivity.
        LoginActivity next = launch();
        assertTrue(next.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetPasswordOpensTheBrowserOrSaysThereIsNone() {
        LoginActivity login = launch();
        login.findViewById(R.id.tv_reset_password).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://djcrate.example/legacy/user/password", browser.getDataString());

        // checkActivities(true) makes starting an intent with no matching handler fail, so the
        // same click now falls back to the no-browser toast.
        shadowOf(app).checkActivities(true);
        login.findViewById(R.id.tv_reset_password).performClick();
        assertEquals(app.getString(R.string.error_no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestReachesTheMainScreenAndRegistersForPush() {
        MainActivity main = enterAsGuest().get();
        waitFor("the kept push token", () -> !pref(R.string.key_gcm_registration_id).isEmpty());
        assertEquals(Set.of(pref(R.string.key_gcm_registration_id)), server.devices());
        assertEquals("", pref(R.string.key_session_id));
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The last drawer entry is Information, so a guest's drawer has no Log out row after it.
        assertEquals(app.getString(R.string.text_information),
                drawer.getAdapter().getItem(drawer.getAdapter().getCount() - 1)); // no Log out
    }
}
