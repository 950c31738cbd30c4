/*
 * Shows a paged list of audio tracks for one section, or for a search, and lets the user queue
 * tracks. Pages are requested over Volley, but the rows themselves are read back from the content
 * provider by the audio loader, which is re-queried on every DataUpdatedEvent from the event bus.
 * onCreateView wipes stored tracks and resets to page 0, then onActivityCreated requests page 0
 * and wires the adapter, whose scroll callback asks for each further page. A second loader counts
 * queued items to badge the queue menu icon. Other bus events from the player and the Dropbox
 * screen move the playing-row highlight and toggle selection mode.
 */
package com.dorvano.android.ui.audio;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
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

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvano.android.BusProvider;
import com.dorvano.android.Constants;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.model.Track;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.AudioApiHelper;
import com.dorvano.android.net.AuthApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.net.request.AudioRequest;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.ContentListFragment;
import com.dorvano.android.ui.DropboxFragment;
import com.dorvano.android.ui.OnPageScrolledListener;
import com.dorvano.android.ui.QueueListener;
import com.dorvano.android.ui.audio.event.DataUpdatedEvent;
import com.dorvano.android.ui.audio.event.NextTrackPlayEvent;
import com.dorvano.android.ui.event.RedrawBadgesEvent;
import com.dorvano.android.util.AppUtils;
import com.dorvano.android.util.UIUtils;

import java.util.Locale;

public class AudioListFragment extends ContentListFragment {

    /**
     * Also the tag passed to cancelAll in onDestroy; Volley cancels only requests carrying this
     * same tag.
     */
    private static final String TAG = "DorvaNo audio list";
    /**
     * Loader ids must differ within this fragment's LoaderManager, because initLoader and
     * restartLoader find loaders by id.
     */
    private static final int AUDIO_LOADER = 1;
    /**
     * Argument key written by getSavedState and read in onActivityCreated; it holds the playing
     * section's ordinal, with -1 meaning none.
     */
    private static final String PLAYING_SECTION = "playing section";
    private static final int QUEUE_LOADER = 2;
    /**
     * Static, so the value is shared by every instance of this fragment and outlives any single
     * one; -1 means no track has been announced yet by a NextTrackPlayEvent.
     */
    private static int mCurrentTrackId = -1;

    /**
     * Index of the last requested page: 0 after onCreateView, then pre-incremented before each
     * next-page request.
     */
    protected int mCurrentPage = 0;
    protected RequestQueue mRequestQueue;
    protected AudioSection mSection;
    protected AudioSection mPlayingSection;
    protected AudioApiHelper mApiHelper;
    /**
     * Receives the number of tracks the server returned for one page, not the rows themselves.
     */
    final Response.Listener<Integer> mTracksListener = new Response.Listener<Integer>() {
        @Override
        public void onResponse(Integer tracksCount) {
            // A response can arrive after the fragment has been detached, when getActivity returns
            // null and the cast and progress call below would fail.
            if (getActivity() == null) {
                return;
            }
            // hide progress after loading data from internet and
            // tracksCount contains amount of tracks received from server
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            // The empty message is shown only when this page brought nothing and the list shows no
            // rows; for example, an empty page 3 under a filled list only hides the progress.
            if (tracksCount == 0 && mList.getChildCount() == 0) {
                showEmptyResult();
            }
        }
    };

