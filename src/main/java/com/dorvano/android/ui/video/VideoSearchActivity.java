/*
 * Lets the user fill a search form fragment and shows the matching videos in a VideoListFragment
 * in search mode below it. onSearch reads the form values and clears old search results from the
 * provider. It then replaces the results fragment and hides the form. The search menu item shows
 * the form again, and the home button closes the activity.
 */
package com.dorvano.android.ui.video;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.SearchFragment;
import com.dorvano.android.util.UIUtils;

/**
 * Provides user to search for video content within DorvaNo API.
 */

public class VideoSearchActivity extends ActionBarActivity {

    private SearchFragment mSearchFragement;
    private FragmentManager mFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress window feature is requested before setContentView, since window features
        // must be set before content is added.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_video_search);
        setTitle(R.string.text_search);

        // set back button on navigation bar
        getSupportActionBar().setIcon(R.drawable.ic_drawer);
        // Home-as-up is enabled, and onOptionsItemSelected finishes the activity for it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // hide progress if it's not been hidden
        UIUtils.hideProgress(this);

        // get fragment manager and create search fragment
        mFragmentManager = getSupportFragmentManager();
        mSearchFragement = (SearchFragment) mFragmentManager.findFragmentById(R.id.fragment_video_search);
        // The search type comes from the intent extra, defaulting to 0, and a new form fragment is
        // created on each onCreate.
        mSearchFragement = SearchFragment.newInstance(getIntent().getIntExtra(IntentExtras.EXTRA_SEARCH_TYPE, 0));

        // show form
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_video_search, mSearchFragement);
        transaction.commit();
    }

    /**
     * Handle search button click
     */
    public void onSearch(View view) {

        // extract search values
        String title = mSearchFragement.getTitle();
        String artist = mSearchFragement.getArtist();
        AudioGenre genre = mSearchFragement.getGenre();
        String bpm = mSearchFragement.getBpm();

        // request list results
        mSearchFragement.hideKeyboard();
        // Deletes all previous video search results, so the new list doesn't show rows from an
        // earlier search.
        getContentResolver().delete(DorvaNoContract.VideoSearchResults.CONTENT_URI, null, null);
        VideoListFragment videoFragment = VideoListFragment.newInstance(title, artist, genre, bpm);
        // Each search replaces the results fragment with a fresh one that starts again at page 0.
        mFragmentManager.beginTransaction().replace(R.id.fragment_video_search_results, videoFragment).commit();

        // hide form
        hideSearchParameters();
    }

    /**
     * Hides SearchFragment
     */
    private void hideSearchParameters() {
        // The form is hidden rather than removed, so its entered values stay for
        // showSearchParameters.
        mFragmentManager.beginTransaction().hide(mSearchFragement).commit();
    }

    /**
     * Shows SearchFragment
     */
    private void showSearchParameters() {
        if (mSearchFragement != null)
            mFragmentManager.beginTransaction().show(mSearchFragement).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Home closes the search screen.
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_search:
                showSearchParameters();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
