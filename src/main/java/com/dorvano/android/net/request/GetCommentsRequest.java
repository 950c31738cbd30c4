/*
 * Posts a request for comments and stores every returned comment as a row in the local comments
 * table, reporting true once the inserts are applied. Each array element becomes one insert
 * through parseCommentRecord, and all inserts are collected in mOperations and applied in a single
 * batch after the loop. Existing comment rows are not removed here.
 */
package com.dorvano.android.net.request;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvano.android.net.HTTPUtils;
import com.dorvano.android.provider.DorvaNoContract;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCommentsRequest extends JsonRequest<Boolean> {

    private final Context context;

    final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>();

    public GetCommentsRequest(Context context, String url, String requestBody, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        this.context = context;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The reply must be a JSON array of objects; nothing is written if any element fails
            // to parse, because the batch runs only after every record is built.
            JSONArray array = new JSONArray(HTTPUtils.encode(jsonString));

            for (int i = 0; i < array.length(); i++) {
                JSONObject comment = array.getJSONObject(i);

                ContentProviderOperation commentOperation = parseCommentRecord(comment);
                mOperations.add(commentOperation);
            }
            resolver.applyBatch(DorvaNoContract.CONTENT_AUTHORITY, mOperations);

            // The flag is true on every successful parse, even for an empty array that inserts
            // nothing; failures reach the error listener instead of giving false.
            return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        } catch (RemoteException e) {
            return Response.error(new VolleyError(e));
        } catch (OperationApplicationException e) {
            return Response.error(new VolleyError(e));
        }
    }

    /**
     * Every field is required, so a missing or mistyped one throws JSONException and no partial
     * record is built. "date" takes the integer "timestamp" as is, and "image" is the picture path
     * appended to a fixed media base URL without further encoding.
     */
    private ContentProviderOperation parseCommentRecord(JSONObject jsonObject) throws JSONException {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(DorvaNoContract.Comments.CONTENT_URI);

        builder.withValue("cid", jsonObject.getInt("cid"));
        builder.withValue("pid", jsonObject.getInt("pid"));
        builder.withValue("nid", jsonObject.getInt("nid"));
        builder.withValue("name", jsonObject.getString("name"));
        builder.withValue("date", jsonObject.getInt("timestamp"));
        builder.withValue("text", jsonObject.getString("comment"));
        builder.withValue("image", "https://media.example/legacy/" + jsonObject.getString("picture"));
        builder.withValue("uid", jsonObject.getInt("uid"));
        return builder.build();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Only the cookie headers are sent; no Accept header is added here.
        return HTTPUtils.addCookies(context);
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }
}
