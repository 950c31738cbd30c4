/*
 * Hosts a child frame that shows either the audio queue or the video queue, plus a clear action
 * for the queue that is showing. The audio queue is shown first once the activity exists. Checking
 * or unchecking the video radio button swaps the child fragment. The clear menu item posts an
 * event on the shared bus, and the music button's state decides which queue the event names.
 */
package com.dorvano.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.dorvano.android.BusProvider;
import com.dorvano.android.R;
import com.dorvano.android.ui.audio.AudioQueueFragment;
import com.dorvano.android.ui.video.VideoQueueFragment;

public class QueuesFragment extends Fragment {

    private CompoundButton.OnCheckedChangeListener changeListener;
    private RadioButton btnVideo;
    private RadioButton btnMusic;

    public QueuesFragment() {
        // Only the video button gets this listener, so the swap happens whenever it changes state;
        // when it turns unchecked, for example because music was picked, the audio queue is shown.
        changeListener = (buttonView, isChecked) -> switchFragment(isChecked ? VideoQueueFragment.newInstance() : AudioQueueFragment.newInstance());

    }

    public static QueuesFragment newInstance() {
        return new QueuesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_queues, null);
        btnMusic = (RadioButton) view.findViewById(R.id.btn_music);
        btnVideo = (RadioButton) view.findViewById(R.id.btn_video);
        btnVideo.setOnCheckedChangeListener(changeListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Puts the audio queue in the frame before any button change has fired.
        switchFragment(AudioQueueFragment.newInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear) {
            // The event names the music queue when music is checked and the video queue otherwise,
            // so the choice follows the button state rather than the child fragment being shown.
            boolean isMusicChecked = btnMusic.isChecked();
            BusProvider.getBus().post(isMusicChecked ? new MusicQueueClearedEvent() : new VideoQueueClearedEvent());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.queue_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void switchFragment(Fragment fragment) {
        // replace removes any child already in the frame, so only one queue fragment is shown at a
        // time.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.queues_frame, fragment)
                .commit();

    }

    public class MusicQueueClearedEvent {

    }

    public class VideoQueueClearedEvent {

    }

}
