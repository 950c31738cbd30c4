/*
 * Binds rows of an audio track cursor to list items with alternating backgrounds, date headers,
 * play and queue buttons, and multi-choice selection. The adapter keeps its own cursor reference,
 * set only through swapCursor, and setCurrentTrackId, selectAllTracks and the click listeners all
 * move that cursor. Playback state is a track id plus the row position found for it, and the row
 * at that position gets the blue play icon. Selected rows are kept as cursor positions; each
 * change posts a TracksSelectedEvent carrying the selected tracks and the total row count. A page
 * listener is asked for more rows as binding nears the end of the cursor.
 */
package com.dorvano.android.ui.audio;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvano.android.BusProvider;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.model.Track;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.OnPageScrolledListener;
import com.dorvano.android.ui.QueueListener;
import com.dorvano.android.ui.audio.event.PlayerStartEvent;
import com.dorvano.android.ui.audio.event.TracksSelectedEvent;
import com.dorvano.android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio tracks adapter
 */
public class AudioTracksAdapter extends CursorAdapter {
    /**
     * A page is requested when the row at count minus 7 is bound. For example, with 20 rows that
     * is position 13; with fewer than 7 rows the target is negative and is never reached.
     */
    private static final int NEXT_PAGE_OFFSET = 7;
    private final LayoutInflater mInflater;
    /**
     * -1 means no row is marked as playing.
     */
    private int mPlayingTrackPosition = -1;
    private int mPlayingTrackId = -1;
    private static final int FIRST_TYPE = 0;
    private static final int SECOND_TYPE = 1;
    private OnPageScrolledListener mPageListener;
    /**
     * Parallel to mSectionDates: for each date, the position of the row that first showed it
     * carries the header. Entries are only ever added.
     */
    private ArrayList<Integer> mSectionIds;
    private ArrayList<String> mSectionDates;
    private QueueListener mQueueListener;
    /**
     * bindView compares this against the enabled icon to decide whether "audio" rows get a
     * disabled queue button.
     */
    private int mQueueResId = R.drawable.ic_queue_enabled;
    private boolean withoutHeaders = false;
    private boolean isMultiChoiseMode = false;

    /**
     * Cursor positions, not track ids, of the rows chosen in multi-choice mode.
     */
    private ArrayList<Integer> selectedItems;
    /**
     * Set only by swapCursor; the constructor's cursor goes to the superclass alone.
     */
    private Cursor mCursor;

    /**
     * Constructor
     * @param context - the context for the adapter
     * @param cursor - result tracks cursor from the data provider
     * @param playingTrackId - the currently playing track id
     * @param withoutHeaders - flag to include section header or not
     */
    public AudioTracksAdapter(Context context, Cursor cursor, int playingTrackId, boolean withoutHeaders) {
        // The last argument turns off automatic requery; new data arrives through swapCursor.
        super(context, cursor, false);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSectionIds = new ArrayList<Integer>();
        mSectionDates = new ArrayList<String>();
        selectedItems = new ArrayList<Integer>();
        mPlayingTrackId = playingTrackId;
        this.withoutHeaders = withoutHeaders;
    }
    
    public void setQueueListener(QueueListener queueListener) {
    	mQueueListener = queueListener;
    }
    
    public void setPageListener(OnPageScrolledListener pageListener) {
    	mPageListener = pageListener;
    }
    
    public void setQueueButtonResId(int resId) {
    	mQueueResId = resId;
    }
    
    /**
     * Passing -1 clears the playing row. Otherwise the method scans from the first row for a
     * matching TRACK_NID. If no row matches, the old position stays and the list is not refreshed.
     */
    public void setCurrentTrackId(int trackId) {
    	mPlayingTrackId = trackId;
    	if(trackId==-1){
			mPlayingTrackPosition = -1;
			notifyDataSetChanged();
    	} else {
	    	// Position -1 makes the first moveToNext land on row 0.
	    	mCursor.moveToPosition(-1);
	    	while (mCursor.moveToNext()) {
	    		if (mCursor.getInt(DorvaNoContract.AudioTrack.TRACK_NID) == trackId) {
	                mPlayingTrackPosition = mCursor.getPosition();
	                notifyDataSetChanged();
	                break;
	            }
	    	}
    	}
    }
    
    /**
     * Leaving multi-choice mode drops every selection, and the refresh removes their highlight.
     */
    public void setMode(boolean isMulti){
    	isMultiChoiseMode = isMulti;
		if(!isMulti){
			selectedItems.clear();
		}
		notifyDataSetChanged();
    }
    
