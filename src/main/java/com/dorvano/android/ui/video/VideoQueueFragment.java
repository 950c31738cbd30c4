/*
 * Shows the user's video queue from the local provider and lets them play a clip, remove one
 * entry, or clear the whole video queue through server requests. A removal or clear is sent first.
 * Only after the server answers is the matching local Queue row deleted and the loader restarted,
 * which redraws the list. Clear-all starts from a VideoQueueClearedEvent on the bus, received only
 * while the fragment is resumed. Server callbacks use the cached mActivity for the content
 * resolver and progress, and touch the LoaderManager only while isAdded().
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvano.android.BusProvider;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.VideoApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.net.request.RemoveFromQueueRequest;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.ContentListFragment;
import com.dorvano.android.ui.QueueListener;
import com.dorvano.android.ui.QueuesFragment;
import com.dorvano.android.ui.audio.AudioPlayerService;
import com.dorvano.android.util.UIUtils;

import java.util.Locale;

/**
 * Provides video queue tracks.
 */

public class VideoQueueFragment extends ContentListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The only loader this fragment uses, served by its own callbacks.
     */
    private static final int VIDEO_LOADER = 1;

    /**
     * Volley wrapper
     */
    private RequestQueue mRequestQueue;
    /**
     * Used only to build the clear-video-queue request in onEvent.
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
     * No arguments are set, since nothing here reads them.
     */
    public static VideoQueueFragment newInstance() {
        return new VideoQueueFragment();
    }

    /**
     * Executed when update is finished
     */
    final Response.Listener<Integer> mClipsListener = new Response.Listener<Integer>() {

        @Override
        public void onResponse(Integer response) {
            if (getActivity() == null) return;
            UIUtils.hideProgress((ActionBarActivity) getActivity());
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
            UIUtils.showToast(getActivity(), R.string.error_data_processing);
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
            intent.putExtra(IntentExtras.EXTRA_VIDEO_URL, videoUrl);
            startActivity(intent);
        }
        };

    /**
     * Holds the id passed to the latest removeFromQueue. removeListener reads it to delete the
     * local row, then resets it to -1.
     */
    private int deletedTrackId;
    // Server answers can come after the user has left this screen, when getActivity() is null.
    private ActionBarActivity mActivity;
    
    private final QueueListener mQueueListener = new QueueListener() {

        @Override
        public void addToQueue(int trackId) {
        }

        // Shows progress, records the id and sends the removal request. The local row is left
        // untouched until removeListener runs.
        @Override
        public void removeFromQueue(int trackId) {
            // show progress
            UIUtils.showProgress((ActionBarActivity) getActivity());

            // remember deleted item id
            deletedTrackId = trackId;

            // create request to get remove track from queue
            RemoveFromQueueRequest request = new ApiHelper(getActivity()).removeTrackFromQueue(trackId, removeListener, removeErrorListener);
            mRequestQueue.add(request);
        }
    };

    private final Response.Listener<Boolean> removeListener = new Response.Listener<Boolean>() {

        // Deletes the local Queue row whose content_id equals deletedTrackId. For example, id 42
        // becomes the selection "content_id = 42", built by string concatenation.
        @Override
        public void onResponse(Boolean response) {
            // reload list
            mActivity.getContentResolver().delete(DorvaNoContract.Queue.CONTENT_URI, "content_id = " + deletedTrackId, null);
            UIUtils.hideProgress(mActivity);
            deletedTrackId = -1;

            // getLoaderManager needs an attached fragment, so the reload is skipped once the
            // fragment has been removed. The local delete above still happens.
            if (isAdded()) getLoaderManager().restartLoader(VIDEO_LOADER, null, VideoQueueFragment.this);
        }

    };

    private final Response.ErrorListener removeErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Hides the progress and shows an error toast. This listener also serves the
            // clear-queue request from onEvent.
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            UIUtils.showToast(getActivity(), R.string.error_data_processing);
        }

    };

    private final Response.Listener<Boolean> clearQueueListener = new Response.Listener<Boolean>() {

        @Override
        public void onResponse(Boolean response) {
            // reload list
            UIUtils.hideProgress(mActivity);
            // Progress is hidden either way. True deletes every local queue row with content_type
            // 'video' and reloads the list. False keeps the rows and shows an error toast.
            if(response) {
                mActivity.getContentResolver().delete(DorvaNoContract.Queue.CONTENT_URI, "content_type = 'video'", null);
                if (isAdded()) getLoaderManager().restartLoader(VIDEO_LOADER, null, VideoQueueFragment.this);
            } else
                UIUtils.showToast(mActivity, R.string.error_data_processing);
        }

    };

    /**
     * Sets the uppercased queue title and keeps the views that later callbacks use. No options
     * menu is shown for this screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String title = getString(R.string.text_video_queue).toUpperCase(Locale.getDefault());

        ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
        actionBarActivity.getSupportActionBar().setTitle(title);

        // Reuses the video list layout, so the same view ids are looked up as in the list screen.
        View v = inflater.inflate(R.layout.fragment_video_list, container, false);

        mList = (ListView) v.findViewById(R.id.list_clips);
        mEmptyText = (TextView) v.findViewById(R.id.text_empty_description);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        
        setHasOptionsMenu(false);

        actionBarActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // create request, adapter, and request page of videos
        mRequestQueue = VolleyQueue.getRequestQueue(getActivity());
        mVideoHelper = new VideoApiHelper(getActivity());
        // Cached here so the Volley callbacks can still reach the activity after getActivity() has
        // turned null.
        mActivity = (ActionBarActivity) getActivity();

        // get page updates and set list click listeners
        UIUtils.showProgress((ActionBarActivity) getActivity());

        // Search mode off. No scroll listener is set, so this list never pages.
        mAdapter = new VideoClipsAdapter(getActivity(), null, false);
        mAdapter.setOnVideoPlayListener(mVideoPlayListener);
        mAdapter.setQueueListener(mQueueListener);
        // The queue button shows a remove icon, and only removeFromQueue acts in mQueueListener.
        mAdapter.setQueueButtonResId(R.drawable.ic_queue_remove);
        mList.setAdapter(mAdapter);

        // Progress shown above stays up until onLoadFinished hides it.
        getLoaderManager().initLoader(VIDEO_LOADER, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    /**
     * Event from queue fragment (clicked clear all button)
     */
    public void onEvent(QueuesFragment.VideoQueueClearedEvent event) {
        // Sends the clear request. Its success goes to clearQueueListener, and failures reuse
        // removeErrorListener.
        mRequestQueue.add(mVideoHelper.clearVideoQueue(clearQueueListener, removeErrorListener));
        UIUtils.showProgress((ActionBarActivity)getActivity());
    }

    /**
     * Show empty list message
     */
    private void showEmptyResult() {
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setText(R.string.error_no_video_found);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri cursorUri = DorvaNoContract.VideoClip.buildVideoWithQueueUri();
        // Only video queue rows, in the order the provider returns them.
        return new CursorLoader(getActivity(), cursorUri, null, "content_type = 'video'", null, null);
    }

    // ****************************************** CURSOR LOADER ****************************************
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Hides progress on every load, including the reloads after a removal or a clear.
        UIUtils.hideProgress((ActionBarActivity) getActivity());

        if (cursor.getCount() > 0) {
            mEmptyText.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
        } else {
            // An empty queue shows the "no video found" message right away, unlike the list
            // screen.
            showEmptyResult();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public Bundle getSavedState() {
        return null;
    }

}
