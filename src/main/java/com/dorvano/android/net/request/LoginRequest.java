/*
 * Logs a user in through Volley with the method, URL and JSON body chosen by the caller.
 * parseNetworkResponse reads the session name, session id and user uid from the JSON reply and
 * saves them through Prefs under the given Context, then hands the listener true. A reply missing
 * any of those keys, or one that cannot be decoded, reaches the error listener as a ParseError
 * instead.
 */
package com.dorvano.android.net.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.net.HTTPUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request for logging in, stores the session name, session id and user id via {@link Prefs}
 *
 */
public class LoginRequest extends JsonRequest<Boolean> {

    /**
     * Used only to reach Prefs when storing the session values.
     */
    private final Context mContext;

    public LoginRequest(Context context, int method, String url, String requestBody, Response.Listener<Boolean> listener,
                        Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header; a charset name the platform cannot
            // decode throws UnsupportedEncodingException, reported below as a ParseError.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            jsonString = HTTPUtils.encode(jsonString);
            JSONObject object = new JSONObject(jsonString);
            // All four reads, including the nested user object's integer uid, finish before any
            // Prefs write, so a reply that fails here stores nothing.
            String session_name = object.getString(Tags.SESSION_NAME);
            String sessid = object.getString(Tags.SESSION_ID);
            JSONObject userProps = object.getJSONObject(Tags.USER);
            int uid = userProps.getInt(Tags.UID);
            Prefs.setIntProperty(mContext, R.string.key_uid, uid);
            Prefs.setStringProperty(mContext, R.string.key_session_id, sessid);
            Prefs.setStringProperty(mContext, R.string.key_session_name, session_name);

            // The delivered value is always true; failures travel only through the error listener.
            return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    private interface Tags {
        String USER = "user";
        String UID = "uid";
        String SESSION_NAME = "session_name";
        String SESSION_ID = "sessid";
    }
}
