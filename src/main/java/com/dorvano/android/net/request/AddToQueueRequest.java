/*
 * Asks the server to queue one content item and, once the reply parses, copies the addition into
 * the local queue table and announces it on the app's event bus. The item id and type given to the
 * constructor are used only for that local insert, and the listener receives the server's integer
 * result.
 */
package com.dorvano.android.net.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvano.android.BusProvider;
import com.dorvano.android.net.HTTPUtils;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.audio.event.DataUpdatedEvent;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToQueueRequest extends JsonRequest<Integer> {
    private final Context mContext;
    private int id;
    private String type;
    Response.Listener<Integer> mListener;

    /**
     * id and type are not sent by this class; they should match what the requestBody asks the
     * server to queue, because they are written locally as the queue row's content_id and
     * content_type.
     */
    public AddToQueueRequest(Context context, int id, String type, String url, String requestBody, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        mListener = listener;
        mContext = context;
        this.id = id;
        this.type = type;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = HTTPUtils.encode(new String(response.data, HttpHeaderParser.parseCharset(response.headers)));
            JSONObject jsonObject = new JSONObject(jsonString);
            // A reply without an integer "result" throws here, before any local write, so a
            // malformed reply leaves the queue table untouched and reaches the error listener as a
            // ParseError.
            int result = jsonObject.getInt("result");

            // The local row is inserted whatever value result holds; with a null context the
            // insert is skipped, but the DataUpdatedEvent below is still posted.
            if (mContext != null) {
                ContentResolver contentResolver = mContext.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("content_id", id);
                values.put("content_type", type);
                contentResolver.insert(DorvaNoContract.Queue.CONTENT_URI, values);
            }
            BusProvider.getBus().post(new DataUpdatedEvent());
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
