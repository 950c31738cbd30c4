package com.dorvano.android.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Routes every received intent to GcmService and holds a wake lock while the service starts.
 */
public class GcmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Marks an ordered broadcast as handled for its sender.
        setResultCode(Activity.RESULT_OK);
    }
}
