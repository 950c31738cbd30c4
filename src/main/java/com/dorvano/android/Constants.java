/*
 * Holds app-wide constants: Dropbox app credentials, a logging switch, integer codes for each
 * search type, and the server base address with the password-reset address built from it.
 */
package com.dorvano.android;

public class Constants {

    public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /**
     * Follows the generated debug flag, so logging is off in this release build.
     */
    public static final boolean LOG = BuildConfig.DEBUG;

    public static final int MAINSTREAM_AUDIO_SEARCH = 1;
    public static final int DANCE_AUDIO_SEARCH = 2;
    public static final int DJ_TOOLS_SEARCH = 3;
    public static final int INTROS_SEARCH = 4;
    public static final int VIDEOS_SEARCH = 5;
    public static final int THROWBACKS_SEARCH = 6;
    public static final int ALL_AUDIO_SEARCH = 0;

    public static final String BASE_URL = "https://musicpool.example/legacy/";
    public static final String RESET_PWD_URL = BASE_URL + "user/password";
}