    /**
     * Shared by page requests and add-to-queue requests; every error sets the empty-list message,
     * whatever the list already shows.
     */
    final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            showEmptyResult();
            UIUtils
                    .hideProgress((ActionBarActivity) getActivity());
            // Volley reports authentication failures as AuthFailureError; all other failures get
            // the generic processing message.
            if (error instanceof AuthFailureError) {
                UIUtils.showToast(getActivity(), R.string.error_session_expired);
            } else {
                UIUtils.showToast(getActivity(),
                        R.string.error_data_processing);
            }
        }
    };
    /**
     * Handler which will listen pager scroll to bottom of the page and call
     * for more tracks starting from next page
     */
    final OnPageScrolledListener mNextPageListener = new OnPageScrolledListener() {

        @Override
        public void onPageScrolled() {
            UIUtils.showProgress((ActionBarActivity) getActivity());
            // Pre-increment: starting from page 0, the first scroll to the bottom requests page 1
            // and the second requests page 2.
            mRequestQueue.add(buildAudioRequest(++mCurrentPage));
        }
    };

    /**
     * Handler that will listen for tracks added and removed to queues
     */
    final QueueListener mQueueListener = new QueueListener() {

        @Override
        public void addToQueue(int id) {
            // Users who are not logged in get a toast and no request is sent.
            if (!AppUtils.isUserAuthorized(getActivity())) {
                Toast.makeText(getActivity(),
                        R.string.error_login_for_add_to_queue,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            UIUtils.showProgress((ActionBarActivity) getActivity());
            // The track id is sent with the content type "audio"; the result goes to
            // mAddToQueueListener.
            mRequestQueue.add(new ApiHelper(getActivity()).addTrackToQueue(id,
                    "audio", mAddToQueueListener, mErrorListener));
        }

        @Override
        public void removeFromQueue(int id) {
        }
    };
    protected AudioTracksAdapter mAdapter;
    private ListView mList;
    private TextView mEmptyText;
    private ProgressBar mProgress;
    /**
     * Interprets the server's result code: 1 means newly added, -1 means already queued; any other
     * value only hides the progress.
     */
    final Response.Listener<Integer> mAddToQueueListener = new Response.Listener<Integer>() {

        private static final int ADDED = 1;
        private static final int ALREADY_ADDED = -1;

        @Override
        public void onResponse(Integer result) {
            UIUtils
                    .hideProgress((ActionBarActivity) getActivity());
            if (result == ADDED) {
                UIUtils.showToast(getActivity(), R.string.toast_added);
            } else if (result == ALREADY_ADDED) {
                UIUtils.showToast(getActivity(), R.string.toast_already_added);
            }
        }
    };
    /**
     * Null until onCreateOptionsMenu runs; the queue loader passes it to setQueueIcon as it is.
     */
    private MenuItem menuQueues;
    /**
     * This whole gym just for one reason, because there is no way to get
     * search criteria from search results table, and we should save it
     */
    private String searchedArtist;
    /**
     * Together with searchedArtist, these hold the criteria of the last search sent, which
     * buildAudioRequest compares against to decide whether stored results must be cleared.
     */
    private String searchedTitle;
    private AudioGenre searchedGenre;
    private String searchedBpm;
    private final LoaderManager.LoaderCallbacks<Cursor> audioLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Keeps rows of the current section, matched by the enum name, whose content type is
            // audio or missing.
            String filter = "section='" + mSection.name()
                    + "' AND (content_type= 'audio' "
                    + " or content_type is null)";
            Uri uri;
            // Search results live in their own table; every other section reads the shared track
            // table. Both URIs include queue information.
            if (mSection == AudioSection.SEARCH) {
                uri = DorvaNoContract.AudioSearchResults.buildAudioSearchWithQueueUri();
            } else {
                uri = DorvaNoContract.AudioTrack.buildAudioWithQueueUri();
            }
            return new CursorLoader(getActivity(), uri, null, filter, null,
                    getSortOrder());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The cursor is always swapped in, but the empty text and spinner are hidden only when
            // it has rows, so an empty result leaves them as they were.
            mAdapter.swapCursor(data);
            if (data.getCount() > 0) {
                mEmptyText.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                // Restores the highlight of the playing track from the static id, since this
                // adapter may be newer than the last NextTrackPlayEvent.
                if (mCurrentTrackId > -1) {
                    mAdapter.setCurrentTrackId(mCurrentTrackId);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader releases the cursor.
            mAdapter.swapCursor(null);
        }
    };
    private final LoaderManager.LoaderCallbacks<Cursor> queueLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Counts every queue row that has a content type, of any type; the count drives the
            // badge on the queue icon.
            return new CursorLoader(getActivity(), DorvaNoContract.Queue.CONTENT_URI, null,
                    "content_type not null", null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // menuQueues may still be null here; onCreateOptionsMenu restarts this loader so the
            // count is applied again once the item exists.
            UIUtils.setQueueIcon(getActivity(), menuQueues, data.getCount());
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };
    final Response.Listener<Integer> audioQueueListener = new Response.Listener<Integer>() {

        @Override
        public void onResponse(Integer response) {
        }
    };

    /**
     * The section is stored as its ordinal, so reading it back in onCreateView relies on the
     * AudioSection order staying the same. "title" is a string resource id.
     */
    public static AudioListFragment newInstance(AudioSection section,
                                                int titleRes) {
        AudioListFragment fragment = new AudioListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(IntentExtras.EXTRA_CURRENT_SECTION, section.ordinal());
        bundle.putInt("title", titleRes);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * buildAudioRequest reads these keys back and calls equals on artist, title and bpm, so those
     * three must not be null.
     */
    public static AudioListFragment newInstance(String searchedTitle,
                                                String searchedArtist, AudioGenre genre, String bpm, int searchType) {
        AudioListFragment fragment = new AudioListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(IntentExtras.EXTRA_CURRENT_SECTION, AudioSection.SEARCH.ordinal());
        bundle.putInt("title", R.string.text_search);
        bundle.putString("track_artist", searchedArtist);
        bundle.putString("track_title", searchedTitle);
        bundle.putParcelable("track_genre", genre);
        bundle.putString("field_bpm_value", bpm);
        bundle.putInt("search_type", searchType);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title argument is a string resource id, shown in upper case in the action bar.
        int title = getArguments().getInt("title");
        String actionbarTitle = getString(title).toUpperCase(Locale.getDefault());
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        activity.getSupportActionBar().setTitle(actionbarTitle);
        View v = inflater.inflate(R.layout.fragment_audio_list, container,
                false);

        mList = (ListView) v.findViewById(R.id.list_tracks);
        mEmptyText = (TextView) v.findViewById(R.id.text_empty_description);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);

        mSection = AudioSection.values()[getArguments().getInt(
                IntentExtras.EXTRA_CURRENT_SECTION)];

        // The search list gets no options menu, so it has neither the search item nor the queue
        // badge.
        setHasOptionsMenu(mSection != AudioSection.SEARCH);
        activity.getSupportActionBar().setNavigationMode(
                ActionBar.NAVIGATION_MODE_STANDARD);
        // Hides any progress indicator left over from the previous screen.
        UIUtils.hideProgress((ActionBarActivity) getActivity());

        // clearing if previous tracks were in this list; a new view starts again from page 0
        getActivity().getContentResolver().delete(DorvaNoContract.AudioTrack.CONTENT_URI, null, null);
        mCurrentPage = 0;

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRequestQueue = VolleyQueue.getRequestQueue(getActivity());

        // The listeners are bound here, so every request later built by buildAudioRequest reports
        // to mTracksListener and mErrorListener.
        mApiHelper = new AudioApiHelper(getActivity().getApplicationContext(),
                mTracksListener, mErrorListener);

        // Page 0 is requested for each new view, whose rows onCreateView cleared.
        if (mCurrentPage == 0) {
            mRequestQueue.add(buildAudioRequest(mCurrentPage));
        }
        // Present only when the arguments came from getSavedState; fresh instances fall back to
        // -1.
        int playingSection = getArguments().getInt(PLAYING_SECTION, -1);
        if (playingSection > -1) {
            mPlayingSection = AudioSection.values()[playingSection];
        }
        // The adapter starts without a cursor; the audio loader supplies one when its query
        // finishes.
        mAdapter = new AudioTracksAdapter(getActivity(), null, mCurrentTrackId,
                false);
        mAdapter.setQueueListener(mQueueListener);
        mAdapter.setPageListener(mNextPageListener);
        mList.setAdapter(mAdapter);

        // initLoader reuses an existing loader with the same id instead of creating a new one.
        getLoaderManager().initLoader(AUDIO_LOADER, null, audioLoader);
        getLoaderManager().initLoader(QUEUE_LOADER, null, queueLoader);
    }

    /**
     * Logs in again with the stored credentials and, on success, requests the audio queue; login
     * errors are only logged.
     */
    private void refreshSession() {
        String username = Prefs.getStringProperty(getActivity(),
                R.string.key_username);
        String password = Prefs.getStringProperty(getActivity(),
                R.string.key_password);

        mRequestQueue.add(new AuthApiHelper().login(getActivity(), username,
                password, new Response.Listener<Boolean>() {

                    @Override
                    public void onResponse(Boolean response) {
                        mRequestQueue.add(new AudioApiHelper(getActivity(),
                                audioQueueListener, mErrorListener)
                                .getAudioQueue());
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("MyDorvaNo", error.getMessage(), error);
                    }
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so the onEventMainThread handlers run only
        // while the fragment is in the foreground.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public Bundle getSavedState() {
        // Works on a clone so the added key does not change this fragment's own arguments; clone
        // returns Object, hence the cast.
        Bundle bundle = (Bundle) getArguments().clone();
        bundle.putInt(PLAYING_SECTION,
                mPlayingSection == null ? -1 : mPlayingSection.ordinal());
        return bundle;
    }

    private void showEmptyResult() {
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setText(R.string.error_no_audio_tracks);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens search with the current section's search type; the call always falls through to
        // super, whose result is returned.
        if (item.getItemId() == R.id.menu_search) {
            Intent intentSearch = new Intent(getActivity(),
                    AudioSearchActivity.class);
            intentSearch.putExtra(IntentExtras.EXTRA_SEARCH_TYPE, getSearchCode());
            startActivity(intentSearch);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Searching mainstream, dance, dj tools, intros or throwback
     *
     * @return search type code for the current section, 0 for the others
     */
    private int getSearchCode() {
        // ALL and SEARCH break out to the final return; for example, DANCE yields
        // DANCE_AUDIO_SEARCH and SEARCH yields ALL_AUDIO_SEARCH.
        switch (mSection) {
            case ALL:
                break;
            case MAINSTREAM:
                return Constants.MAINSTREAM_AUDIO_SEARCH;
            case DANCE:
                return Constants.DANCE_AUDIO_SEARCH;
            case DJ_TOOLS:
                return Constants.DJ_TOOLS_SEARCH;
            case INTROS:
                return Constants.INTROS_SEARCH;
            case THROWBACKS:
                return Constants.THROWBACKS_SEARCH;
            case SEARCH:
                break;
            default:
                return Constants.ALL_AUDIO_SEARCH;
        }
        return Constants.ALL_AUDIO_SEARCH;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_menu, menu);
        menuQueues = menu.findItem(R.id.menu_queues);
        // The queue count may have arrived before the menu; count again for the new badge.
        getLoaderManager().restartLoader(QUEUE_LOADER, null, queueLoader);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending Volley requests tagged with TAG when the fragment is destroyed.
        mRequestQueue.cancelAll(TAG);
    }

    /**
     * Maps the section to the matching API call for the given page; a section with no case returns
     * null.
     */
    protected AudioRequest buildAudioRequest(int page) {
        Bundle args;
        switch (mSection) {
            case ALL:
                return mApiHelper.getAllTracks(page);
            case MAINSTREAM:
                return mApiHelper.getMainstreamTracks(page);
            case DANCE:
                return mApiHelper.getDanceTracks(page);
            case DJ_TOOLS:
                return mApiHelper.getDJToolsTracks(page);
            case INTROS:
                return mApiHelper.getIntrosTracks(page);
            case THROWBACKS:
                return mApiHelper.getTrowbacksTracks(page);
            case SEARCH:
                args = getArguments();
                String artist = args.getString("track_artist");
                String title = args.getString("track_title");
                AudioGenre genre = args.getParcelable("track_genre");
                String bpm = args.getString("field_bpm_value");
                // Any changed criterion means a new search: old results are deleted and the
                // criteria remembered. Further pages of the same search keep adding to the rows
                // already stored. On the first call the fields are null, so "abc".equals(null) is
                // false and the table is cleared. Genre is compared by reference.
                if (!artist.equals(searchedArtist)
                        || !title.equals(searchedTitle)
                        || genre != searchedGenre
                        || !bpm.equals(searchedBpm)) {
                    getActivity().getContentResolver().delete(
                            DorvaNoContract.AudioSearchResults.CONTENT_URI, null, null);
                    searchedArtist = artist;
                    searchedTitle = title;
                    searchedGenre = genre;
                    searchedBpm = bpm;
                }
                int searchType = getArguments().getInt("search_type");
                return mApiHelper.searchTracks(page, artist, title, genre, bpm,
                        searchType);
        }
        return null;
    }

    /**
     * Needs mAdapter, so it must not be called before onActivityCreated; unlike
     * NextTrackPlayEvent, it leaves the static id unchanged.
     */
    public void setCurrentTrack(Track currentTrack) {
        /*
         * We must initialize this state that is something like that is current
         * playing item
         */
        mAdapter.setCurrentTrackId(currentTrack.getId());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(DataUpdatedEvent event) {
        // getLoader returns null when no loader with this id exists yet; otherwise restarting
        // forces a fresh query of the changed rows.
        if (getLoaderManager().getLoader(AUDIO_LOADER) == null) {
            getLoaderManager().initLoader(AUDIO_LOADER, null, audioLoader);
        } else {
            getLoaderManager().restartLoader(AUDIO_LOADER, null, audioLoader);
        }
    }

    public void onEventMainThread(NextTrackPlayEvent event) {
        // Also stored in the static field so that adapters created later highlight the same track.
        mCurrentTrackId = event.trackId;
        mAdapter.setCurrentTrackId(event.trackId);
    }

    public void onEventMainThread(RedrawBadgesEvent event) {
        // Redraws the queue badge with a count of 0.
        UIUtils.setQueueIcon(getActivity(), menuQueues, 0);
    }

    /**
     * Selection events from the Dropbox screen switch the adapter between selection mode and
     * normal mode.
     */
    public void onEventMainThread(DropboxFragment.SelectionStartedEvent event) {
        mAdapter.setMode(true);
    }

    public void onEventMainThread(DropboxFragment.ClearSelectionEvent event) {
        mAdapter.setMode(false);
    }

    public void onEventMainThread(DropboxFragment.SelectAllTracksEvent event) {
        mAdapter.selectAllTracks();
    }

    /**
     * Overridable sort order; by default the highest trackId is listed first.
     */
    protected String getSortOrder() {
        return "trackId DESC";
    }
}
