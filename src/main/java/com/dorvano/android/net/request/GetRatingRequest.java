/*
 * Posts a rating lookup and packs the reply's average and the user's own rating state into a
 * Bundle for the listener. It sends the session cookies, an Accept header and a form-encoded body.
 */
package com.dorvano.android.net.request;

import android.content.Context;
import android.os.Bundle;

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

public class GetRatingRequest extends JsonRequest<Bundle> {

    private final Context mContext;

    public GetRatingRequest(Context context, String url, String requestBody, Response.Listener<Bundle> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<Bundle> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = HTTPUtils.encode(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));

            JSONObject jsonObject = new JSONObject(jsonString);

            // "average" is required and read as an int, so a missing value fails as a ParseError;
            // org.json also converts numeric strings, and a fractional average such as 3.5 is
            // truncated to 3.
            final int result = jsonObject.getInt("average");
            // "value" is optional: absent or non-numeric gives 0, and only a positive value sets
            // is_rated, so "value":4 gives true and "value":0 gives false.
            final int isRated = jsonObject.optInt("value");

            // Listeners read the Bundle keys "result" (the average) and "is_rated".
            Bundle bundle = new Bundle();
            bundle.putInt("result", result);
            bundle.putBoolean("is_rated", isRated > 0);

            return Response.success(bundle, HttpHeaderParser.parseCacheHeaders(response));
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
