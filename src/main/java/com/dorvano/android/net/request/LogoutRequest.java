/*
 * Logs the current session out with a bodiless POST that carries the cookie headers from
 * HTTPUtils.addCookies, and reports whether the server answered with status 200.
 */
package com.dorvano.android.net.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvano.android.net.HTTPUtils;

import java.util.Map;

/**
 * Volley request for logging out; succeeds with true when the server answers with status 200
 *
 */
public class LogoutRequest extends JsonRequest<Boolean> {

    private final Context mContext;

    public LogoutRequest(Context context, String url, Response.Listener<Boolean> listener,
                         Response.ErrorListener errorListener) {
        // A null body makes JsonRequest send no payload.
        super(Method.POST, url, null, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse networkResponse) {
        // Volley normally routes statuses outside 200–299 to the error listener, so false here
        // means some other success status, such as 204.
        return Response.success(networkResponse.statusCode == 200,
                HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return HTTPUtils.addCookies(mContext);
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=utf-8";
    }
}
