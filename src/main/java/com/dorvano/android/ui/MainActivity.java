/*
 * Fills the drawer from a fixed title table and puts the chosen section's fragment in the content
 * frame. On recreation it rebuilds that section and hands it the Bundle it saved. While resumed,
 * it takes bus events: PlayerStartEvent restarts AudioPlayerService with a new list,
 * PlayerStopEvent stops the service and removes the mini player, ShowPlayerEvent adds the mini
 * player once, and QueuesIconClickedEvent opens the queues section. The logout row sends a logout
 * request, and either answer clears the stored session and opens LoginActivity.
 */
package com.dorvano.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvano.android.BusProvider;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.model.Track;
import com.dorvano.android.net.AuthApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.ui.audio.AudioListFragment;
import com.dorvano.android.ui.audio.AudioPlayerFragment_v2;
import com.dorvano.android.ui.audio.AudioPlayerService;
import com.dorvano.android.ui.audio.AudioSection;
import com.dorvano.android.ui.audio.Top50AudioListFragment;
import com.dorvano.android.ui.audio.event.NextTrackPlayEvent;
import com.dorvano.android.ui.audio.event.PlayerStartEvent;
import com.dorvano.android.ui.audio.event.PlayerStopEvent;
import com.dorvano.android.ui.audio.event.QueuesIconClickedEvent;
import com.dorvano.android.ui.audio.event.ShowPlayerEvent;
import com.dorvano.android.ui.event.RedrawBadgesEvent;
import com.dorvano.android.ui.video.VideoListFragment;
import com.dorvano.android.util.AppUtils;
import com.dorvano.android.util.UIUtils;

import java.util.ArrayList;

/**
 * Main screen: a navigation drawer of sections, the shown section, the Dropbox bar below it and
 * the mini player at the bottom.
 */
public class MainActivity extends ActionBarActivity {

    private static final String TAG = "DorvaNo main";
    /**
     * Keys in the saved instance state for the section index and the Bundle its fragment saved.
     */
    private static final String EXTRA_SECTION = "section";
    private static final String EXTRA_SECTION_STATE = "section state";

    /**
     * Drawer rows in order; the first six are the AudioSection constants of the same ordinal.
     */
    private static final int[] SECTION_TITLES = {
            R.string.text_all, R.string.text_mainstream, R.string.text_dance, R.string.text_dj_tools,
            R.string.text_intros, R.string.text_throwbacks, R.string.text_top50_mainstream,
            R.string.text_top50_dance, R.string.text_videos, R.string.text_queues,
            R.string.text_information, R.string.text_logout
    };
    /**
     * Drawer positions that createSection and selectSection handle by name; each equals the index
     * of its title in SECTION_TITLES. Positions 0 to 5 go to createSection's default case.
     */
    private static final int TOP_50_MAINSTREAM = 6;
    private static final int TOP_50_DANCE = 7;
    private static final int VIDEOS = 8;
    private static final int QUEUES = 9;
    private static final int INFORMATION = 10;
    /**
     * The last index of SECTION_TITLES, so the row exists only when onCreate shows the full table.
     */
    private static final int LOGOUT = 11;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private int mCurrentSection;

