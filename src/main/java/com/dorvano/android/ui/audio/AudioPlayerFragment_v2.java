/*
 * Drives a mini player bar through static calls on AudioPlayerService and mirrors the player's
 * state from bus events. TrackDurationEvent sets the seek bar's range. Progress and buffering
 * events then fill its primary and secondary progress, and a TrackInfoUpdateEvent resets both for
 * the new track. Player state changes swap the play/pause icon and repost the notification using
 * the last title and artist. Dragging the seek bar pauses playback while the user seeks and
 * restarts it afterwards only if it was playing before.
 */
package com.dorvano.android.ui.audio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvano.android.BusProvider;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.model.Track;
import com.dorvano.android.ui.NotificationUtils;
import com.dorvano.android.ui.audio.event.PlayerBufferingEvent;
import com.dorvano.android.ui.audio.event.PlayerProgressEvent;
import com.dorvano.android.ui.audio.event.PlayerStateChangedEvent;
import com.dorvano.android.ui.audio.event.TrackDurationEvent;
import com.dorvano.android.ui.audio.event.TrackInfoUpdateEvent;

public class AudioPlayerFragment_v2 extends Fragment {

    private ImageButton btnPlay;
    private ImageButton btnDetails;
    private SeekBar progress;
    private TextView tvTitle;
    private TextView tvArtist;

    private String artist;
    private String title;

    private int trackPosition;
    private int totalDuration;
    private Track track;

    /**
     * Toggles playback according to the service's current paused state.
     */
    private View.OnClickListener onPlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AudioPlayerService.isPaused()) {
                AudioPlayerService.play();
            } else {
                AudioPlayerService.pause();
            }
        }
    };
    private View.OnClickListener onDetailsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes the track from the last TrackInfoUpdateEvent, which is null until that event
            // has arrived.
            Intent intent = new Intent(getActivity(), AudioDetailsActivity.class);
            intent.putExtra(IntentExtras.EXTRA_AUDIO_TRACK, track);
            getActivity().startActivity(intent);
        }
    };
    private SeekBar.OnSeekBarChangeListener onSeekChangedListener = new SeekBar.OnSeekBarChangeListener() {

        // Per-drag state: whether playback was paused when the drag began, and whether a drag is
        // in progress.
        private boolean isPausedBefore = false;
        private boolean isTouchTracking = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Programmatic setProgress calls from progress events also land here; only during a
            // user drag does the position get sent to the service.
            if (isTouchTracking) {
                AudioPlayerService.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isTouchTracking = true;
            // Remembers the paused state first so that releasing the bar does not start a track
            // the user had paused.
            isPausedBefore = AudioPlayerService.isPaused();
            AudioPlayerService.pause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!isPausedBefore) {
                AudioPlayerService.play();
            }
            isTouchTracking = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio_player, container,
                false);
        btnPlay = (ImageButton) v.findViewById(R.id.player_btn_play);
        btnDetails = (ImageButton) v.findViewById(R.id.player_btn_details);
        progress = (SeekBar) v.findViewById(R.id.player_progress);
        tvTitle = (TextView) v.findViewById(R.id.player_tv_title);
        tvArtist = (TextView) v.findViewById(R.id.player_tv_artist);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance keeps fields such as track, artist and totalDuration across
        // configuration changes.
        setRetainInstance(true);

        btnPlay.setOnClickListener(onPlayClickListener);
        btnDetails.setOnClickListener(onDetailsClickListener);
        // callback for handling seekbar changes
        progress.setOnSeekBarChangeListener(onSeekChangedListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);
        // Called after registering, so any bus events this call causes can reach this fragment.
        AudioPlayerService.resumePlayerUI();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(TrackInfoUpdateEvent data) {
        artist = data.artist;
        title = data.title;
        tvTitle.setText(title);
        tvArtist.setText(artist);
        trackPosition = data.trackPosition;
        track = data.track;
        // A new track starts with both played and buffered progress at zero.
        progress.setProgress(0);
        progress.setSecondaryProgress(0);
    }

    public void onEventMainThread(PlayerProgressEvent event) {
        progress.setProgress(event.progress);
    }

    public void onEventMainThread(PlayerBufferingEvent event) {
        // buffer is reported in percent of the total duration
        int buffered = totalDuration * event.buffer / 100;
        progress.setSecondaryProgress(buffered);
    }

    public void onEventMainThread(TrackDurationEvent event) {
        totalDuration = event.duration;
        // The seek bar's range becomes the track duration, so progress and seek values use the
        // duration's units.
        progress.setProgress(0);
        progress.setMax(totalDuration);
    }

    public void onEventMainThread(PlayerStateChangedEvent event) {
        changePlayerUIState();
    }

    /**
     * Repaints the play button and replaces the notification under the service's id; the last flag
     * passed to createNotification is whether playback is paused.
     */
    private void changePlayerUIState() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat
                .from(getActivity());

        if (AudioPlayerService.isPaused()) {
            // update playerbar UI
            btnPlay.setImageResource(R.drawable.ic_play_btn);
            // update notification bar UI
            notificationManager.notify(AudioPlayerService.NOTIFICATION_ID,
                    NotificationUtils.createNotification(getActivity(), artist,
                            title, true));

        } else {
            // update playerbar UI
            btnPlay.setImageResource(R.drawable.ic_pause_btn);
            // update notification bar UI
            notificationManager.notify(AudioPlayerService.NOTIFICATION_ID,
                    NotificationUtils.createNotification(getActivity(), artist,
                            title, false));
        }
    }
}
