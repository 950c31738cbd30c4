/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no package registry serves.
 * Only the members DorvaNo calls: it makes a registration token on this device itself instead of
 * asking Google's push service (a sign-in/push service that is not rebuilt here).
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String mPackageName;

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns a new registration token for this app and the given sender ids.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        return mPackageName + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
