/*
 * Shows video clips, either the recent list or search results, and lets the user play a clip or
 * add it to their queue. The rows come only from the VIDEO_LOADER cursor over the local provider.
 * The Volley page requests only hide progress or show the empty or error state, and a
 * DataUpdatedEvent from the bus restarts the loader. Scrolling to the bottom asks for the next
 * page. A second loader counts queue rows for the badge on the queue menu item. Search mode comes
 * from the "is_search" argument, which only the search newInstance sets.
 */
package com.dorvano.android.ui.video;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvano.android.BusProvider;
import com.dorvano.android.Constants;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.VideoApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.net.request.VideoRequest;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.ContentListFragment;
import com.dorvano.android.ui.OnPageScrolledListener;
import com.dorvano.android.ui.QueueListener;
import com.dorvano.android.ui.audio.AudioPlayerService;
import com.dorvano.android.ui.audio.event.DataUpdatedEvent;
import com.dorvano.android.ui.event.RedrawBadgesEvent;
import com.dorvano.android.util.AppUtils;
import com.dorvano.android.util.UIUtils;

import java.util.Locale;

/**
 * Provides video recent list or video search results.
 */

public class VideoListFragment extends ContentListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids within this fragment's LoaderManager: VIDEO_LOADER is served by the fragment's
     * own callbacks, QUEUE_LOADER by queueLoader.
     */
    private static final int VIDEO_LOADER = 1;
    private static final int QUEUE_LOADER = 2;

    /**
     * Handling to get current page in case if list is long
     */
    private int mCurrentPage = 0;

    /**
     * Volley wrapper
     */
    private RequestQueue mRequestQueue;
    /**
     * Builds the page and search requests in getVideosRequest, so it must exist before the first
     * request in onActivityCreated.
     */
    private VideoApiHelper mVideoHelper;

    /**
     * Fragment layout views
     */
    private VideoClipsAdapter mAdapter;
    private TextView mEmptyText;
    private ProgressBar mProgress;
    private ListView mList;

    /**
     * Read from the arguments in onActivityCreated before the adapter, the first request and the
     * loaders are created, because each of them depends on it.
     */
    private boolean isSearchMode = false;

    /**
     * Kept so the queue loader and RedrawBadgesEvent can redraw its badge. It stays null until
     * onCreateOptionsMenu runs.
     */
    private MenuItem menuQueues;

    /**
     * Sets an empty arguments bundle so getArguments() in onActivityCreated is non-null and
     * "is_search" falls back to false.
     */
    public static VideoListFragment newInstance() {

        VideoListFragment videoListFragment = new VideoListFragment();
        Bundle args = new Bundle();
        videoListFragment.setArguments(args);

        return videoListFragment;
    }

    /**
     * Stores the search fields under the keys that getVideosRequest reads back on every page, so
     * later pages repeat the same search.
     */
    public static VideoListFragment newInstance(String title, String artist, AudioGenre genre, String bpm) {

        VideoListFragment videoListFragment = new VideoListFragment();
        Bundle args = new Bundle();

        args.putInt("title", R.string.text_search);
        args.putString("track_artist", artist);
        args.putString("track_title", title);
        args.putParcelable("track_genre", genre);
        args.putString("field_bpm_value", bpm);
        // Switches getVideosRequest to searchVideos and onCreateLoader to the search results URI.
        args.putBoolean("is_search", true);

        videoListFragment.setArguments(args);

        return videoListFragment;
    }

    // ********************************* VOLLEY CALLBACKS ****************************************
    /**
     * Executed when update is finished
     */
    final Response.Listener<Integer> mClipsListener = new Response.Listener<Integer>() {

        @Override
        public void onResponse(Integer response) {
            // Returns early when the fragment is no longer attached, since getActivity() is then
            // null.
            if (getActivity() == null) return;
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            // A response of 0 shows the empty message only while the list has no child views. An
            // empty later page (for example page 3 after two full pages) leaves the earlier rows
            // on screen.
            if (response == 0 && mList.getChildCount() == 0)
                showEmptyResult();
        }

    };

    /**
     * Executed when error occurred
     */
    final Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // display error
            showEmptyResult();
            // The empty text and a toast are shown together, so a failed next page also shows the
            // empty message over the list.
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            UIUtils.showToast(getActivity(), R.string.error_data_processing);
        }
    };

    // ************************************** LISTENERS ****************************************
    /**
     * Executed when list is scrolled to the bottom
     */
    final OnPageScrolledListener mNextPageListener = new OnPageScrolledListener() {

        @Override
        public void onPageScrolled() {
            // get next page
            UIUtils.showProgress((ActionBarActivity) getActivity());
            // Pre-increment: the first page is 0 from onActivityCreated, so the first scroll to
            // the bottom asks for page 1 and the next for page 2. The counter advances whether or
            // not the request succeeds.
            mRequestQueue.add(getVideosRequest(++mCurrentPage));
        }

    };

    /**
     * Executed when user plays a video; pauses audio playback and opens the video player
     */
    final VideoClipsAdapter.OnVideoPlayListener mVideoPlayListener = new VideoClipsAdapter.OnVideoPlayListener() {

        @Override
        public void onVideoPlay(String videoUrl) {
            // Audio is paused only when the player service is ready and playing, so the audio and
            // the video don't play at once.
            if (AudioPlayerService.isReady() && AudioPlayerService.isPlaying())
                AudioPlayerService.pause();

            Intent intent = new Intent(getActivity(), VideoViewActivity.class);
            // VideoViewActivity reads this extra as the path it plays.
            intent.putExtra(IntentExtras.EXTRA_VIDEO_URL, videoUrl);
            startActivity(intent);
        }

    };

    private final QueueListener mQueueListener = new QueueListener() {

        @Override
        public void addToQueue(int trackId) {
            // Only authorized users send the request, which is tagged with content type "video".
            // Others get a login toast and no request.
            if (AppUtils.isUserAuthorized(getActivity())) {
                UIUtils.showProgress((ActionBarActivity) getActivity());
                // The server's answer is routed to mAddQueueListener, and failures to mQueueError.
                // Both hide the progress shown just above.
                mRequestQueue.add(new ApiHelper(getActivity()).addTrackToQueue(trackId, "video", mAddQueueListener, mQueueError));
            } else
                Toast.makeText(getActivity(), R.string.error_login_for_add_to_queue, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void removeFromQueue(int trackId) {

        }
    };

    final Response.Listener<Integer> mAddQueueListener = new Response.Listener<Integer>() {

        // Result codes compared with the response. Any other value only hides progress, with no
        // toast.
        private static final int ALREADY_ADDED = -1;
        private static final int ADDED = 1;


        @Override
        public void onResponse(Integer response) {
            UIUtils.hideProgress((ActionBarActivity) getActivity());

            if (response == ADDED) {
                UIUtils.showToast(getActivity(), R.string.toast_added);
            } else if (response == ALREADY_ADDED) {
                UIUtils.showToast(getActivity(), R.string.toast_already_added);
            }
        }

    };

    final Response.ErrorListener mQueueError = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            UIUtils.showToast(getActivity(), R.string.error_data_processing);
        }

    };

    final Response.Listener<Integer> queueListener = new Response.Listener<Integer>() {

        @Override
        public void onResponse(Integer response) {
        }

    };

    /**
     * Sets the uppercased title for the default locale, keeps the list, empty text and progress
     * views for later callbacks, and enables this fragment's options menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String title = getString(R.string.text_videos).toUpperCase(Locale.getDefault());

        ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
        actionBarActivity.getSupportActionBar().setTitle(title);

        View v = inflater.inflate(R.layout.fragment_video_list, container, false);

        mList = (ListView) v.findViewById(R.id.list_clips);
        mEmptyText = (TextView) v.findViewById(R.id.text_empty_description);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);

        // Standard navigation mode, so no list or tab navigation stays in the action bar.
        actionBarActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // create request, adapter, and request page of videos
        mRequestQueue = VolleyQueue.getRequestQueue(getActivity());
        mVideoHelper = new VideoApiHelper(getActivity());

        // get page updates and set list click listeners
        isSearchMode = getArguments().getBoolean("is_search", false);

        UIUtils.showProgress((ActionBarActivity) getActivity());
        // The adapter starts with no cursor. onLoadFinished swaps one in, and onLoaderReset swaps
        // it back to null.
        mAdapter = new VideoClipsAdapter(getActivity(), null, isSearchMode);
        // The scroll listener drives paging through mNextPageListener.
        mAdapter.setScrollListener(mNextPageListener);
        mAdapter.setOnVideoPlayListener(mVideoPlayListener);
        mAdapter.setQueueListener(mQueueListener);
        mList.setAdapter(mAdapter);

        // Requests page 0. Later pages come only from mNextPageListener.
        mRequestQueue.add(getVideosRequest(mCurrentPage));

        AppUtils.isUserAuthorized(getActivity());
        getLoaderManager().initLoader(VIDEO_LOADER, null, this);
        // Counts queue rows for the badge through the separate queueLoader callbacks.
        getLoaderManager().initLoader(QUEUE_LOADER, null, queueLoader);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus events are received only between onResume and onPause, so data updates posted while
        // paused don't restart the loader.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    /**
     * @return new VideosRequest and turn off options menu if in search mode
     */
    private VideoRequest getVideosRequest(int page) {

        if (isSearchMode) {
            // Search results hide the options menu. This runs on every search request, not just
            // the first.
            setHasOptionsMenu(false);

            String artist = getArguments().getString("track_artist");
            String title = getArguments().getString("track_title");
            AudioGenre genre = getArguments().getParcelable("track_genre");
            String bpm = getArguments().getString("field_bpm_value");

            // Every search page uses the same artist, title, genre and bpm values from the
            // arguments, with only the page number changing.
            return mVideoHelper.searchVideos(page, artist, title, genre, bpm, mClipsListener, mErrorListener);

        } else {
            return mVideoHelper.getVideos(page, mClipsListener, mErrorListener);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Opens VideoSearchActivity with the video search type. The call to super still runs
            // afterwards.
            case R.id.menu_search:
                Intent searchIntent = new Intent(getActivity(), VideoSearchActivity.class);
                searchIntent.putExtra(IntentExtras.EXTRA_SEARCH_TYPE, Constants.VIDEOS_SEARCH);
                startActivity(searchIntent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.list_menu, menu);
        // The item is stored before the queue count reloads, so that the count has a menu item to
        // draw its badge on.
        menuQueues = menu.findItem(R.id.menu_queues);
        // The queue count may have arrived before the menu; count again for the new badge.
        getLoaderManager().restartLoader(QUEUE_LOADER, null, queueLoader);
        // super at the end
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Show empty list message
     */
    private void showEmptyResult() {
        mEmptyText.setVisibility(View.VISIBLE);
        // Shows the "no audio tracks" text resource, even in this video list.
        mEmptyText.setText(R.string.error_no_audio_tracks);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri cursorUri;
        // The URI is chosen from isSearchMode, so search results and recent clips read different
        // tables through one callback.
        if (isSearchMode)
            cursorUri = DorvaNoContract.VideoSearchResults.buildVideoSearchWithQueueUri();
        else
            cursorUri = DorvaNoContract.VideoClip.buildVideoWithQueueUri();
        // Keeps rows whose content_type is 'video' or null, newest clipId first.
        return new CursorLoader(getActivity(), cursorUri, null, "content_type= 'video'  or content_type is null", null, "clipId DESC");
    }

    // ****************************************** CURSOR LOADER ****************************************
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.swapCursor(cursor);

        // Only a non-empty cursor hides the empty text and progress. On an empty cursor the Volley
        // listeners decide whether the empty message appears.
        if (cursor.getCount() > 0) {
            mEmptyText.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Re-queries the provider after a data update. If the loader was never created it is
     * initialized, otherwise restarted to drop the old cursor.
     */
    public void onEventMainThread(DataUpdatedEvent event) {
        Loader<Cursor> videoLoader = getLoaderManager().getLoader(VIDEO_LOADER);
        if (videoLoader == null) {
            getLoaderManager().initLoader(VIDEO_LOADER, null, this);
        } else
            getLoaderManager().restartLoader(VIDEO_LOADER, null, this);
    }

    public void onEventMainThread(RedrawBadgesEvent event) {
        // Resets the queue badge count to 0.
        UIUtils.setQueueIcon(getActivity(), menuQueues, 0);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> queueLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Counts every queue row with a non-null content_type, of any content type, for the
            // badge.
            return new CursorLoader(getActivity(), DorvaNoContract.Queue.CONTENT_URI, null, "content_type not null", null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The row count becomes the badge number on menuQueues.
            UIUtils.setQueueIcon(getActivity(), menuQueues, data.getCount());
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * No state is kept, so returning null saves nothing.
     */
    @Override
    public Bundle getSavedState() {
        return null;
    }
}
