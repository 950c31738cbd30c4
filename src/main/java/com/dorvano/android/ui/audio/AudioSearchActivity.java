/*
 * Hosts a search form fragment above a results list, and starts or stops the audio player service
 * when player events arrive on the bus. onCreate places a SearchFragment built from the intent's
 * search type. onSearch reads the form's fields, deletes previously stored SEARCH-section tracks,
 * puts an AudioListFragment built from those fields into the results container and hides the form.
 * The search menu item shows the form again. Bus registration runs from onResume to onPause, so
 * player events are handled only while the activity is in the foreground, and the player fragment
 * is tracked under the tag "AudioFragment".
 */
package com.dorvano.android.ui.audio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.dorvano.android.BusProvider;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.model.Track;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.SearchFragment;
import com.dorvano.android.ui.audio.event.NextTrackPlayEvent;
import com.dorvano.android.ui.audio.event.PlayerStartEvent;
import com.dorvano.android.ui.audio.event.PlayerStopEvent;
import com.dorvano.android.ui.audio.event.ShowPlayerEvent;
import com.dorvano.android.util.UIUtils;

import java.util.ArrayList;

public class AudioSearchActivity extends ActionBarActivity {

	private FragmentManager mFragmentManager;
	private SearchFragment mSearchFragement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so this call must stay above
		// it.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_audio_search);
		setTitle(R.string.text_search);
		
		getSupportActionBar().setIcon(R.drawable.ic_drawer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UIUtils.hideProgress(this);
		
		mFragmentManager = getSupportFragmentManager();	
		
		// Falls back to 0 when the intent has no search type; onSearch reads the same extra again.
		int searchType = getIntent().getIntExtra(IntentExtras.EXTRA_SEARCH_TYPE, 0);
		mSearchFragement = SearchFragment.newInstance(searchType);
		
		mFragmentManager
			.beginTransaction()
			.replace(R.id.fragment_audio_search, mSearchFragement)
			.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with unregister in onPause so the bus never holds this activity after it leaves
		// the foreground.
		BusProvider.getBus().register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getBus().unregister(this);
	}
	
	/**
	 * Reads all parameters from the form fragment before replacing the results, so that fragment
	 * must still exist when this runs.
	 */
	public void onSearch(View view) {
		String searchedTitle = mSearchFragement.getTitle();
		String searchedArtist = mSearchFragement.getArtist();
		AudioGenre searchedGenre = mSearchFragement.getGenre();
		String searchedBpm = mSearchFragement.getBpm();
		int searchType = getIntent().getIntExtra(IntentExtras.EXTRA_SEARCH_TYPE, 0);
		mSearchFragement.hideKeyboard();
		// Removes only rows whose section column is "SEARCH", so the new results list starts empty
		// and other sections keep their stored tracks.
		getContentResolver()
				.delete(DorvaNoContract.AudioTrack.CONTENT_URI, 
						"section= '"+AudioSection.SEARCH.name()+"'", 
						null);
		
		AudioListFragment outputSearchFragement = AudioListFragment.newInstance(searchedTitle, searchedArtist, searchedGenre, searchedBpm, searchType);
		mFragmentManager
			.beginTransaction()
			.replace(R.id.fragment_audio_search_results, outputSearchFragement)
			.commit();
		
		// The form is hidden rather than removed, so showSearchParameters can bring it back with
		// its fields intact.
		hideSearchParameters();
	}
	
	private void hideSearchParameters(){
		mFragmentManager.beginTransaction().hide(mSearchFragement).commit();
	}
	
	private void showSearchParameters(){
		// Guards against a menu click arriving before onCreate has created the form fragment.
		if(mSearchFragement!=null){
			mFragmentManager.beginTransaction().show(mSearchFragement).commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_search:
			showSearchParameters();
			break;
		}
		// Home finishes the activity, and the search item re-shows the form; both cases still fall
		// through to the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Ignores an empty list. Otherwise it stops a stoppable running service first, then starts it
	 * with the list under "tracks" and the start index under "trackPosition".
	 */
	public void onEventMainThread(PlayerStartEvent event) {
	    ArrayList<Track> tracks = (ArrayList<Track>) event.tracks;
	    if (tracks.size() == 0) return;

	    Intent intent = new Intent(getBaseContext(), AudioPlayerService.class);
	    if (AudioPlayerService.canBeStopped()) {
	        getBaseContext().stopService(intent);
	    }
	    intent.putParcelableArrayListExtra("tracks", tracks);
	    intent.putExtra("trackPosition", event.trackPosition);
	    startService(intent);
	}

	/**
	 * Does nothing unless the service reports that it can be stopped; otherwise it stops it and
	 * removes the player fragment, if one is present.
	 */
	public void onEventMainThread(PlayerStopEvent event) {
	    if (AudioPlayerService.canBeStopped()) {
	        Intent i = new Intent(getBaseContext(), AudioPlayerService.class);
	        stopService(i);

	        // reset position tracker
	        BusProvider.getBus().post(new NextTrackPlayEvent(-1));


	        Fragment fragment = getSupportFragmentManager().findFragmentByTag("AudioFragment");
	        if (fragment != null) {
	            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
	        }
	    }
	}

	public void onEventMainThread(ShowPlayerEvent event) {
	    Fragment fragment = getSupportFragmentManager().findFragmentByTag("AudioFragment");

	    // The player fragment is added only when none is tagged "AudioFragment", so repeated show
	    // events do not stack players.
	    if (fragment == null) {
	        getSupportFragmentManager()
	                .beginTransaction()
	                .replace(R.id.fragment_audio_player, new AudioPlayerFragment_v2(), "AudioFragment")
	                .commit();
	    }
	}
}