    /**
     * Marks every cursor row as selected, then posts all of those tracks with the row count.
     */
    public void selectAllTracks(){
    	selectedItems.clear();
    	mCursor.moveToPosition(-1);
    	while (mCursor.moveToNext()) {
    		selectedItems.add(mCursor.getPosition());
    	}
    		
		notifyDataSetChanged();

        ArrayList<Track> result = new ArrayList<Track>();
        for (int i = 0; i < selectedItems.size(); i++) {
			mCursor.moveToPosition(selectedItems.get(i));
			Track track = Track.readFromCursor(mCursor, AppUtils.isUserAuthorized(mContext));
			result.add(track);
		}

        // post result to bus
        BusProvider.getBus().post(new TracksSelectedEvent(result, mCursor.getCount()));
    }
    
    @Override
	public Cursor swapCursor(Cursor newCursor) {
		this.mCursor = newCursor;
		return super.swapCursor(newCursor);
	}

	@Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Even positions use the dark background and odd positions the light one, for example 0 dark
     * and 1 light.
     */
    @Override
    public int getItemViewType(int position) {
        return position % 2 == 0 ? FIRST_TYPE : SECOND_TYPE;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int type = getItemViewType(cursor.getPosition());
        ViewHolder holder = new ViewHolder();
        View view = mInflater.inflate(R.layout.list_item_audio_track, parent, false);
        
        RelativeLayout layoutTrack = (RelativeLayout) view.findViewById(R.id.layout_track);
        layoutTrack.setBackgroundResource(type == FIRST_TYPE ? R.color.track_dark : R.color.track_light);
        
        holder.title = (TextView) view.findViewById(R.id.tv_title);
        holder.artist = (TextView) view.findViewById(R.id.tv_artist);
        holder.bpm = (TextView) view.findViewById(R.id.tv_track_bpm);
        holder.play = (ImageButton) view.findViewById(R.id.btn_play);
        holder.queue = (ImageButton) view.findViewById(R.id.btn_queue);
        holder.section = (RelativeLayout) view.findViewById(R.id.layout_track_section);
        holder.addedOn = (TextView) view.findViewById(R.id.tv_added_on);

        view.setTag(holder);
        return view;
    }

    static class ViewHolder {
        TextView title;
        TextView artist;
        TextView bpm;
        int position;
        ImageButton play;
        ImageButton queue;
        RelativeLayout section;
        TextView addedOn;
    }

    /**
     * The tag holds the track id. Clicks are ignored in multi-choice mode; otherwise the id goes
     * to the queue listener, if one is set.
     */
    private View.OnClickListener queueClickListener = new View.OnClickListener() {

        public void onClick(View v) {
        	int trackId = (Integer) v.getTag();
        	if(isMultiChoiseMode){
        		return;
        	}
        	
        	if (mQueueListener != null) {
        		mQueueListener.addToQueue(trackId);
        		mQueueListener.removeFromQueue(trackId);
        	}
        }
    };
    
