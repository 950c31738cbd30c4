/*
 * Shows the details of one audio track passed in the launching intent, shows them at once, then
 * refreshes them from the server through a shared Volley queue. For authorized users it also
 * fetches the rating, comments and related tracks. After the comments request returns, a loader
 * re-reads the comments from the content provider and draws them as an indented thread. Playback
 * goes through AudioPlayerService's static state, and event-bus handlers, registered only between
 * onResume and onPause, keep the play button and the embedded player fragment in step. A selected
 * comment becomes the parent of the next comment sent.
 */
package com.dorvano.android.ui.audio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dorvano.android.BusProvider;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.model.Track;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.RatingDialogFragment;
import com.dorvano.android.ui.audio.event.NextTrackPlayEvent;
import com.dorvano.android.ui.audio.event.PlayerStateChangedEvent;
import com.dorvano.android.ui.audio.event.PlayerStopEvent;
import com.dorvano.android.ui.audio.event.ShowPlayerEvent;
import com.dorvano.android.util.AppUtils;
import com.dorvano.android.util.BitmapLruCache;
import com.dorvano.android.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioDetailsActivity extends ActionBarActivity implements RatingDialogFragment.OnRatingListener {

    /**
     * Id of the only loader here; initLoader, restartLoader and getLoader must all use it to reach
     * the same loader.
     */
    private static final int COMMENTS_LOADER = 1;
    /**
     * Formats comment dates with English month abbreviations. showComment multiplies the stored
     * value by 1000, so the column holds seconds.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    /**
     * Built in onCreate with its own BitmapLruCache and used by showComment for commenter avatars.
     */
    ImageLoader imageLoader;
    LayoutInflater inflater;
    private RequestQueue mRequestQueue;
    private ApiHelper mApiHelper;
    private Track mAudioTrack;
    private ImageButton btnPlay;
    private RatingBar mRatingBlue;
    private RatingBar mRatingYellow;
    private EditText mComment;
    private LinearLayout llComments;
    private LinearLayout llRelevant;
    private TextView mTitle;
    private TextView mArtist;
    private TextView mGenre;
    private TextView mLabel;
    private TextView mBPM;
    private TextView mKey;
    private TextView mRelated;
    /**
     * Whether the user has already rated this track. It picks the visible bar (yellow when rated,
     * blue otherwise) and is passed to the rating dialog.
     */
    private boolean isRated;
    /**
     * The highlighted comment row and its id. An id of 0 means no selection, and the id is sent as
     * the parent of a new comment, so 0 posts a top-level comment.
     */
    private View selectedComment;
    private int selectedCommentId;
    /**
     * Listeners
     */
    private final Response.Listener<Bundle> ratingListener = new Response.Listener<Bundle>() {
        @Override
        public void onResponse(Bundle response) {
            UIUtils.hideProgress(AudioDetailsActivity.this);
            int rating = response.getInt("result");
            isRated = response.getBoolean("is_rated");
            mRatingBlue.setVisibility(isRated ? View.GONE : View.VISIBLE);
            mRatingYellow.setVisibility(isRated ? View.VISIBLE : View.GONE);
            if (isRated) mRatingYellow.setRating(rating);
            else mRatingBlue.setRating(rating);
        }
    };
    /**
     * Runs when the comments request finishes, whatever the Boolean says. The selection is cleared
     * because the rows are about to be rebuilt.
     */
    private final Response.Listener<Boolean> commentsListListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            selectedComment = null;
            selectedCommentId = 0;
            Loader<Cursor> loader = getSupportLoaderManager().getLoader(COMMENTS_LOADER);
            // getLoader is null before the first initLoader. Otherwise restartLoader forces a new
            // query, so freshly stored comments show.
            if (loader == null) getSupportLoaderManager().initLoader(COMMENTS_LOADER, null, commentsLoader);
            else getSupportLoaderManager().restartLoader(COMMENTS_LOADER, null, commentsLoader);
        }
    };
    /**
     * Shared by every request here. An expired session gets its own message and returns early, so
     * only one toast appears.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            UIUtils.hideProgress(AudioDetailsActivity.this);
            if (error instanceof AuthFailureError) {
                UIUtils.showToast(getBaseContext(), R.string.error_session_expired);
                return;
            }
            UIUtils.showToast(getBaseContext(), R.string.error_data_processing);
        }
    };
    /**
     * Opens the rating dialog when the finger lifts. Returning true for every event consumes the
     * touch, so the RatingBar never changes its own value.
     */
    private final View.OnTouchListener mRatingListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                RatingDialogFragment rf = RatingDialogFragment.newInstance(mAudioTrack.getId(), isRated);
                rf.setOnRatingListener(AudioDetailsActivity.this);
                rf.show(getSupportFragmentManager(), "rating");
            }

            return true;
        }
    };
    /**
     * After a successful post it clears the box and fetches the comments again. That reply reaches
     * commentsListListener, which reloads the list and clears the reply selection. A false
     * response only hides the progress.
     */
    private final Response.Listener<Boolean> commentListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            UIUtils.hideProgress(AudioDetailsActivity.this);
            if (response) {
                UIUtils.showToast(getBaseContext(), "Comment added");
                mComment.setText("");
                mRequestQueue.add(mApiHelper.getComments(mAudioTrack.getId(),
                        commentsListListener, errorListener));
            }
        }
    };
    /**
     * Queries top-level comments (pid 0) of the current track, oldest first by date; replies are
     * pulled later by getChildComments.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> commentsLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String where = "nid = " + mAudioTrack.getId() + " AND pid = 0";
            return new CursorLoader(getBaseContext(), DorvaNoContract.Comments.CONTENT_URI, null, where, null, "date");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A null or empty result returns before removeAllViews, so comments already on screen
            // stay.
            if (cursor == null || cursor.getCount() == 0) return;
            llComments.removeAllViews();
            cursor.moveToFirst();
            // The do-while is safe because the count was checked above. Each top-level row is
            // drawn with no indent, followed by its reply tree starting at 15 px.
            do {
                int cid = cursor.getInt(cursor.getColumnIndex("cid"));
                showComment(cursor, 0);
                getChildComments(cid, 15);
            } while (cursor.moveToNext());
        }

        // No cursor is kept by the activity, so nothing needs releasing.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

    };
    /**
     * Toggles the reply target. The old highlight is reset first; clicking the same row again
     * clears the selection, and clicking another row moves it.
     */
    final View.OnClickListener onCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectedComment != null) {
                selectedComment.setBackgroundResource(R.drawable.bg_comment);
            }
            View comment = view.findViewById(R.id.comment_layout);
            // Compared by identity with the inner comment_layout view of the clicked row; the id
            // comes from the tag that showComment set.
            if (selectedComment == comment) {
                selectedComment = null;
                selectedCommentId = 0;
            } else {
                comment.setBackgroundResource(R.drawable.bg_comment_pressed);
                selectedComment = comment;
                selectedCommentId = (int) view.getTag(R.id.comment_id);
            }
        }
    };
    /**
     * Parses the related tracks as a JSON array. An empty array or malformed JSON hides both the
     * heading and the container. Otherwise the heading is shown and one row is added per element.
     */
    final Response.Listener<String> relatedListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                final JSONArray array = new JSONArray(response);
                if (array.length() == 0) {
                    mRelated.setVisibility(View.GONE);
                    llRelevant.setVisibility(View.GONE);
                    return;
                }

                mRelated.setVisibility(View.VISIBLE);
                for (int i = 0; i < array.length(); i++) {
                    addRelevantTrackView(array.getJSONObject(i));
                }
            } catch (JSONException ex) {
                // If an element fails part-way, the rows already added remain but are hidden with
                // the container.
                mRelated.setVisibility(View.GONE);
                llRelevant.setVisibility(View.GONE);
            }
        }
    };
    /**
     * The view's tag is the related track's nid, set in addRelevantTrackView. Full details are
     * fetched first, then a new instance of this activity opens with them; a null reply does
     * nothing.
     */
    private final View.OnClickListener relatedTrackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int sid = (int) view.getTag();
            mRequestQueue.add(mApiHelper.getTrackDetails(sid, new Response.Listener<Track>() {
                @Override
                public void onResponse(Track response) {
                    if (response != null) {
                        Intent intent = new Intent(getBaseContext(), AudioDetailsActivity.class);
                        intent.putExtra(IntentExtras.EXTRA_AUDIO_TRACK, response);
                        startActivity(intent);
                    }
                }
            }, errorListener));
        }
    };
    /**
     * The server answers 1 for newly queued and -1 for already queued. Any other value only hides
     * the progress.
     */
    final Response.Listener<Integer> mAddToQueueListener = new Response.Listener<Integer>() {

        private static final int ADDED = 1;
        private static final int ALREADY_ADDED = -1;

        @Override
        public void onResponse(Integer response) {
            UIUtils.hideProgress(AudioDetailsActivity.this);
            if (response == ADDED) {
                UIUtils.showToast(getBaseContext(), R.string.toast_added);
            } else if (response == ALREADY_ADDED) {
                UIUtils.showToast(getBaseContext(), R.string.toast_already_added);
            }

        }
    };
    /**
     * Compares the service's current track with the intent's track. If the service is ready and
     * playing this track, the click toggles pause and play; otherwise playTrack starts a fresh
     * playback.
     */
    private View.OnClickListener onPlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int currentTrackId = AudioPlayerService.getCurrentTrackId();
            final int trackId = ((Track) getIntent().getParcelableExtra(IntentExtras.EXTRA_AUDIO_TRACK)).getId();
            if (AudioPlayerService.isReady() && currentTrackId == trackId) {
                if (AudioPlayerService.isPaused()) {
                    AudioPlayerService.play();
                } else {
                    AudioPlayerService.pause();
                }
            } else {
                playTrack();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_audio_details);
        mRequestQueue = VolleyQueue.getRequestQueue(this);
        imageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
        inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        setTitle(R.string.text_details);
        getSupportActionBar().setIcon(R.drawable.ic_drawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UIUtils.hideProgress(this);
        mTitle = (TextView) findViewById(R.id.track_title);
        mArtist = (TextView) findViewById(R.id.track_artist);
        mGenre = (TextView) findViewById(R.id.track_genre);
        mLabel = (TextView) findViewById(R.id.track_label);
        mBPM = (TextView) findViewById(R.id.track_bpm);
        mKey = (TextView) findViewById(R.id.track_key);
        mRatingBlue = (RatingBar) findViewById(R.id.track_rating_blue);
        mRatingYellow = (RatingBar) findViewById(R.id.track_rating_yellow);
        mComment = (EditText) findViewById(R.id.track_comment);
        llComments = (LinearLayout) findViewById(R.id.comments_layout);
        llRelevant = (LinearLayout) findViewById(R.id.related_layout);
        mRelated = (TextView) findViewById(R.id.related_tv);
        btnPlay = (ImageButton) findViewById(R.id.details_btn_play);
        btnPlay.setOnClickListener(onPlayClickListener);
        // Set before initViews and before the first request, which both read it.
        mAudioTrack = getIntent().getParcelableExtra(IntentExtras.EXTRA_AUDIO_TRACK);
        initViews();
        mApiHelper = new ApiHelper(getBaseContext());
        // A non-null reply replaces the intent's Track and redraws the fields; on null the intent
        // data stays.
        mRequestQueue.add(mApiHelper.getTrackDetails(mAudioTrack.getId(), new Response.Listener<Track>() {
            @Override
            public void onResponse(Track response) {
                if(response != null) {
                    mAudioTrack = response;
                    initViews();
                }
            }
        }, errorListener));
        // Everything below runs only for authorized users. For guests the comment box, rating
        // touch, comments and related list stay as the layout defines them.
        if (AppUtils.isUserAuthorized(this)) {
            // Hidden again by ratingListener or errorListener.
            UIUtils.showProgress(this);
            mComment.setVisibility(View.VISIBLE);
            // KEYCODE_ENTER doubles as the IME action id, and the check below matches that id when
            // no key event is given.
            mComment.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
            mComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // The keyboard's Send action comes with no key event and the action id set
                    // above; a key press sends on ENTER down. Returning false otherwise leaves
                    // other editor actions to the default handling.
                    if (keyEvent == null ? actionId == KeyEvent.KEYCODE_ENTER
                            : keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        String comment = mComment.getText().toString().trim();
                        // Empty or whitespace-only text sends nothing and returns false.
                        if (!TextUtils.isEmpty(comment)) {
                            UIUtils.showProgress(AudioDetailsActivity.this);
                            mRequestQueue.add(mApiHelper.addComment(mAudioTrack.getId(),
                                    selectedCommentId, comment, commentListener, errorListener));
                            UIUtils.hideKeyboard(getBaseContext(), mComment);
                            return true;
                        }
                    }
                    return false;
                }
            });
            mRequestQueue.add(mApiHelper.getRating(mAudioTrack.getId(), ratingListener, errorListener));
            mRequestQueue.add(mApiHelper.getComments(mAudioTrack.getId(),
                    commentsListListener, errorListener));
            mRequestQueue.add(mApiHelper.getRelatedTracks(mAudioTrack.getId(),
                    relatedListener, errorListener));
            mRatingBlue.setOnTouchListener(mRatingListener);
            mRatingYellow.setOnTouchListener(mRatingListener);
            // Shows comments already stored in the provider straight away. The getComments reply
            // later restarts this loader with fresh data.
            getSupportLoaderManager().initLoader(COMMENTS_LOADER, null, commentsLoader);
        }
    }

    /**
     * Called from onCreate with the intent's Track and again with the refreshed one. BPM goes
     * through String.valueOf because setText(int) would treat the number as a resource id.
     */
    private void initViews() {
        mTitle.setText(mAudioTrack.getTitle());
        mArtist.setText(mAudioTrack.getArtist());
        mGenre.setText(mAudioTrack.getGenre());
        mLabel.setText(mAudioTrack.getLabel());
        mBPM.setText(String.valueOf(mAudioTrack.getBPM()));
        mKey.setText(mAudioTrack.getKey());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow simply finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Guests get a toast and no request. Both paths fall through to the superclass.
        if (item.getItemId() == R.id.menu_add_to_queue) {
            if (AppUtils.isUserAuthorized(getBaseContext())) {
                UIUtils.showProgress(this);
                mRequestQueue.add(new ApiHelper(getBaseContext()).addTrackToQueue(mAudioTrack.getId(),
                        "audio", mAddToQueueListener, errorListener));
            } else {
                Toast.makeText(getBaseContext(), R.string.error_login_for_add_to_queue, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so the onEventMainThread handlers never run while paused,
        // and events posted in that time are missed.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onRatingUpdated(int votes) {
        isRated = true;
        UIUtils.hideProgress(this);
        UIUtils.showToast(this, R.string.text_rated);
        mRatingBlue.setVisibility(View.GONE);
        mRatingYellow.setVisibility(View.VISIBLE);
        mRatingYellow.setRating(votes);
    }

    /**
     * Depth-first recursion. Each level queries the rows whose pid is the parent's cid, draws one,
     * then recurses with 15 more px of indent: a top comment at 0, its reply at 15, a reply to
     * that at 30. Rows are appended in order, so replies sit directly under their parent. Queries
     * run synchronously on the calling thread.
     */
    private void getChildComments(int pid, int offset) {
        String where = "pid = " + pid;
        final Cursor cursor = getContentResolver().query(DorvaNoContract.Comments.CONTENT_URI, null,
                where, null, "date");
        // Closes the cursor before returning on an empty result; the non-empty path closes it
        // after the loop.
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        do {
            int cid = cursor.getInt(cursor.getColumnIndex("cid"));
            showComment(cursor, offset);
            getChildComments(cid, offset + 15);
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Inflates one row from the cursor's current position without moving it, so callers keep
     * control of iteration. Indent is the left padding. The tags carry cid for reply selection and
     * uid.
     */
    private void showComment(Cursor cursor, int offset) {
        View comment = inflater.inflate(R.layout.list_item_comment, null);
        TextView name = (TextView) comment.findViewById(R.id.comment_name);
        TextView text = (TextView) comment.findViewById(R.id.comment_text);
        TextView date = (TextView) comment.findViewById(R.id.comment_date);
        NetworkImageView im = (NetworkImageView) comment.findViewById(R.id.comment_im);
        String url = cursor.getString(cursor.getColumnIndex("image"));
        name.setText(cursor.getString(cursor.getColumnIndex("name")));
        text.setText(cursor.getString(cursor.getColumnIndex("text")));
        int cid = cursor.getInt(cursor.getColumnIndex("cid"));
        int uid = cursor.getInt(cursor.getColumnIndex("uid"));
        long _date = cursor.getLong(cursor.getColumnIndex("date"));
        // Seconds to milliseconds, e.g. 1,000 stored becomes 1,000,000 for Date.
        date.setText(format.format(new Date(_date * 1000)));
        im.setImageUrl(url, imageLoader);
        im.setDefaultImageResId(R.drawable.im_placeholder);
        comment.setPadding(offset, 10, 0, 0);
        comment.setOnClickListener(onCommentClickListener);
        comment.setTag(R.id.comment_id, cid);
        comment.setTag(R.id.comment_uid, uid);
        llComments.addView(comment);
    }

    /**
     * A missing title gives an empty string through optString, but a missing nid throws
     * JSONException, which relatedListener catches.
     */
    private void addRelevantTrackView(JSONObject object) throws JSONException {
        TextView relevantView = (TextView) inflater.inflate(R.layout.list_item_relevant_track, null);
        relevantView.setText(object.optString("title"));
        relevantView.setTag(object.getInt("nid"));
        relevantView.setOnClickListener(relatedTrackClickListener);
        llRelevant.addView(relevantView);
    }

    /**
     * Builds a one-element list from the intent's Track and starts at position 0. A running
     * service that canBeStopped is stopped first, so the new start delivers these extras to a
     * fresh instance.
     */
    private void playTrack() {
        final Track audioTrack = getIntent().getParcelableExtra(IntentExtras.EXTRA_AUDIO_TRACK);
        final ArrayList<Track> tracks = new ArrayList<>();
        tracks.add(audioTrack);
        if (tracks.size() == 0) return;
        Intent service = new Intent(getBaseContext(), AudioPlayerService.class);
        if (AudioPlayerService.canBeStopped()) getBaseContext().stopService(service);
        service.putParcelableArrayListExtra("tracks", tracks);
        service.putExtra("trackPosition", 0);
        startService(service);
    }

    /**
     * Acts only if the service can be stopped. It stops the service, resets the button, posts
     * NextTrackPlayEvent(-1) and removes the embedded player fragment if present.
     */
    public void onEventMainThread(PlayerStopEvent event) {
        if (AudioPlayerService.canBeStopped()) {
            stopService(new Intent(getBaseContext(), AudioPlayerService.class));
            btnPlay.setImageResource(R.drawable.bg_details_btn_play);
            BusProvider.getBus().post(new NextTrackPlayEvent(-1));
            Fragment player = getSupportFragmentManager().findFragmentByTag("AudioFragmentDetails");
            if (player != null) {
                getSupportFragmentManager().beginTransaction().remove(player).commit();
            }
        }
    }

    /**
     * The tag lookup keeps repeated ShowPlayerEvents from adding a second player fragment.
     */
    public void onEventMainThread(ShowPlayerEvent event) {
        if (getSupportFragmentManager().findFragmentByTag("AudioFragmentDetails") == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.details_container_player, new AudioPlayerFragment_v2(), "AudioFragmentDetails")
                    .commit();
        }
    }

    public void onEventMainThread(PlayerStateChangedEvent event) {
        changePlayerUIState();
    }

    /**
     * Only touches the button when the service's current track is this activity's track; for any
     * other track the icon stays as it was.
     */
    private void changePlayerUIState() {
        final int currentTrackId = AudioPlayerService.getCurrentTrackId();
        final int trackId = ((Track) getIntent().getParcelableExtra(IntentExtras.EXTRA_AUDIO_TRACK)).getId();
        if (currentTrackId == trackId) {
            if (AudioPlayerService.isPaused()) {
                btnPlay.setImageResource(R.drawable.selector_details_btn_play);
            } else {
                btnPlay.setImageResource(R.drawable.selector_details_btn_pause);
            }
        }
    }

}
