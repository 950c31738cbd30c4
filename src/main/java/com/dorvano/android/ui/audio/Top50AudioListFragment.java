/*
 * Specialises AudioListFragment for the two top-50 sections. It turns paging off, builds its
 * request from the section and the chosen period, and puts a period spinner in the options menu.
 * Choosing a period deletes this section's stored tracks and queues a fresh request for that
 * period.
 */
package com.dorvano.android.ui.audio;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.model.Top50Period;
import com.dorvano.android.net.request.AudioRequest;
import com.dorvano.android.provider.DorvaNoContract;

public class Top50AudioListFragment extends AudioListFragment {
	
	/**
	 * Stays WEEKLY until the spinner reports a selection.
	 */
	Top50Period currentPeriod = Top50Period.WEEKLY;
	
	/**
	 * The section is stored by ordinal, and titleRes is stored under "title".
	 */
	public static Top50AudioListFragment newInstance(AudioSection audioSection, int titleRes) {
		Top50AudioListFragment fragment = new Top50AudioListFragment();
        Bundle args = new Bundle();
        args.putInt(IntentExtras.EXTRA_CURRENT_SECTION, audioSection.ordinal());
        args.putInt("title", titleRes);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A chart is one list: no further page is asked for.
		mAdapter.setPageListener(null);
		setHasOptionsMenu(true);
	}
	
	public Top50Period getTop50Period() {
		return currentPeriod;
	}
	
	@Override
	public AudioRequest buildAudioRequest(int page) {
		if (mSection == AudioSection.TOP_50_MAINSTREAM) {
			return mApiHelper.getTop50MainstreamTracks(currentPeriod);
		} else {
			return mApiHelper.getTop50DanceTracks(currentPeriod);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_top_50, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_period);
		Spinner spinner = (Spinner) menuItem.getActionView();
		spinner.setOnItemSelectedListener(onPeriodSelectedListener);
	}
    
	private AdapterView.OnItemSelectedListener onPeriodSelectedListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The spinner position indexes Top50Period.values(), so the spinner's entries must
			// follow the enum's order.
			Top50Period[] periods = Top50Period.values();	
			currentPeriod = periods[pos];
			
			// The enum's string form is its name, so this clears only this section's rows before
			// the new chart arrives.
			getActivity()
                .getContentResolver()
                .delete(DorvaNoContract.AudioTrack.CONTENT_URI, 
                        "section = '"+mSection+"'", 
                        null);
			
			// The request goes onto the request queue directly, with no paging involved.
			if(mSection == AudioSection.TOP_50_MAINSTREAM){
				mRequestQueue.add(mApiHelper.getTop50MainstreamTracks(Top50Period.values()[pos]));
			} else {
				mRequestQueue.add(mApiHelper.getTop50DanceTracks(Top50Period.values()[pos]));
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
		}
	};
	
	@Override
	public String getSortOrder() {
		return null;
	}

}
