/*
 * Posts a comment body with the session cookies attached and turns the JSON reply into one success
 * flag for the listener. Volley calls getHeaders and getBodyContentType when sending and
 * parseNetworkResponse on the reply, and the shared HTTPUtils helpers build the cookie headers and
 * pre-process the decoded text.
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

public class AddCommentRequest extends JsonRequest<Boolean> {

    private final Context mContext;

    /**
     * The request body is sent exactly as given under a form-encoded content type, so the caller
     * must pass it already encoded as form fields.
     */
    public AddCommentRequest(Context context, String url, String requestBody, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = HTTPUtils.encode(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
            JSONObject jsonObject = new JSONObject(jsonString);
            // Only a status of exactly 1 counts as success, so {"status":0} or {"status":2} gives
            // false; a missing or non-numeric status throws and reaches the error listener as a
            // ParseError.
            boolean result = jsonObject.getInt("status") == 1;

            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = HTTPUtils.addCookies(mContext);
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }
}
