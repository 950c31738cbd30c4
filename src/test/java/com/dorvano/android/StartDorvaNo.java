package com.dorvano.android;

import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: Robolectric, the app's host here, launches LoginActivity as the launcher does, signs
 * in with a stand-in account and prints what the main screen then shows. Run it with the README's
 * start command.
 */
public class StartDorvaNo extends AppTest {

    @Test
    public void start() {
        ActionBarActivity main = signIn().get();
        ListView list = (ListView) main.findViewById(R.id.list_tracks);
        waitFor("the first section's tracks", () -> list.getChildCount() > 0);
        System.out.println("== " + main.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.tv_added_on) + " | " + text(row, R.id.tv_title) + " - "
                    + text(row, R.id.tv_artist) + " (" + text(row, R.id.tv_track_bpm) + " BPM)");
        }
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE && view.isShown() ? view.getText().toString() : "";
    }
}
