/*
 * Static helpers that read the stored sign-in state through Prefs and convert density-independent
 * pixels to screen pixels.
 */
package com.dorvano.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;

import com.dorvano.android.Prefs;
import com.dorvano.android.R;

public class AppUtils {

    /**
     * A user is signed in while a session name and id are stored.
     */
    public static boolean isUserAuthorized(Context context) {
        // Both values must be non-empty; TextUtils.isEmpty treats null and "" alike, so a missing
        // key counts as signed out.
        return !TextUtils.isEmpty(Prefs.getStringProperty(context, R.string.key_session_id))
                && !TextUtils.isEmpty(Prefs.getStringProperty(context, R.string.key_session_name));
    }

    public static boolean isRemember(Context context) {
        return Prefs.getBooleanProperty(context, R.string.key_remember_me);
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates the float from applyDimension, e.g. 10 dp at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
