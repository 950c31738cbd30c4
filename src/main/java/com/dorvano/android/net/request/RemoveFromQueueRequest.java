/*
 * Posts a removal from the server-side queue with the session cookies and turns the integer result
 * field of the JSON reply into a boolean for the listener.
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
 * The result is true only when result equals 100, and any other integer gives false. A missing or
 * non-integer result gives a ParseError.
 */
public class RemoveFromQueueRequest extends JsonRequest<Boolean> {

    private final Context mContext;

    public RemoveFromQueueRequest(Context context, String url, String requestBody, Response.Listener<Boolean> listener,
                                  Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            // The decoded text is parsed directly, with none of the HTTPUtils.encode pass the
            // other requests in this package apply.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject object = new JSONObject(jsonString);
            int result = object.getInt("result");
            return Response.success(result == 100, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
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