    private final Response.Listener<Boolean> mLogoutListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            // The Boolean is ignored, so true and false both end the session locally.
            finishLogout();
        }
    };

    private final Response.ErrorListener mLogoutErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Unable to log out at the server", error);
            // A failed request also ends the session locally, so the user is never left signed in
            // on this device.
            finishLogout();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds the content.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UIUtils.hideProgress(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Log out is offered to a signed-in user only, as the last row.
        int rows = AppUtils.isUserAuthorized(this) ? SECTION_TITLES.length : SECTION_TITLES.length - 1;
        ArrayList<String> titles = new ArrayList<>();
        // Drawer row i shows SECTION_TITLES[i], so a clicked position indexes the same table.
        // Signed out, rows is 11 and the rows stop at Information.
        for (int i = 0; i < rows; i++) {
            titles.add(getString(SECTION_TITLES[i]));
        }
        mDrawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the section is swapped.
                mDrawerLayout.closeDrawer(mDrawerList);
                selectSection(position);
            }
        });

        if (savedInstanceState == null) {
            // First creation only: the "All" section is shown and the Dropbox fragment is added
            // once. On recreation the fragment manager restores that fragment itself.
            selectSection(0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.dropbox_frame, new DropboxFragment(), "dropbox")
                    .commit();
        } else {
            // The section comes back with the state its fragment saved for this host.
            mCurrentSection = savedInstanceState.getInt(EXTRA_SECTION);
            // A new fragment is built, and showSection's replace removes the one the fragment
            // manager restored into the content frame.
            Fragment fragment = createSection(mCurrentSection);
            Bundle state = savedInstanceState.getBundle(EXTRA_SECTION_STATE);
            if (state != null) {
                // setArguments replaces whatever arguments the factory method set with the saved
                // Bundle. The Bundle is null when the section was not a ContentListFragment or
                // returned no state.
                fragment.setArguments(state);
            }
            showSection(fragment);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SECTION, mCurrentSection);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only ContentListFragment sections save state. Any other section is rebuilt from its
        // factory alone.
        if (fragment instanceof ContentListFragment) {
            outState.putBundle(EXTRA_SECTION_STATE, ((ContentListFragment) fragment).getSavedState());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so bus events posted while this activity
        // is paused are not delivered to it.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    private void selectSection(int position) {
        // Logout does not change mCurrentSection or the checked row. The request's listeners then
        // leave this screen.
        if (position == LOGOUT) {
            VolleyQueue.getRequestQueue(this).add(
                    new AuthApiHelper().logout(getBaseContext(), mLogoutListener, mLogoutErrorListener));
            return;
        }
        // Kept for onSaveInstanceState, which stores it so the same section can be rebuilt.
        mCurrentSection = position;
        mDrawerList.setItemChecked(position, true);
        showSection(createSection(position));
    }

    /**
     * For example, position 2 reaches the default case and builds AudioListFragment with
     * AudioSection.values()[2] and the title text_dance. Position 6 builds a
     * Top50AudioListFragment for TOP_50_MAINSTREAM.
     */
    private Fragment createSection(int position) {
        switch (position) {
            case TOP_50_MAINSTREAM:
                return Top50AudioListFragment.newInstance(AudioSection.TOP_50_MAINSTREAM, SECTION_TITLES[position]);
            case TOP_50_DANCE:
                return Top50AudioListFragment.newInstance(AudioSection.TOP_50_DANCE, SECTION_TITLES[position]);
            case VIDEOS:
                return VideoListFragment.newInstance();
            case QUEUES:
                return QueuesFragment.newInstance();
            case INFORMATION:
                return new InformationFragment();
            default:
                return AudioListFragment.newInstance(AudioSection.values()[position], SECTION_TITLES[position]);
        }
    }

    private void showSection(Fragment fragment) {
        // Replace clears whatever is in the content frame. No back stack entry is added, so Back
        // does not return to the previous section.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    /**
     * The session ends here whatever the server answered, so the cookies were still sent.
     */
    private void finishLogout() {
        // The user id, session, user name and stored password are all removed, so LoginActivity
        // starts with no saved credentials.
        Prefs.clearPreferences(this, R.string.key_uid);
        Prefs.clearPreferences(this, R.string.key_session_id);
        Prefs.clearPreferences(this, R.string.key_session_name);
        Prefs.clearPreferences(this, R.string.key_username);
        Prefs.clearPreferences(this, R.string.key_password);
        // Tells bus subscribers to redraw their badges for the signed-out state.
        BusProvider.getBus().post(new RedrawBadgesEvent());
        startActivity(new Intent(getBaseContext(), LoginActivity.class));
        // Finishing means Back from the login screen does not return to this signed-in screen.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button toggles the drawer open or closed.
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            case R.id.menu_info:
                new InfoDialog().show(getSupportFragmentManager(), "info");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onEventMainThread(PlayerStartEvent event) {
        ArrayList<Track> tracks = (ArrayList<Track>) event.tracks;
        // An empty list is ignored, so a player that is already running keeps playing.
        if (tracks.size() == 0) return;

        Intent intent = new Intent(getBaseContext(), AudioPlayerService.class);
        // A running player is stopped first, so the service starts over with this list.
        if (AudioPlayerService.canBeStopped()) {
            stopService(intent);
        }
        // These extra names are the ones AudioPlayerService reads in onStartCommand. A position
        // outside the list makes the service log the problem and play nothing new.
        intent.putParcelableArrayListExtra("tracks", tracks);
        intent.putExtra("trackPosition", event.trackPosition);
        startService(intent);
    }

    public void onEventMainThread(PlayerStopEvent event) {
        // When no service runs, nothing happens and the mini player stays.
        if (AudioPlayerService.canBeStopped()) {
            stopService(new Intent(getBaseContext(), AudioPlayerService.class));
            // The -1 id reaches subscribers such as AudioQueueFragment, which passes it to its
            // adapter as the current track id.
            BusProvider.getBus().post(new NextTrackPlayEvent(-1));
            // The mini player is found by the "AudioFragment" tag it was added under in the
            // ShowPlayerEvent handler.
            Fragment player = getSupportFragmentManager().findFragmentByTag("AudioFragment");
            if (player != null) {
                getSupportFragmentManager().beginTransaction().remove(player).commit();
            }
        }
    }

    public void onEventMainThread(ShowPlayerEvent event) {
        // AudioPlayerService posts ShowPlayerEvent each time a track is prepared, so the tag check
        // keeps a second mini player from being added.
        if (getSupportFragmentManager().findFragmentByTag("AudioFragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_audio_player, new AudioPlayerFragment_v2(), "AudioFragment")
                    .commit();
        }
    }

    public void onEventMainThread(QueuesIconClickedEvent event) {
        // Goes through selectSection, so the Queues row is also checked and saved as the current
        // section.
        selectSection(QUEUES);
    }
}
