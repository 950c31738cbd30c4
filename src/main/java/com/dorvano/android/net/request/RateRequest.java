/*
 * Posts a rating for a video clip with the session cookies and an Accept: application/json header.
 * It then reads the integer rating field from the JSON reply and hands the listener that value
 * divided by 20. Decoding or JSON failures, including a missing or non-numeric rating, reach the
 * error listener as a ParseError.
 */
package com.dorvano.android.net.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvano.android.net.HTTPUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request for rating a video clip; the response contains the clip rating
 *
 */
public class RateRequest extends JsonRequest<Integer> {

    /**
     * Kept only for building the cookie headers.
     */
    private final Context mContext;

    public RateRequest(Context context, String url, String requestBody, Response.Listener<Integer> listener,
                       Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            jsonString = HTTPUtils.encode(jsonString);
            JSONObject object = new JSONObject(jsonString);
            int result = object.getInt("rating");
            // Integer division truncates: 80 becomes 4, 99 also becomes 4, and anything below 20
            // becomes 0.
            result = result / 20;
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The returned map is changed in place, so addCookies must hand back a modifiable map.
        Map<String, String> headers = HTTPUtils.addCookies(mContext);
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // The caller's request body has to be form-encoded text to match this content type.
        return "application/x-www-form-urlencoded";
    }
}
