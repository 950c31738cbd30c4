/*
 * Shows the audio queue from the local provider. When the fragment starts, it requests the
 * server's audio queue and starts a CursorLoader over the provider's audio-with-queue view,
 * limited to audio rows; the fetch reply restarts that loader. A row's remove button sends a
 * removal request, and the answer deletes the local queue row and reloads the list. A
 * MusicQueueClearedEvent from QueuesFragment clears the server's audio queue and, if the server
 * confirms, the local audio rows. While resumed, NextTrackPlayEvent moves the adapter's
 * current-track marker.
 */
package com.dorvano.android.ui.audio;

import android.database.Cursor;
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
import com.dorvano.android.R;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.AudioApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.net.request.RemoveFromQueueRequest;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.ContentListFragment;
import com.dorvano.android.ui.QueueListener;
import com.dorvano.android.ui.QueuesFragment;
import com.dorvano.android.ui.audio.event.NextTrackPlayEvent;
import com.dorvano.android.util.UIUtils;

import java.util.Locale;

/**
 * Provides the audio queue tracks; the audio twin of VideoQueueFragment.
 */
public class AudioQueueFragment extends ContentListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id shared by initLoader and every restartLoader call below.
     */
    private static final int AUDIO_LOADER = 1;

    /**
     * Volley wrapper
     */
    private RequestQueue mRequestQueue;
    /**
     * Built in onActivityCreated with the fetch and error listeners. The clear request takes its
     * own listener.
     */
    private AudioApiHelper mAudioHelper;

    /**
     * Fragment layout views
     */
    private AudioTracksAdapter mAdapter;
    /**
     * The empty-state text and spinner are switched by onLoadFinished and showEmptyResult.
     */
    private TextView mEmptyText;
    private ProgressBar mProgress;
    private ListView mList;

    /**
     * Takes no arguments. This fragment always shows the audio queue.
     */
    public static AudioQueueFragment newInstance() {
        return new AudioQueueFragment();
    }

    /**
     * Executed when the queue has been fetched from the server. The audio lists clear the tracks
     * table when they open, so the queued tracks are fetched again here.
     */
    final Response.Listener<Integer> mQueueFetchListener = new Response.Listener<Integer>() {

        @Override
        public void onResponse(Integer response) {
            // A reply that arrives after the fragment has detached is dropped.
            if (getActivity() == null) return;
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            // restartLoader runs a fresh query, so the list is read again after the fetch.
            getLoaderManager().restartLoader(AUDIO_LOADER, null, AudioQueueFragment.this);
        }
    };

    /**
     * Executed when error occurred
     */
    final Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Shared by the queue fetch and the removal request, so it ends the spinner either one
            // started.
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            UIUtils.showToast(getActivity(), R.string.error_data_processing);
        }
    };

    /**
     * Id of the track whose removal is in flight.
     */
    private int deletedTrackId;
    // Server answers can come after the user has left this screen, when getActivity() is null.
    private ActionBarActivity mActivity;

    /**
     * Every row here is already queued, and the adapter shows the remove icon, so adding is a
     * no-op.
     */
    private final QueueListener mQueueListener = new QueueListener() {

        @Override
        public void addToQueue(int trackId) {
        }

        @Override
        public void removeFromQueue(int trackId) {
            UIUtils.showProgress((ActionBarActivity) getActivity());
            // Stored for removeListener, which deletes the local row for this id when the server
            // answers.
            deletedTrackId = trackId;
            RemoveFromQueueRequest request = new ApiHelper(getActivity()).removeTrackFromQueue(trackId, removeListener, mErrorListener);
            mRequestQueue.add(request);
        }
    };

    private final Response.Listener<Boolean> removeListener = new Response.Listener<Boolean>() {

        @Override
        public void onResponse(Boolean response) {
            // The response value is not checked, so any answer deletes the local row. mActivity is
            // used because the fragment may be detached by then.
            mActivity.getContentResolver().delete(DorvaNoContract.Queue.CONTENT_URI,
                    "content_id = ? AND content_type = 'audio'", new String[]{String.valueOf(deletedTrackId)});
            UIUtils.hideProgress(mActivity);
            deletedTrackId = -1;

            // getLoaderManager needs the fragment to be added, so the reload is skipped once the
            // user has left.
            if (isAdded()) getLoaderManager().restartLoader(AUDIO_LOADER, null, AudioQueueFragment.this);
        }
    };

    private final Response.Listener<Boolean> clearQueueListener = new Response.Listener<Boolean>() {

        @Override
        public void onResponse(Boolean response) {
            UIUtils.hideProgress(mActivity);
            // Only audio rows are cleared, and only when the server confirms.
            if (response) {
                // Only audio rows go, so video rows in the same queue table stay.
                mActivity.getContentResolver().delete(DorvaNoContract.Queue.CONTENT_URI, "content_type = 'audio'", null);
                if (isAdded()) getLoaderManager().restartLoader(AUDIO_LOADER, null, AudioQueueFragment.this);
            } else
                UIUtils.showToast(mActivity, R.string.error_data_processing);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is upper-cased with the device's default locale.
        final String title = getString(R.string.text_audio_queue).toUpperCase(Locale.getDefault());

        ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
        actionBarActivity.getSupportActionBar().setTitle(title);

        View v = inflater.inflate(R.layout.fragment_audio_list, container, false);

        mList = (ListView) v.findViewById(R.id.list_tracks);
        mEmptyText = (TextView) v.findViewById(R.id.text_empty_description);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);

        setHasOptionsMenu(false);
        // Standard mode drops any list or tab navigation another section left on the action bar.
        actionBarActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRequestQueue = VolleyQueue.getRequestQueue(getActivity());
        mAudioHelper = new AudioApiHelper(getActivity(), mQueueFetchListener, mErrorListener);
        // Kept here for the removal and clear listeners, which run later and must not depend on
        // getActivity().
        mActivity = (ActionBarActivity) getActivity();

        // The spinner stays until the fetch reply or the error listener hides it.
        UIUtils.showProgress((ActionBarActivity) getActivity());

        // No date headers and no paging: the whole queue comes from the provider.
        mAdapter = new AudioTracksAdapter(getActivity(), null, AudioPlayerService.getCurrentTrackId(), true);
        // Row buttons call mQueueListener, which here always removes from the queue.
        mAdapter.setQueueListener(mQueueListener);
        mAdapter.setQueueButtonResId(R.drawable.ic_queue_remove);
        mList.setAdapter(mAdapter);

        // The fetch is queued before the loader starts, so rows already stored show first and are
        // reloaded when the fetch answers.
        mRequestQueue.add(mAudioHelper.getAudioQueue());
        getLoaderManager().initLoader(AUDIO_LOADER, null, this);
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
    public void onEvent(QueuesFragment.MusicQueueClearedEvent event) {
        // onEvent runs on the posting thread. Only this request is queued here, and its listener
        // updates the local table.
        mRequestQueue.add(mAudioHelper.clearAudioQueue(clearQueueListener));
        UIUtils.showProgress((ActionBarActivity) getActivity());
    }

    public void onEventMainThread(NextTrackPlayEvent event) {
        // Gets -1 from MainActivity when the player is stopped.
        mAdapter.setCurrentTrackId(event.trackId);
    }

    /**
     * Shows the empty-state text and hides the spinner.
     */
    private void showEmptyResult() {
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setText(R.string.error_no_audio_tracks);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows in the audio queue.
        return new CursorLoader(getActivity(), DorvaNoContract.AudioTrack.buildAudioWithQueueUri(), null,
                "content_type = 'audio'", null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Zero rows shows the empty-state text; either way the spinner is hidden.
        if (cursor.getCount() > 0) {
            mEmptyText.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
        } else {
            showEmptyResult();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Detaches the loader's cursor from the adapter when the loader is reset.
        mAdapter.swapCursor(null);
    }

    @Override
    public Bundle getSavedState() {
        // Null means MainActivity stores no state for this fragment, so a recreated queue starts
        // from a new fetch.
        return null;
    }
}