    /**
     * The tag holds the row position. The list runs from the clicked row to the last row, so index
     * 0 is the clicked track; clicking row 3 of 10 gives 7 tracks. Clicking the row already
     * playing toggles pause or play instead, but only while the service is ready.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            mCursor.moveToPosition(pos);

            List<Track> tracks = new ArrayList<Track>();
            do {
                Track track = Track.readFromCursor(mCursor, AppUtils.isUserAuthorized(mContext));
                tracks.add(track);
            } while (mCursor.moveToNext());

            if (AudioPlayerService.isReady() && mPlayingTrackPosition == pos) {
                if (AudioPlayerService.isPlaying()) {
                    AudioPlayerService.pause();
                } else if (AudioPlayerService.isPaused()) {
                    AudioPlayerService.play();
                }
            } else {
                BusProvider.getBus().post(new PlayerStartEvent(tracks, 0));
            }
            // The position is recorded without a refresh, so the icon changes only on the next
            // bind.
            mPlayingTrackPosition = pos;
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // This reads the position that bindView stored under R.id.track_id.
            int trackPosition = (Integer) v.getTag(R.id.track_id);
            mCursor.moveToPosition(trackPosition);
            Track track = Track.readFromCursor(mCursor, AppUtils.isUserAuthorized(mContext));
            
            if(isMultiChoiseMode){
            	if (selectedItems.contains(trackPosition)){
            		// Removes by the index that indexOf finds, because remove with an int argument
            		// removes by index, not by value.
            		selectedItems.remove(selectedItems.indexOf(trackPosition));
            	} else {
            		selectedItems.add(trackPosition);
            	}
        		
        		ArrayList<Track> tracks = new ArrayList<Track>();
        		
        		for (int i = 0; i < selectedItems.size(); i++) {
        			mCursor.moveToPosition(selectedItems.get(i));
        			Track t = Track.readFromCursor(mCursor, AppUtils.isUserAuthorized(mContext));
        			tracks.add(t);
				}
        		
        		BusProvider
        			.getBus()
        			.post(new TracksSelectedEvent(tracks, mCursor.getCount()));
        		
        		// The refresh redraws the orange highlight for the changed selection.
        		notifyDataSetChanged();
            } else {
	            // Outside multi-choice mode, a row click opens the details screen for that track.
	            Intent intent = new Intent(mContext, AudioDetailsActivity.class);
	            intent.putExtra(IntentExtras.EXTRA_AUDIO_TRACK, track);
	            mContext.startActivity(intent);
            }
        }
    };



    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        int trackId = cursor.getInt(DorvaNoContract.AudioTrack.TRACK_NID);
        String contentType = cursor.getString(cursor.getColumnIndex("content_type"));
        // Binding the row with the playing id sets mPlayingTrackPosition, so the highlight follows
        // that track after the cursor changes.
        if (trackId == mPlayingTrackId) {
            mPlayingTrackPosition = cursor.getPosition();
        }

        holder.title.setText(cursor.getString(DorvaNoContract.AudioTrack.TRACK_TITLE));
        holder.artist.setText(cursor.getString(DorvaNoContract.AudioTrack.TRACK_ARTIST));
        holder.bpm.setText(String.valueOf(cursor.getInt(DorvaNoContract.AudioTrack.TRACK_BPM)));
        holder.position = cursor.getPosition();
        
        holder.play.setTag(cursor.getPosition());
        holder.play.setOnClickListener(playClickListener);
        
        holder.queue.setTag(cursor.getInt(DorvaNoContract.AudioTrack.TRACK_NID));
        holder.queue.setOnClickListener(queueClickListener);
        holder.queue.setImageResource(mQueueResId);
        
        // While the enabled queue icon is in use, rows whose content_type is "audio" lose the
        // click listener and show the disabled icon.
        if (mQueueResId == R.drawable.ic_queue_enabled && "audio".equals(contentType)) {
            holder.queue.setOnClickListener(null);
            holder.queue.setImageResource(R.drawable.ic_queue_disabled);
        }

        String date = cursor.getString(DorvaNoContract.AudioTrack.TRACK_DATE);

        if (!withoutHeaders) {
            // The first bound row with a new non-null date becomes that date's header row.
            if (date != null && !mSectionDates.contains(date)) {
                mSectionIds.add(cursor.getPosition());
                mSectionDates.add(date);
            }

            // A header shows only on a recorded header row, and is hidden on every other row
            // because views are recycled.
            if (mSectionIds.contains(cursor.getPosition())) {
                holder.section.setVisibility(View.VISIBLE);
                holder.addedOn.setText(String.format(context.getString(R.string.text_added_on), date));
            } else {
                holder.section.setVisibility(View.GONE);
            }
        }

        // request the next page when the list nears its end
        if (cursor.getPosition() == cursor.getCount() - NEXT_PAGE_OFFSET && mPageListener != null) {
        	mPageListener.onPageScrolled();
        }

        holder.play.setImageResource(mPlayingTrackPosition == cursor.getPosition() 
        		? R.drawable.ic_play_blue_btn : R.drawable.ic_play_btn);
        
        // Selected rows turn orange. Other rows get their alternating color back, since a recycled
        // view may still carry the orange.
        if (selectedItems.contains(cursor.getPosition())) {
        	view.findViewById(R.id.layout_track).setBackgroundResource(android.R.color.holo_orange_dark);
		} else {
			int type = getItemViewType(cursor.getPosition());
			view.findViewById(R.id.layout_track).setBackgroundResource(type == FIRST_TYPE ? R.color.track_dark : R.color.track_light);
        }
        view.setOnClickListener(itemClickListener);
        // itemClickListener reads this position to find its row.
        view.setTag(R.id.track_id, cursor.getPosition());
    }
}
