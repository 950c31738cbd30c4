/*
 * Fetches the user's audio queue and replaces the locally stored audio queue with it.
 * parseNetworkResponse first checks the reply's "result" code, which can clear the queue outright;
 * otherwise it gathers the reply's object-valued entries, turns each one that has a download file
 * into a track insert plus a matching queue insert, deletes the old audio queue rows and applies
 * both batches. parseAudioQueueRecord fills the two operation lists held as fields as a side
 * effect, and readValue pulls single values out of nested field arrays.
 */
package com.dorvano.android.net.request;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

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
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioQueueRequest extends JsonRequest<Integer> {

    private final Context mContext;
    /**
     * Both lists are filled while the reply is parsed and applied afterwards; queueOperations gets
     * an entry only for records that also produced an audio insert.
     */
    final ArrayList<ContentProviderOperation> audioOperations = new ArrayList<>();
    final ArrayList<ContentProviderOperation> queueOperations = new ArrayList<>();

    public AudioQueueRequest(Context context, String url, String requestBody, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        try {
            ContentResolver resolver = mContext.getContentResolver();
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // optInt gives 0 when "result" is absent or not numeric, so a plain track map
                // falls through to the parsing below; only a result of 301 clears the audio queue
                // and reports 0 tracks.
                final int statusCode = jsonObject.optInt("result");
                if (statusCode == 301) {
                    resolver.delete(DorvaNoContract.Queue.CONTENT_URI, "content_type = 'audio'", null);
                    return Response.success(0, HttpHeaderParser.parseCacheHeaders(response));
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object, such as an error page, keeps the local audio
                // queue.
                return Response.error(new ParseError(e));
            }

            // The reply is parsed a second time here: every key whose value is a JSON object
            // becomes one array element, so {"result":1,"a":{...},"b":{...}} yields two tracks and
            // the non-object "result" entry is dropped.
            JSONArray array = convertStringResponse(jsonString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject audioTrack = array.getJSONObject(i);
                ContentProviderOperation audioTrackOperation = parseAudioQueueRecord(audioTrack);
                if (audioTrackOperation != null) {
                    audioOperations.add(audioTrackOperation);
                }
            }
            // Old audio rows are removed only after every record has parsed, so a parse failure
            // above keeps the existing queue; track rows are inserted before queue rows, in two
            // separate batches.
            resolver.delete(DorvaNoContract.Queue.CONTENT_URI, "content_type = 'audio'", null);
            resolver.applyBatch(DorvaNoContract.CONTENT_AUTHORITY, audioOperations);
            resolver.applyBatch(DorvaNoContract.CONTENT_AUTHORITY, queueOperations);

            // The count covers every object entry, including ones skipped for lacking a download
            // file, so it can exceed the number of rows inserted.
            return Response.success(array.length(), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        } catch (RemoteException e) {
            return Response.error(new VolleyError(e));
        } catch (OperationApplicationException e) {
            return Response.error(new VolleyError(e));
        } catch (MalformedURLException e) {
            return Response.error(new ParseError(e));
        } catch (URISyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    // Collects the object-valued entries of the response object into an array.
    private JSONArray convertStringResponse(String data) {

        JSONArray jArray = new JSONArray();

        // On a JSON error the stack trace is printed and the entries collected so far are
        // returned, possibly none, instead of throwing.
        try {

            JSONObject jObject = new JSONObject(data);

            Iterator<String> keys = jObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                if (jObject.get(key) instanceof JSONObject) {
                    JSONObject object = new JSONObject(jObject.get(key).toString());
                    jArray.put(object);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jArray;
    }

    /**
     * Returns null, adding nothing to either list, when the record has no "field_downloadfile"
     * array; otherwise the queue insert is added to queueOperations before the track insert is
     * returned. A missing or non-integer "nid" throws and fails the whole response.
     */
    private ContentProviderOperation parseAudioQueueRecord(JSONObject jsonObject) throws JSONException, MalformedURLException, URISyntaxException {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(DorvaNoContract.AudioTrack.CONTENT_URI);

        JSONArray jsonArray;
        if ((jsonArray = jsonObject.optJSONArray(Tags.DOWNLOAD_FILE)) == null) {
            return null;
        }
        // Only the first download file is used; an empty array throws JSONException, and a missing
        // "filepath" gives an empty string, so the path is built from the base URL alone.
        String filePath = jsonArray.getJSONObject(0).optString("filepath");

        builder.withValue("trackId", jsonObject.getInt("nid"));
        builder.withValue("title", jsonObject.optString("title"));
        builder.withValue("artist", readValue(jsonObject, Tags.ARTIST));
        builder.withValue("genre", readValue(jsonObject, Tags.GENRE));
        builder.withValue("path",
                HTTPUtils.encodeUrl("https://media.example/legacy/" + filePath));
        builder.withValue("rating", 0);
        builder.withValue("bpm", readValue(jsonObject, Tags.BPM));
        builder.withValue("label", readValue(jsonObject, Tags.LABEL));
        builder.withValue("key", readValue(jsonObject, Tags.KEY));
        ContentProviderOperation.Builder queueOperation =
                ContentProviderOperation.newInsert(DorvaNoContract.Queue.CONTENT_URI);
        queueOperation.withValue("content_id", jsonObject.getInt("nid"));
        queueOperation.withValue("content_type", "audio");
        queueOperations.add(queueOperation.build());
        return builder.build();
    }

    /**
     * Reads parent[tag][0].value, so {"field_bpm":[{"value":"128"}]} gives "128"; a missing tag,
     * an empty array or an absent "value" is logged and gives null, which is stored as that column
     * instead of failing the record.
     */
    private String readValue(JSONObject parent, String tag) {
        String value = null;
        try {
            JSONArray jsonArray = parent.getJSONArray(tag);
            JSONObject object = jsonArray.getJSONObject(0);
            value = object.getString("value");
        } catch (JSONException e) {
            Log.e("DorvaNo", e.getMessage());
        }
        return value;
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

    private interface Tags {
        String DOWNLOAD_FILE = "field_downloadfile";
        String BPM = "field_bpm";
        String ARTIST = "field_artist";
        String GENRE = "field_genre";
        String LABEL = "field_label";
        String KEY = "field_key";
    }
}
