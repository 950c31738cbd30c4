/*
 * Builds login and logout requests. It holds no state, so the Context is passed on each call
 * rather than stored.
 */
package com.dorvano.android.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorvano.android.net.request.LoginRequest;
import com.dorvano.android.net.request.LogoutRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthApiHelper {

    /**
     * Sends the credentials as a JSON string body with POST.
     */
    public LoginRequest login(Context context, String login, String password, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        String url = "https://media.example/legacy//rest/user/login";
        JSONObject params = new JSONObject();
        try {
            params.put("username", login);
            params.put("password", password);
        } catch (JSONException e) {
            Log.e("AuthApiHelper", e.getMessage());
        }
        LoginRequest request = new LoginRequest(context, Request.Method.POST, url, params.toString(), listener, errorListener);
        return request;
    }

    /**
     * Builds no body or params here. The request gets only the Context, URL and listeners.
     */
    public LogoutRequest logout(Context context, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        String url = "https://media.example/legacy//rest/user/logout";

        LogoutRequest request = new LogoutRequest(context, url, listener, errorListener);

        return request;
    }
}
