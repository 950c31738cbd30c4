/*
 * Sends a POST whose body is declared as form fields and turns the JSON reply into a Boolean for
 * the listener. The raw bytes are decoded with the charset from the response headers and passed
 * through HTTPUtils.encode before parsing. A bad charset, invalid JSON, or a missing or
 * non-numeric "status" becomes a ParseError for the error listener.
 */
package com.dorvano.android.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvano.android.net.HTTPUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's push token; true when the reply's "status" is 1.
 */
public class RegisterDeviceRequest extends JsonRequest<Boolean> {

    public RegisterDeviceRequest(String url, String requestBody, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        // The caller's requestBody string is sent as it stands, under the content type set below.
        super(Method.POST, url, requestBody, listener, errorListener);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = HTTPUtils.encode(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
            JSONObject jsonObject = new JSONObject(jsonString);
            // Any status other than 1, for example 0 or 2, is a successful false rather than an
            // error; the cache headers go with it so Volley can apply its cache rules.
            return Response.success(jsonObject.getInt("status") == 1, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public String getBodyContentType() {
        // Replaces JsonRequest's JSON content type, so the server reads requestBody as url-encoded
        // form fields.
        return "application/x-www-form-urlencoded";
    }
}
