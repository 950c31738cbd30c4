/*
 * Tests push registration and delivery against the test server started by AppTest. One test checks
 * that a token is registered once and kept in Prefs; the other sends a push broadcast and plays
 * the system's part by hand, through the service it starts, the wake lock it releases and the
 * notification it posts.
 */
package com.dorvano.android.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorvano.android.AppTest;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.ui.MainActivity;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class GcmTest extends AppTest {

    private long registrations() {
        // Counts the requests the test server logged whose path ends in /register_device.
        return server.requests().stream().filter(r -> r.endsWith("/register_device")).count();
    }

    @Test
    public void registrationIsSentOnceAndKept() {
        GCMRegistrationUtils.registerGCM(app);
        // Registration runs off the main thread, so the test idles until the token shows up in
        // Prefs.
        waitFor("the kept token", () -> !Prefs.getStringProperty(app, R.string.key_gcm_registration_id).isEmpty());
        assertEquals(Set.of(Prefs.getStringProperty(app, R.string.key_gcm_registration_id)), server.devices());

        GCMRegistrationUtils.registerGCM(app);
        // A second call must find the kept token and send nothing; no second request may arrive
        // within 500 ms.
        assertFalse(idleUntil(() -> registrations() > 1, 500));
    }

    @Test
    public void pushMessageBecomesANotificationOpeningTheMainScreen() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New tracks");
        app.sendOrderedBroadcast(push, null);
        // A never-true condition with a zero timeout just idles the main looper once, which
        // delivers the broadcast.
        idleUntil(() -> false, 0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmService.class.getName(), started.getComponent().getClassName());
        // The receiver hands the service a wake-lock id, which handleIntent must release, as
        // checked below.
        assertTrue(started.hasExtra("android.support.content.wakelockid"));

        // Builds the IntentService from the started intent and runs its handler on this thread.
        Robolectric.buildIntentService(GcmService.class, started).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New tracks", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
