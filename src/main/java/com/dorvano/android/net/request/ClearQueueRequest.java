/*
 * Posts a clearing request and reports success by looking for a fixed confirmation phrase in the
 * reply instead of parsing JSON. It attaches the session cookies and an Accept header and sends
 * the given body as form data.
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

public class ClearQueueRequest extends JsonRequest<Boolean> {

    private final Context mContext;

    public ClearQueueRequest(Context context, String url, String requestBody, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = HTTPUtils.encode(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));

            // The match is a case-sensitive substring test on the processed text, so any reply
            // without the exact phrase, including a JSON error object, gives false rather than an
            // error; only a charset failure reaches the error listener.
            final boolean success = jsonString.contains("All Favorites are removed");

            return Response.success(success, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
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
