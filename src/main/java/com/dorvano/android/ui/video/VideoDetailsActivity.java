/*
 * Shows one video clip's details, the user's rating and a threaded comment list. onCreate reads
 * the clip id and search flag from the intent, starts loader 0 for clip fields from the provider
 * and, for an authorized user, asks the server for the rating and the comments through Volley.
 * Server responses arrive in the Response listeners: the rating one switches between the blue and
 * yellow bars, and the comments one restarts the comments loader, which rebuilds a nested comment
 * tree from the provider into a LinearLayout. Tapping a comment selects it so the next submitted
 * comment is sent with its id as parent. The progress indicator shown before requests is hidden in
 * the rating, comment and queue listeners and in errorListener.
 */
package com.dorvano.android.ui.video;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.RatingDialogFragment;
import com.dorvano.android.util.AppUtils;
import com.dorvano.android.util.BitmapLruCache;
import com.dorvano.android.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Displays details of selected video clip such as number of 5-stars, comments to it etc.
 */
public class VideoDetailsActivity extends ActionBarActivity
        implements RatingDialogFragment.OnRatingListener {

    /**
     * Must differ from id 0, which the clip-details loader uses on the same LoaderManager.
     */
    private static final int COMMENTS_LOADER = 1;

    private RequestQueue mRequestQueue;
    ImageLoader  imageLoader;
    LayoutInflater inflater;
    private TextView mTitle;
    private TextView mArtist;
    private TextView mGenre;
    private TextView mLabel;
    private TextView mBPM;
    private TextView mKey;
    private RatingBar mRatingBlue;
    private RatingBar mRatingYellow;
    private EditText  mComment;
    private LinearLayout llComments;
    /**
     * The highlighted comment view and its id; an id of 0 means no selection, and that value is
     * sent as the parent id when posting.
     */
    private View         selectedComment;
    private int          selectedCommentId;
    /**
     * Set from the intent extra, -1 if missing, and concatenated into every provider selection and
     * server request for this screen.
     */
    private int          mVideoClipId;
    private boolean      isSearch;
    /**
     * Decides which rating bar is visible and is passed to the rating dialog.
     */
    private boolean      isRated;

    private ApiHelper mApiHelper;

    /**
     * Fixed US locale keeps month abbreviations in English whatever the device language.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    /**
     * Initializes loader
     */
    public LoaderManager.LoaderCallbacks<Cursor> initLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Built by concatenation; the id is an int, so the string holds only digits.
            String select = "clipId = " + mVideoClipId;
            // Both URIs use the clip projection, so the column index constants below work for
            // either source.
            return new CursorLoader(getBaseContext(), isSearch ? DorvaNoContract.VideoSearchResults.CONTENT_URI : DorvaNoContract.VideoClip.CONTENT_URI, DorvaNoContract.VideoClip.PROJECTION, select, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // With no matching row the text views keep their layout defaults.
            if (data.getCount() == 0)
                return;

            data.moveToFirst();
            mTitle.setText(data.getString(DorvaNoContract.VideoClip.CLIP_TITLE));
            mArtist.setText(data.getString(DorvaNoContract.VideoClip.CLIP_ARTIST));
            mGenre.setText(data.getString(DorvaNoContract.VideoClip.CLIP_GENRE));
            mLabel.setText(data.getString(DorvaNoContract.VideoClip.CLIP_LABEL));
            mBPM.setText(data.getString(DorvaNoContract.VideoClip.CLIP_BPM));
            // The key field is always cleared; no cursor column feeds it here.
            mKey.setText("");
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Rating listener
     */
    private final Response.Listener<Bundle> ratingListener = new Response.Listener<Bundle>() {
        @Override
        public void onResponse(Bundle response) {
            // Ends the progress shown in onCreate before the rating request was queued.
            UIUtils.hideProgress(VideoDetailsActivity.this);

            // The same result is applied to whichever bar is visible: yellow once the user has
            // rated, blue otherwise.
            final int result = response.getInt("result");
            isRated = response.getBoolean("is_rated");

            mRatingBlue.setVisibility(isRated ? View.GONE : View.VISIBLE);
            mRatingYellow.setVisibility(isRated ? View.VISIBLE : View.GONE);
            if (isRated) {
                mRatingYellow.setRating(result);
            } else {
                mRatingBlue.setRating(result);
            }
        }
    };

    /**
     * Comment list listener
     */
    private final Response.Listener<Boolean> commentsListListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {

            // The comment views are about to be rebuilt, so any old selection would point at a
            // removed view.
            selectedComment = null;
            selectedCommentId = 0;


            // start loading comments
            Loader<Cursor> commentLoader = getSupportLoaderManager().getLoader(COMMENTS_LOADER);
            // The first response creates the loader and later ones restart it so it queries the
            // provider again; the Boolean result is ignored.
            if (commentLoader == null) {
                getSupportLoaderManager().initLoader(COMMENTS_LOADER, null, commentsLoader);
            } else {
                getSupportLoaderManager().restartLoader(COMMENTS_LOADER, null, commentsLoader);
            }


        }
    };

    /**
     * Default Error listener. Displays Toast message
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Shared by every request here, so any failure shows the same toast and ends the
            // progress.
            UIUtils.showToast(getBaseContext(), R.string.error_data_processing);
            UIUtils.hideProgress(VideoDetailsActivity.this);
        }
    };

    /**
     * Рейтинг listener. Shows Rating Dialog
     */
    private final View.OnTouchListener mRatingListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a finger lift opens the dialog, and returning true consumes every touch so the
            // bars never change value directly.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                RatingDialogFragment rateDialog = RatingDialogFragment.newInstance(mVideoClipId, isRated);
                // The dialog reports the chosen rating back through onRatingUpdated.
                rateDialog.setOnRatingListener(VideoDetailsActivity.this);
                rateDialog.show(getSupportFragmentManager(), "rating");
            }
            return true;
        }
    };

    /**
     * Listener for comment submission
     */
    private final Response.Listener<Boolean> commentListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            UIUtils.hideProgress(VideoDetailsActivity.this);
            // On a false result progress is hidden but the typed text stays and no toast appears.
            if (response) {
                UIUtils.showToast(getBaseContext(), "Comment added");
                mComment.setText("");
                // reload comments
                mRequestQueue.add(mApiHelper.getComments(mVideoClipId, commentsListListener, errorListener));
            }
        }
    };

    /**
     * Loader for comments
     */
    private final LoaderManager.LoaderCallbacks<Cursor> commentsLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // pid 0 marks top-level comments, ordered by the date column; replies are fetched per
            // parent in getChildComments.
            String select = "nid = " + mVideoClipId + " AND pid = 0";
            return new CursorLoader(getBaseContext(), DorvaNoContract.Comments.CONTENT_URI, null, select, null, "date");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // An empty result returns before clearing, so previously shown comments stay on
            // screen.
            if (data == null || data.getCount() == 0)
                return;
            // Indent in pixels for the first reply level; each deeper level adds 15, so replies
            // show at 15, 30, 45 and so on.
            int offset = 15;

            // remove prev comments
            llComments.removeAllViews();

            data.moveToFirst();
            do {
                int cid = data.getInt(data.getColumnIndex("cid"));
                // view first level comment
                showComment(data, 0);
                // Each top-level comment is followed immediately by its whole reply subtree,
                // giving a depth-first listing.
                getChildComments(cid, offset);
            } while (data.moveToNext());
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Comment click listener
     */
    final View.OnClickListener onCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clear the old highlight first, whether or not a new comment gets selected.
            if (selectedComment != null)
                selectedComment.setBackgroundResource(R.drawable.bg_comment);

            // v is the comment root from showComment; the highlight goes on its inner layout.
            View layout = v.findViewById(R.id.comment_layout);
            // Tapping the selected comment again deselects it, so the next post becomes a
            // top-level comment.
            if (selectedComment == layout) {
                selectedComment = null;
                selectedCommentId = 0;
            } else {
                layout.setBackgroundResource(R.drawable.bg_comment_pressed);
                selectedComment = layout;
                // The id comes from the tag set in showComment.
                selectedCommentId = (int) v.getTag(R.id.comment_id);
            }
        }
    };

    /**
     * Callback for when video is added to queue
     */
    final Response.Listener<Integer> mAddQueueListener = new Response.Listener<Integer>(){

        // server constants
        private static final int ADDED = 1;
        // Any other result only hides the progress, with no toast.
        private static final int ALREADY_ADDED = -1;

        @Override
        public void onResponse(Integer result) {
            UIUtils.hideProgress(VideoDetailsActivity.this);

            if(result == ADDED)
                UIUtils.showToast(getBaseContext(), R.string.toast_added);
            else if(result == ALREADY_ADDED)
                UIUtils.showToast(getBaseContext(), R.string.toast_already_added);
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this comes first.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        mRequestQueue = VolleyQueue.getRequestQueue(this);
        imageLoader  = new ImageLoader(mRequestQueue, new BitmapLruCache());
        inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.activity_video_details);

        setTitle(R.string.text_details);
        getSupportActionBar().setIcon(R.drawable.ic_drawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts with the progress indicator hidden; it is shown again only when a request is
        // queued.
        UIUtils.hideProgress(this);

        mTitle = (TextView) findViewById(R.id.clip_title);
        mArtist = (TextView) findViewById(R.id.clip_artist);
        mGenre = (TextView) findViewById(R.id.clip_genre);
        mLabel = (TextView) findViewById(R.id.clip_label);
        mBPM = (TextView) findViewById(R.id.clip_bpm);
        mKey = (TextView) findViewById(R.id.clip_key);

        mRatingBlue = (RatingBar) findViewById(R.id.clip_rating_blue);
        mRatingYellow = (RatingBar) findViewById(R.id.clip_rating_yellow);

        mComment = (EditText) findViewById(R.id.clip_comment);
        llComments = (LinearLayout) findViewById(R.id.comments_layout);
        mVideoClipId = getIntent().getIntExtra(IntentExtras.EXTRA_VIDEO_ID, -1);
        isSearch = getIntent().getBooleanExtra(IntentExtras.EXTRA_IS_SEARCH, false);

        mRequestQueue = VolleyQueue.getRequestQueue(this);
        // Clip details load whether or not the user is authorized.
        getSupportLoaderManager().initLoader(0, null, initLoader);

        // initialize comments sections if user is authorized
        if (AppUtils.isUserAuthorized(this)) {
            // Hidden again by ratingListener or errorListener.
            UIUtils.showProgress(this);

            mApiHelper = new ApiHelper(getBaseContext());

            // get data for retrieving user rating
            mRequestQueue.add(mApiHelper.getRating(mVideoClipId, ratingListener, errorListener));
            // Both bars share one touch listener, so either opens the rating dialog.
            mRatingBlue.setOnTouchListener(mRatingListener);
            mRatingYellow.setOnTouchListener(mRatingListener);
            mComment.setVisibility(View.VISIBLE);
            mComment.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);

            // listener for adding comment
            mComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // adding comment to server
                    // The keyboard's Send action comes with no key event and the action id set
                    // above; a key press sends on ENTER down.
                    if (event == null ? actionId == KeyEvent.KEYCODE_ENTER
                            : event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Text is trimmed, so blank input returns false and sends nothing.
                        final String text = mComment.getText().toString().trim();
                        if (!TextUtils.isEmpty(text)) {
                            UIUtils.showProgress(VideoDetailsActivity.this);
                            // selectedCommentId goes as the parent id, 0 when no comment is
                            // selected.
                            mRequestQueue.add(mApiHelper.addComment(mVideoClipId, selectedCommentId, text, commentListener, errorListener));
                            UIUtils.hideKeyboard(getBaseContext(), mComment);
                            // Returning true consumes the action so the editor does not handle
                            // Enter itself.
                            return true;
                        }
                    }
                    return false;
                }
            });

            // The response listener restarts the comments loader once the server call completes.
            mRequestQueue.add(mApiHelper.getComments(mVideoClipId, commentsListListener, errorListener));

            // start loading comments
            getSupportLoaderManager().initLoader(COMMENTS_LOADER, null, commentsLoader);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The home button simply finishes this activity.
                this.finish();
                return true;
            case R.id.menu_add_to_queue:
                // A fresh ApiHelper is built here because mApiHelper is set only when onCreate
                // found the user authorized.
                if(AppUtils.isUserAuthorized(getBaseContext())) {
                    UIUtils.showProgress(this);
                    mRequestQueue.add(new ApiHelper(getBaseContext()).addTrackToQueue(mVideoClipId, "video", mAddQueueListener, errorListener));
                }else
                    Toast.makeText(getBaseContext(), R.string.error_login_for_add_to_queue, Toast.LENGTH_SHORT).show();
                // The item is consumed in both branches, whether or not the request was sent.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRatingUpdated(int rating) {
        // Marks the clip as rated and shows the yellow bar, matching what ratingListener does for
        // a rated response.
        isRated = true;
        UIUtils.hideProgress(this);
        UIUtils.showToast(this, R.string.text_rated);
        mRatingBlue.setVisibility(View.GONE);
        mRatingYellow.setVisibility(View.VISIBLE);
        mRatingYellow.setRating(rating);
    }

    /**
     * Retrieves children comments. Each next level is indented by 15 to the right
     * @param pid parent comment id
     * @param offset indent offset
     */
    private void getChildComments(int pid, int offset){
        // Runs a provider query for each parent and recurses until a comment has no replies.
        Cursor c = getContentResolver().query( DorvaNoContract.Comments.CONTENT_URI, null, "pid = " + pid, null, "date");
        if(c.getCount() == 0){
            c.close();
            return;
        }

        c.moveToFirst();
        do{
            // continue recursively
            int cid = c.getInt(c.getColumnIndex("cid"));
            showComment(c, offset);
            // Children are indented 15 more than their parent: a reply at 15 has its replies at
            // 30.
            getChildComments(cid, offset + 15);
        }while (c.moveToNext());
        // The cursor is closed here after all children are drawn, and above on the empty path.
        c.close();


    }

    /**
     * Inflates comment layout and displays it
     *
     * @param cursor Cursor that points to comment data
     * @param offset offset to the right to the comment
     */
    private void showComment(Cursor cursor, int offset) {
        // inflate new comment
        View comment = inflater.inflate(R.layout.list_item_comment, null);
        // The row was inflated with a null parent, so its root layout params are not applied.
        TextView name = (TextView) comment.findViewById(R.id.comment_name);
        TextView text = (TextView) comment.findViewById(R.id.comment_text);
        TextView date = (TextView) comment.findViewById(R.id.comment_date);
        NetworkImageView im = (NetworkImageView) comment.findViewById(R.id.comment_im);

        String imURL = cursor.getString(cursor.getColumnIndex("image"));

        name.setText(cursor.getString(cursor.getColumnIndex("name")));
        text.setText(cursor.getString(cursor.getColumnIndex("text")));
        // add to layout, display time
        int cid = cursor.getInt(cursor.getColumnIndex("cid"));
        int uid = cursor.getInt(cursor.getColumnIndex("uid"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("date"));

        // The date column is multiplied by 1000 to turn seconds into the milliseconds Date
        // expects; 1,000 becomes 1,000,000.
        date.setText(format.format(new Date(timestamp * 1000L)));
        im.setImageUrl(imURL, imageLoader);
        im.setDefaultImageResId(R.drawable.im_placeholder);

        // offset gives the left padding in pixels for nesting, plus a fixed top gap of 10.
        comment.setPadding(offset, 10, 0, 0);
        comment.setOnClickListener(onCommentClickListener);
        // The click listener reads this id to set selectedCommentId.
        comment.setTag(R.id.comment_id, cid);
        comment.setTag(R.id.comment_uid, uid);
        // Views are appended in call order, so each parent comes before its replies.
        llComments.addView(comment);

    }
}
