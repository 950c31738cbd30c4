package com.dorvano.android.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dorvano.android.R;
import com.dorvano.android.ui.audio.AudioPlayerReceiver;
import com.dorvano.android.ui.audio.PlayerActions;

/**
 * Builds the audio playback notification. Its buttons send PlayerActions to AudioPlayerReceiver.
 */
public class NotificationUtils {

    /**
     * One request code per PendingIntent. The action intents differ only in their extras, so
     * without distinct codes they would share a single PendingIntent.
     */
    private static final int REQUEST_CONTENT = 0;
    private static final int REQUEST_PLAY = 1;
    private static final int REQUEST_NEXT = 2;
    private static final int REQUEST_CLOSE = 3;

    /**
     * @param isPaused true shows a play button, false a pause button
     */
    public static Notification createNotification(Context context, String artist, String title,
                                                  boolean isPaused) {
        Intent intentMain = new Intent(context, MainActivity.class);
        // Brings back the existing MainActivity instead of stacking a new one.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CONTENT,
                intentMain, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(artist)
                .setOngoing(true)
                .setContentIntent(contentIntent);

        if (isPaused) {
            builder.addAction(R.drawable.ic_play_btn, context.getString(R.string.text_play),
                    createActionIntent(context, PlayerActions.PLAY, REQUEST_PLAY));
        } else {
            builder.addAction(R.drawable.ic_pause_btn, context.getString(R.string.text_pause),
                    createActionIntent(context, PlayerActions.PLAY, REQUEST_PLAY));
        }
        builder.addAction(R.drawable.ic_next_btn, context.getString(R.string.text_next),
                createActionIntent(context, PlayerActions.NEXT, REQUEST_NEXT));
        builder.addAction(R.drawable.ic_close_btn, context.getString(R.string.text_close),
                createActionIntent(context, PlayerActions.CLOSE, REQUEST_CLOSE));

        return builder.build();
    }

    private static PendingIntent createActionIntent(Context context, PlayerActions action,
                                                    int requestCode) {
        Intent intent = new Intent(context, AudioPlayerReceiver.class);
        // AudioPlayerReceiver reads the action back as an ordinal of PlayerActions.
        intent.putExtra("actionId", action.ordinal());
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
