/*
 * Fills list rows from a cursor of video clips: newView inflates a row and caches its child views
 * in a ViewHolder tag, and bindView copies the cursor's current row into them. The adapter is also
 * the click listener for every row, image and queue button it binds, and onClick routes by view id
 * to the play listener, the queue listener or the details screen. Binding the third row from the
 * end asks the scroll listener for the next page. Listeners are optional and read at bind or click
 * time, so they can be set after construction.
 */
package com.dorvano.android.ui.video;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.OnPageScrolledListener;
import com.dorvano.android.ui.QueueListener;
import com.dorvano.android.util.BitmapLruCache;

/**
 * Cursor adapter for showing list of video clips
 */
public class VideoClipsAdapter extends CursorAdapter implements View.OnClickListener {

    /**
     * Distance from the end of the cursor at which the next page is requested; with 20 rows,
     * binding position 17 triggers it.
     */
    private static final int    NEXT_PAGE_OFFSET = 3;
    private final LayoutInflater mInflater;
    private final ImageLoader       mImageLoader;
    /**
     * Forwarded to VideoDetailsActivity so it queries search results instead of the clip table.
     */
    private final boolean           isSearch;
    private       OnPageScrolledListener mSrollListener;
    private       OnVideoPlayListener mPlayListener;
    private       QueueListener       mQueueListener;

    /**
     * The disabled-for-video rule in bindView applies only while this still holds the default
     * enabled icon.
     */
    private int mQueueResId = R.drawable.ic_queue_enabled;

    public VideoClipsAdapter(Context context, Cursor c, boolean isSearch){
        // autoRequery is off, so new data reaches the list only when the caller swaps or changes
        // the cursor.
        super(context, c, false);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter gets its own bitmap cache but shares the app-wide Volley request queue.
        mImageLoader = new ImageLoader(VolleyQueue.getRequestQueue(context), new BitmapLruCache());
        this.isSearch = isSearch;
    }

    /**
     * Sets scroll listener in order to trigger loading next page
     * @param listener scroll listener
     */
    public void setScrollListener(OnPageScrolledListener listener){
        mSrollListener = listener;
    }

    /**
     * Sets video play listener
     */
    public void setOnVideoPlayListener(OnVideoPlayListener playListener){
        mPlayListener = playListener;
    }

    /**
     * Sets queue listener
     * @param listener queue listener
     */
    public void setQueueListener(QueueListener listener){
        mQueueListener = listener;
    }

    /**
     * Sets resource id for queue button that is used if it still not in queue
     * @param resId resource id
     */
    public void setQueueButtonResId(int resId){
        mQueueResId = resId;
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {

        // Works only on views made by newView, which set this holder as the tag.
        ViewHolder holder = (ViewHolder)v.getTag();

        holder.title.setText(c.getString(DorvaNoContract.VideoClip.CLIP_TITLE));
        holder.artist.setText(c.getString(DorvaNoContract.VideoClip.CLIP_ARTIST));
        holder.bpm.setText(String.format(context.getString(R.string.text_video_bpm), c.getInt(DorvaNoContract.VideoClip.CLIP_BPM)));
        holder.image.setImageUrl(c.getString(DorvaNoContract.VideoClip.CLIP_IMAGE), mImageLoader);

        // The image becomes clickable only if a play listener exists when the row is bound; its
        // tag carries the clip path that onClick passes on as the URL.
        if(mPlayListener != null){
            holder.image.setTag(c.getString(DorvaNoContract.VideoClip.CLIP_PATH));
            holder.image.setOnClickListener(this);
        }

        holder.position = c.getPosition();
        // trigger to load next page
        if(c.getPosition() == c.getCount() - NEXT_PAGE_OFFSET && mSrollListener != null){
            // Fires on exact equality, so it runs again each time that row is rebound, and a
            // cursor with fewer than three rows never triggers it (count 2 gives target -1).
            mSrollListener.onPageScrolled();
        }

        // The clip id is stored under a keyed tag so onClick can read it back without the cursor.
        holder.queue.setTag(R.id.video_id, c.getInt(DorvaNoContract.VideoClip.CLIP_NID));
        holder.queue.setOnClickListener(this);
        // Icon and listener are reset on every bind because rows are recycled and the branch below
        // may have disabled this button for an earlier row.
        holder.queue.setImageResource(mQueueResId);
        // The content type column is found by name rather than by a contract index constant.
        String contentType = c.getString(c.getColumnIndex("content_type"));
        // content of type "video" can't be added to queue
        if(mQueueResId == R.drawable.ic_queue_enabled && "video".equals(contentType)){
            holder.queue.setOnClickListener(null);
            holder.queue.setImageResource(R.drawable.ic_queue_disabled);
        }

        // The row root carries the clip id too; a click on it falls to the default branch of
        // onClick.
        v.setTag(R.id.video_id, c.getInt(DorvaNoContract.VideoClip.CLIP_NID));
        v.setOnClickListener(this);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        // Inflated against the parent for layout params but not attached, since the list view adds
        // the row itself.
        View root = mInflater.inflate(R.layout.list_item_video, parent, false);
        holder.title = (TextView) root.findViewById(R.id.clip_title);
        holder.artist = (TextView) root.findViewById(R.id.clip_artist);
        holder.bpm = (TextView) root.findViewById(R.id.clip_bpm);
        holder.image = (NetworkImageView) root.findViewById(R.id.clip_image);
        holder.queue = (ImageButton) root.findViewById(R.id.clip_btn_queue);

        root.setTag(holder);

        return root;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the image or the queue button, in practice the row root, falls to
        // default.
        switch (v.getId()){
            case R.id.clip_image:
                // notify play video listener
                String url = (String) v.getTag();
                if(mPlayListener != null)
                    mPlayListener.onVideoPlay(url);
                break;
            case R.id.clip_btn_queue:
                int videoId = (int) v.getTag(R.id.video_id);
                // Queue clicks do nothing when no queue listener has been set.
                if(mQueueListener != null) {
                    mQueueListener.addToQueue(videoId);
                    mQueueListener.removeFromQueue(videoId);
                }
                break;
            default:
                videoId = (int) v.getTag(R.id.video_id);
                // VideoDetailsActivity reads these two extras, defaulting the id to -1 if absent.
                Intent intent = new Intent(v.getContext(), VideoDetailsActivity.class);
                intent.putExtra(IntentExtras.EXTRA_VIDEO_ID, videoId);
                intent.putExtra(IntentExtras.EXTRA_IS_SEARCH, isSearch);
                v.getContext().startActivity(intent);
        }
    }

    /**
     * Interface for processing "Video play" click
     */
    interface OnVideoPlayListener {
        /**
         * Receives the clip path string that bindView stored as the image tag.
         */
        void onVideoPlay(String url);
    }

    /**
     * For saving instances of views
     */
    static class ViewHolder {
        TextView title;
        TextView artist;
        TextView bpm;
        NetworkImageView image;
        ImageButton queue;
        int position;
    }
}
