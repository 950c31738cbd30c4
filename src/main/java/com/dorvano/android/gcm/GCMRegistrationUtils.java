/*
 * Registers the device for push messages and reports the registration id to the app's server.
 * registerGCM first checks for a stored id; if none is saved, a background thread gets one from
 * Google Cloud Messaging and queues a server request through Volley. The id is saved only when the
 * server answers true, so a missing or refused registration is tried again on the next call. All
 * of the state is static and shared by the thread and the listeners.
 */
package com.dorvano.android.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.VolleyQueue;

public class GCMRegistrationUtils {

    private static GoogleCloudMessaging gcm;
    private static String registrationId;
    private static RequestQueue requestQueue;

    private static Context context;

    /**
     * Resets the static state and keeps the given context, which the listeners later use to save
     * the id.
     */
    public static void registerGCM(Context context) {
        registrationId = null;
        gcm = null;

        GCMRegistrationUtils.context = context;
        requestQueue = VolleyQueue.getRequestQueue(context);

        registrationId = Prefs.getStringProperty(GCMRegistrationUtils.context, R.string.key_gcm_registration_id);

        if (TextUtils.isEmpty(registrationId)) {
            final String projectNumber = GCMRegistrationUtils.context.getString(R.string.gcm_project_number);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // register() blocks on the network, which is why this runs on its own thread.
                    if (gcm == null) gcm = GoogleCloudMessaging.getInstance(GCMRegistrationUtils.context);
                    try {
                        registrationId = gcm.register(projectNumber);
                        registerGCMAtServer();
                    } catch (Exception e) {
                        Log.e("GCM registration", "Unable to register GCM", e);
                    }
                }
            });

            thread.start();
        }
    }

    private static void registerGCMAtServer() {
        // Stops here if registration failed or returned nothing, so no request is sent without an
        // id.
        if (TextUtils.isEmpty(registrationId)) return;

        ApiHelper apiHelper = new ApiHelper(context);
        Request request = apiHelper.registerDevice(registrationId, listener, errorListener);
        requestQueue.add(request);
    }

    private static Response.Listener<Boolean> listener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            // Saves the id only when the server accepted it, so a refused registration is retried.
            if (response) {
                Prefs.setStringProperty(context, R.string.key_gcm_registration_id, registrationId);
            }
            Log.d("Debug", "Is Success: " + response);
        }
    };
    private static Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors are only logged; the id stays unsaved, so the next registerGCM call repeats
            // the whole registration.
            Log.d("Debug", "Is Error: " + error.toString());
        }
    };
}
