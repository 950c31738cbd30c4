/*
 * Collects the string keys for values passed in intents between components, and the integer codes
 * a service uses to report playback events. Senders and receivers must both use these constants so
 * that the keys and codes match.
 */
package com.dorvano.android;

public class IntentExtras {
    //Player actions
    public static final String AUDIO_PLAYER_ACTION = "com.dorvano.audio.player.ACTION";

    //Service extras
    public static final String EXTRA_AUDIO_TRACK = "EXTRA_AUDIO_TRACK";
    public static final String EXTRA_AUIDO_TRACK_ID = "EXTRA_AUDIO_TRACK_ID";
    /**
     * Components match on the value string, not on the constant name, so a value that differs from
     * its name is harmless as long as both sides use the constant.
     */
    public static final String EXTRA_AUDIO_TRACK_REWIND_POSITION = "EXTRA_REWIND_POSITION";
    public static final String EXTRA_AUDIO_SERVICE_MESSENGER = "EXTRA_AUDIO_MESSENGER";
    public static final String EXTRA_PLAYING_SECTION = "EXTRA_PLAYING_SECTION";
    public static final String EXTRA_CURRENT_SECTION = "EXTRA_CURRENT_SECTION";
    public static final String EXTRA_SEARCH_TYPE = "EXTRA_SEARCH_TYPE";
    public static final String EXTRA_IS_SEARCH = "EXTRA_IS_SEARCH";

    public static final String EXTRA_NID = "EXTRA_NID";
    public static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";
    public static final String EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL";

    //Service messages
    public static final int EXTRA_AUDIO_PLAY_PROGRESS = 1000;
    public static final int EXTRA_AUDIO_STREAM_PROGRESS = 1001;
    public static final int EXTRA_AUDIO_TRACK_DURATION = 1002;
    public static final int EXTRA_AUDIO_SERVICE_STOPPED = 1003;
    public static final int EXTRA_AUDIO_TRACK_FINISHED = 1004;
}
