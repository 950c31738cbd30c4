/*
 * Signs the user in, or lets them enter as a guest, before opening MainActivity. onCreate skips
 * the form when AppUtils reports an authorized, remembered user; otherwise onLoginClick validates
 * both fields and queues a login request whose listeners either save the credentials, prefetch
 * audio and video queues, register for GCM and move on, or show a toast. The remember-me checkbox
 * writes its preference as soon as it changes.
 */
package com.dorvano.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.gcm.GCMRegistrationUtils;
import com.dorvano.android.net.AudioApiHelper;
import com.dorvano.android.net.AuthApiHelper;
import com.dorvano.android.net.VideoApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.net.request.LoginRequest;
import com.dorvano.android.ui.widget.ValidatedEditText;
import com.dorvano.android.util.AppUtils;
import com.dorvano.android.util.UIUtils;

import io.fabric.sdk.android.Fabric;

public class LoginActivity extends Activity {

    private final static String TAG = "DorvaNo Auth";

    private ValidatedEditText mUser;
    private ValidatedEditText mPassword;
    private AuthApiHelper mApiHelper;
    private RequestQueue mRequestQueue;

    /**
     * Only a true response acts; false leaves the user on the form with no message. Credentials
     * are stored before MainActivity starts, and finishing with RESULT_OK means back does not
     * return here.
     */
    final Response.Listener<Boolean> mLoginListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean isAuthorized) {
            if (isAuthorized) {
                Prefs.setStringProperty(getBaseContext(), R.string.key_username, mUser.getText().toString());
                Prefs.setStringProperty(getBaseContext(), R.string.key_password, mPassword.getText().toString());
                
                // These requests use listeners that ignore results and only log errors, so moving
                // on does not wait for them.
                mRequestQueue.add(new AudioApiHelper(getBaseContext(), queueListener, emptyErrorListener).getAudioQueue());
                mRequestQueue.add(new VideoApiHelper(getBaseContext()).getVideoQueue(emptyListener, emptyErrorListener));
                GCMRegistrationUtils.registerGCM(getApplicationContext());

                startActivity(new Intent(getBaseContext(), MainActivity.class));
                LoginActivity.this.setResult(RESULT_OK);
                LoginActivity.this.finish();
            }
        }
    };
    final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e(TAG, "Unable to login");
            // AuthFailureError means rejected credentials; any other failure gets the generic
            // processing error.
            if (volleyError instanceof AuthFailureError) {
                Toast.makeText(getBaseContext(), R.string.error_wrong_username_password, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), R.string.error_data_processing, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Both Integer listeners discard the queue size they receive.
     */
    final Response.Listener<Integer> queueListener = new Response.Listener<Integer>() {
        @Override
        public void onResponse(Integer queueSize) { }
    };

    final Response.ErrorListener emptyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) { Log.e(TAG, "Auth error", error); }
    };

    final Response.Listener<Integer> emptyListener = new Response.Listener<Integer>() {
        @Override
        public void onResponse(Integer queueSize) { }
    };

    private CheckBox.OnCheckedChangeListener onRememberCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saved on every change, even before a successful login, so it takes effect at the
            // next AppUtils.isRemember check.
            Prefs.setBooleanProperty(getBaseContext(), R.string.key_remember_me, isChecked);
        }
    };

    private View.OnClickListener onResetPwdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://djcrate.example/legacy/user/password"));
            // Without a browser, ActivityNotFoundException becomes a toast instead of a crash.
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                UIUtils.showToast(getBaseContext(), getString(R.string.error_no_browser));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_login);

        mApiHelper = new AuthApiHelper();
        mRequestQueue = VolleyQueue.getRequestQueue(getBaseContext());

        mUser = (ValidatedEditText) findViewById(R.id.edt_user);
        mPassword = (ValidatedEditText) findViewById(R.id.edt_password);

        CheckBox rememberMeCheckBox = (CheckBox) findViewById(R.id.chb_remember_me);
        TextView resetPasswordView = (TextView) findViewById(R.id.tv_reset_password);

        // Returns before the checkbox and reset link get listeners, since the activity is already
        // finishing.
        if (AppUtils.isUserAuthorized(this) && AppUtils.isRemember(this)) {
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            finish();
            return;
        }

        rememberMeCheckBox.setOnCheckedChangeListener(onRememberCheckedListener);

        resetPasswordView.setOnClickListener(onResetPwdClickListener);
    }

    public void onLoginClick(View v) {
        // Nothing is sent unless validateAll accepts both fields.
        if (ValidatedEditText.validateAll(mUser, mPassword)) {
            String user = mUser.getText().toString();
            String password = mPassword.getText().toString();

            LoginRequest loginRequest = mApiHelper.login(getBaseContext(), user, password, mLoginListener, mErrorListener);
            loginRequest.addMarker(TAG);

            mRequestQueue.add(loginRequest);
        }
    }

    public void onGuestClick(View v) {
        // Guest entry stores no credentials and does not finish, so back from MainActivity returns
        // to this form.
        GCMRegistrationUtils.registerGCM(getApplicationContext());
        startActivity(new Intent(getBaseContext(), MainActivity.class));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels pending requests tagged with TAG when the activity stops; Volley delivers no
        // response for a cancelled request.
        mRequestQueue.cancelAll(TAG);
    }

}
