/*
 * Exercises two parts of the main screen that are reached from its drawer: the information page
 * and log-out. Each link on the information page must start a view intent. The rate link targets
 * the store scheme first, and falls back to the store's web page when only an http browser can
 * handle it. Log-out must call the server, end the local session and return to the sign-in screen,
 * and the menu's info entry must open a dialog.
 */
package com.dorvano.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.dorvano.android.AppTest;
import com.dorvano.android.R;
import com.dorvano.android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    /**
     * A negative row picks the last entry, which is Log out for a signed-in user; the zero-length
     * idle lets the drawer process the click.
     */
    private static void drawerRow(MainActivity main, int row) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, row < 0 ? drawer.getAdapter().getCount() - 1 : row, 0);
        idleUntil(() -> false, 0);
    }

    @Test
    public void informationLinksOpenTheBrowserAndRateFallsBackToTheWebPage() {
        MainActivity main = enterAsGuest().get();
        // Row 10 is expected to be the Information entry.
        drawerRow(main, 10);
        Fragment info = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(info instanceof InformationFragment);
        List<String> opened = new ArrayList<>();
        // Each click must start exactly one ACTION_VIEW intent, and the data strings are compared
        // in click order.
        for (int id : new int[] {R.id.info_tv_blog, R.id.info_tv_podcast, R.id.info_ib_twitter,
                R.id.info_ib_instagram, R.id.info_ib_facebook, R.id.info_tv_rate}) {
            info.getView().findViewById(id).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            opened.add(next.getDataString());
        }
        assertEquals(List.of("http://www.djcrate.example/blog/",
                "https://itunes.apple.com/us/podcast/djcrate-mix-series/id000000000",
                "http://www.twitter.com/djcrate", "http://www.instagram.com/djcrate",
                "http://www.facebook.com/djcrate", "market://details?id=com.dorvano.android"), opened);

        // no store app, only a browser
        shadowOf(app).checkActivities(true);
        // With activity checks on, nothing handles the store scheme; registering a browser for
        // http with the default category means only the web fallback can resolve.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        info.getView().findViewById(R.id.info_tv_rate).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.dorvano.android",
                shadowOf(app).getNextStartedActivity().getDataString());

        // The menu item shows a dialog fragment tagged "info", and its header view must be
        // visible.
        shadowOf(main).clickMenuItem(R.id.menu_info);
        idleUntil(() -> false, 0);
        InfoDialog dialog = (InfoDialog) main.getSupportFragmentManager().findFragmentByTag("info");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.info_tv_header).getVisibility());
    }

    @Test
    public void logOutEndsTheSessionAndReturnsToTheLoginScreen() {
        MainActivity main = signIn().get();
        assertTrue(AppUtils.isUserAuthorized(app));
        drawerRow(main, -1);
        LoginActivity login = follow(main, LoginActivity.class).get();
        // Both the server call and the end of the local session are required; the main screen
        // finishes while the new login screen stays open.
        assertTrue(server.requests().contains("POST media.example/rest/user/logout"));
        assertFalse(AppUtils.isUserAuthorized(app));
        assertTrue(main.isFinishing());
        assertFalse(login.isFinishing());
    }
}
