/*
 * Handles broadcasts from the player's notification buttons. The int extra "actionId" is taken as
 * an ordinal of PlayerActions. PLAY toggles playback and reposts the notification. NEXT stops the
 * service and starts it again with the same track list at the following position. CLOSE stops the
 * service and posts PlayerStopEvent.
 */
package com.dorvano.android.ui.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.dorvano.android.BusProvider;
import com.dorvano.android.model.Track;
import com.dorvano.android.ui.NotificationUtils;
import com.dorvano.android.ui.audio.event.PlayerStopEvent;

import java.util.ArrayList;

public class AudioPlayerReceiver extends BroadcastReceiver {

    // Context of the last received broadcast
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Kept in a field for the helper methods below; it is only meant for use during this
        // onReceive call.
        this.context = context;
        int actionId = intent.getIntExtra("actionId", -1);
        processAction(actionId);
    }

    private void processAction(int actionId) {
        PlayerActions[] actions = PlayerActions.values();
        // actionId must be a valid PlayerActions ordinal; actions without a case are ignored.
        switch (actions[actionId]) {
            case PLAY:
                resumeOrPausePlayer();
                break;
            case NEXT:
                playNextTrack();
                break;
            case CLOSE:
                closePlayer();
                break;

        }
    }

    private void resumeOrPausePlayer() {
        // get currentTrack
        NotificationManagerCompat notificationManager = NotificationManagerCompat
                .from(context);

        // The current track is looked up in the service's list by its current position.
        Track currentTrack = AudioPlayerService.getCurrentTracks().get(
                AudioPlayerService.getCurrentTrackPosition());
        String artist = currentTrack.getArtist();
        String title = currentTrack.getTitle();

        if (AudioPlayerService.isPaused()) {
            AudioPlayerService.play();
            notificationManager.notify(AudioPlayerService.NOTIFICATION_ID,
                    NotificationUtils
                            .createNotification(context, artist, title, false));

        } else {
            // When the player is neither paused nor playing, nothing changes.
            if (AudioPlayerService.isPlaying()) {
                AudioPlayerService.pause();
                notificationManager.notify(AudioPlayerService.NOTIFICATION_ID,
                        NotificationUtils.createNotification(context, artist,
                                title, true));
            }
        }
    }

    private void playNextTrack() {
        if (!AudioPlayerService.isReady()) {
            return;
        }
        ArrayList<Track> currentTracks = AudioPlayerService.getCurrentTracks();
        int currentTrackPosition = AudioPlayerService.getCurrentTrackPosition();
        // With 6 tracks at position 4, the next position is 5 and 5 ≤ 5, so the service restarts.
        // At position 5 the next position is 6, and the player is only closed.
        currentTrackPosition++;

        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.putParcelableArrayListExtra("tracks",
                currentTracks);
        intent.putExtra("trackPosition",
                currentTrackPosition);

        // The current service is stopped before the restart; after the last track it stays
        // stopped.
        closePlayer();
        if (currentTracks.size() - 1 >= currentTrackPosition) {
            context.startService(intent);
        }
    }

    private void closePlayer() {
        if (AudioPlayerService.canBeStopped()) {
            Intent intent = new Intent(context, AudioPlayerService.class);
            context.stopService(intent);
            BusProvider.getBus().post(new PlayerStopEvent());
        }
    }

}
