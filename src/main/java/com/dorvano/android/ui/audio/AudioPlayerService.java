package com.dorvano.android.ui.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.dorvano.android.BusProvider;
import com.dorvano.android.model.Track;
import com.dorvano.android.ui.NotificationUtils;
import com.dorvano.android.ui.audio.event.NextTrackPlayEvent;
import com.dorvano.android.ui.audio.event.PlayerBufferingEvent;
import com.dorvano.android.ui.audio.event.PlayerProgressEvent;
import com.dorvano.android.ui.audio.event.PlayerStateChangedEvent;
import com.dorvano.android.ui.audio.event.PlayerStopEvent;
import com.dorvano.android.ui.audio.event.ShowPlayerEvent;
import com.dorvano.android.ui.audio.event.TrackDurationEvent;
import com.dorvano.android.ui.audio.event.TrackInfoUpdateEvent;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Streams a list of tracks one after another, starting at the "trackPosition" extra of the
 * "tracks" list. A new start command replaces the current list. State is reported on the bus, and
 * the static methods below are safe to call when no service is running.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = "AudioPlayerService";

    /**
     * Same id as AudioPlayerFragment_v2 and AudioPlayerReceiver, so their updates replace this
     * notification.
     */
    static final int NOTIFICATION_ID = 100500;
    private static final long PROGRESS_INTERVAL = 500;

    // The running service, or null when none runs
    private static AudioPlayerService sInstance;

    private MediaPlayer mPlayer;
    private ArrayList<Track> mTracks;
    private int mTrackPosition = -1;
    // True between onPrepared and the end of the track; play, pause and seek need it.
    private boolean mPrepared;
    private boolean mPaused;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgressUpdater = new Runnable() {

        @Override
        public void run() {
            if (mPrepared && mPlayer.isPlaying()) {
                BusProvider.getBus().post(new PlayerProgressEvent(mPlayer.getCurrentPosition()));
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<Track> tracks = intent == null ? null
                : intent.getParcelableArrayListExtra("tracks");
        int position = intent == null ? -1 : intent.getIntExtra("trackPosition", 0);
        if (tracks == null || position < 0 || position >= tracks.size()) {
            Log.e(TAG, "Nothing to play at position " + position);
            if (mTracks == null) {
                // Nothing was playing before either
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        mTracks = tracks;
        playTrack(position);
        // Not restarted by the system: the list only comes with the start intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mProgressUpdater);
        mPrepared = false;
        mPlayer.release();
        stopForeground(true);
        // The fragment and the receiver post under the same id, so cancel it even when it is no
        // longer the foreground one.
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Loads the track at the given position of the current list and prepares it asynchronously;
     * playback starts in onPrepared.
     */
    private void playTrack(int position) {
        mHandler.removeCallbacks(mProgressUpdater);
        mPrepared = false;
        mPaused = false;
        mTrackPosition = position;

        Track track = mTracks.get(position);
        BusProvider.getBus().post(new TrackInfoUpdateEvent(track.getArtist(), track.getTitle(),
                position, track));
        BusProvider.getBus().post(new NextTrackPlayEvent(track.getId()));

        mPlayer.reset();
        try {
            mPlayer.setDataSource(track.getPath());
            mPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException
                | SecurityException e) {
            Log.e(TAG, "Unable to play " + track.getPath(), e);
            playNextOrStop();
        }
    }

    /**
     * Moves on to the next track of the list, or stops the player after the last one.
     */
    private void playNextOrStop() {
        mHandler.removeCallbacks(mProgressUpdater);
        mPrepared = false;
        if (mTrackPosition + 1 < mTracks.size()) {
            playTrack(mTrackPosition + 1);
        } else {
            // Posted while the service is still known, so the screens' canBeStopped() checks pass
            // and they remove the mini player, as AudioPlayerReceiver's close does.
            BusProvider.getBus().post(new PlayerStopEvent());
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mPaused = false;
        mp.start();

        Track track = mTracks.get(mTrackPosition);
        startForeground(NOTIFICATION_ID, NotificationUtils.createNotification(this,
                track.getArtist(), track.getTitle(), false));

        BusProvider.getBus().post(new ShowPlayerEvent());
        BusProvider.getBus().post(new TrackDurationEvent(mp.getDuration()));
        BusProvider.getBus().post(new PlayerStateChangedEvent());
        startProgressUpdates();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNextOrStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error " + what + ", " + extra);
        playNextOrStop();
        // Handled here, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        BusProvider.getBus().post(new PlayerBufferingEvent(percent));
    }

    private void startProgressUpdates() {
        mHandler.removeCallbacks(mProgressUpdater);
        mHandler.post(mProgressUpdater);
    }

    private void updateNotification() {
        Track track = mTracks.get(mTrackPosition);
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID,
                NotificationUtils.createNotification(this, track.getArtist(), track.getTitle(),
                        mPaused));
    }

    private void resume() {
        mPlayer.start();
        mPaused = false;
        startProgressUpdates();
        updateNotification();
        BusProvider.getBus().post(new PlayerStateChangedEvent());
    }

    private void suspend() {
        mPlayer.pause();
        mPaused = true;
        mHandler.removeCallbacks(mProgressUpdater);
        updateNotification();
        BusProvider.getBus().post(new PlayerStateChangedEvent());
    }

    /**
     * True when a track is prepared, so play, pause and seekTo take effect.
     */
    public static boolean isReady() {
        return sInstance != null && sInstance.mPrepared;
    }

    public static boolean isPlaying() {
        return isReady() && sInstance.mPlayer.isPlaying();
    }

    public static boolean isPaused() {
        return isReady() && sInstance.mPaused;
    }

    /**
     * Resumes a paused track. Does nothing when not ready or already playing.
     */
    public static void play() {
        if (isReady() && !sInstance.mPlayer.isPlaying()) {
            sInstance.resume();
        }
    }

    /**
     * Pauses the playing track. Does nothing when not ready or not playing.
     */
    public static void pause() {
        if (isPlaying()) {
            sInstance.suspend();
        }
    }

    /**
     * @param position milliseconds from the start of the track
     */
    public static void seekTo(int position) {
        if (isReady()) {
            sInstance.mPlayer.seekTo(position);
        }
    }

    /**
     * True while a service instance runs, whether or not its track is prepared yet.
     */
    public static boolean canBeStopped() {
        return sInstance != null;
    }

    /**
     * A copy of the running list; empty when no service runs.
     */
    public static ArrayList<Track> getCurrentTracks() {
        if (sInstance == null || sInstance.mTracks == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(sInstance.mTracks);
    }

    /**
     * Position in getCurrentTracks(), or -1 when no service runs.
     */
    public static int getCurrentTrackPosition() {
        if (sInstance == null || sInstance.mTracks == null) {
            return -1;
        }
        return sInstance.mTrackPosition;
    }

    /**
     * Id of the loaded track (prepared or not), or -1 when no service runs.
     */
    public static int getCurrentTrackId() {
        if (sInstance == null || sInstance.mTracks == null) {
            return -1;
        }
        return sInstance.mTracks.get(sInstance.mTrackPosition).getId();
    }

    /**
     * Posts the current state again for a mini player that has just registered on the bus.
     */
    public static void resumePlayerUI() {
        if (!isReady()) {
            return;
        }
        AudioPlayerService service = sInstance;
        Track track = service.mTracks.get(service.mTrackPosition);
        BusProvider.getBus().post(new TrackInfoUpdateEvent(track.getArtist(), track.getTitle(),
                service.mTrackPosition, track));
        BusProvider.getBus().post(new TrackDurationEvent(service.mPlayer.getDuration()));
        BusProvider.getBus().post(new PlayerProgressEvent(service.mPlayer.getCurrentPosition()));
        BusProvider.getBus().post(new PlayerStateChangedEvent());
        BusProvider.getBus().post(new NextTrackPlayEvent(track.getId()));
    }
}
