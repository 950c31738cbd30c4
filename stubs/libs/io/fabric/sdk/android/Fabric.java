/*
 * Stand-in for Fabric's kit loader, which no package registry serves. Crash reporting is a remote
 * service that is not rebuilt here, so starting the kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
