/*
 * Posts a form body asking for related tracks, with the session cookies attached. The listener
 * gets the reply as text after the HTTPUtils.encode pass, and no JSON parsing happens here. Only a
 * charset the platform cannot decode turns into an error; any body, even an empty one, succeeds.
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

/**
 * Volley request for related tracks; delivers the raw response text
 *
 */
public class RelatedTracksRequest extends JsonRequest<String> {

    /**
     * Kept only for building the cookie headers.
     */
    private final Context mContext;

    public RelatedTracksRequest(Context context, String url, String requestBody,
                                Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            String jsonString = new String(networkResponse.data,
                    HttpHeaderParser.parseCharset(networkResponse.headers));
            jsonString = HTTPUtils.encode(jsonString);
            // Malformed JSON is not detected at this stage and only surfaces when the listener
            // parses the text.
            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return HTTPUtils.addCookies(mContext);
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }
}
