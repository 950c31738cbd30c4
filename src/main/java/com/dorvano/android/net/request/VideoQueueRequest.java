/*
 * Downloads the user's video queue and mirrors it into the local content provider. The reply is
 * first tried as a JSON object, where result 301 means the stored video queue is emptied.
 * Otherwise it is parsed as an array of clips, and parseVideoQueueRecord turns each one into a
 * VideoClip insert plus a Queue insert, collected in two lists. Only after every record parses are
 * the old video queue rows deleted and the two batches applied, clips first. The listener receives
 * the number of clips, or 0 when the queue was cleared.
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
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoQueueRequest extends JsonRequest<Integer> {

    private final Context mContext;

    /**
     * Both lists are filled while parsing and consumed by applyBatch; parseVideoQueueRecord
     * appends to queueOperations as a side effect of building each clip insert.
     */
    final ArrayList<ContentProviderOperation> videoOperations = new ArrayList<>();
    final ArrayList<ContentProviderOperation> queueOperations = new ArrayList<>();
    private static final String IMAGE_PREFIX = "https://media.example/legacy/previews/thumb/";

    public VideoQueueRequest(Context context, String url, String requestBody, Response.Listener<Integer> listener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, url, requestBody, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        try {
            ContentResolver resolver = mContext.getContentResolver();
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // An array reply makes the JSONObject constructor throw; the exception is only logged,
            // so parsing falls through to the array branch below.
            try {
                JSONObject queueObject = new JSONObject(jsonString);
                // result 301 clears the locally stored video queue
                if (queueObject.optInt("result") == 301) {
                    resolver.delete(DorvaNoContract.Queue.CONTENT_URI, "content_type = 'video'", null);
                    // Returns before the array code runs, so a 301 reply inserts nothing.
                    return Response.success(0, HttpHeaderParser.parseCacheHeaders(response));
                }
            } catch (JSONException e) {
                Log.e("DorvaNo", e.getMessage(), e);
            }
            JSONArray videoQueue = new JSONArray(jsonString);

            // A JSONException in any record leaves this loop before the delete below, so a
            // malformed reply keeps the old queue intact.
            for (int i = 0; i < videoQueue.length(); i++) {
                JSONObject clip = videoQueue.getJSONObject(i);
                videoOperations.add(parseVideoQueueRecord(clip));
            }
            // Old video entries are removed first so the new queue replaces them rather than
            // adding to them; queue rows of other content types stay.
            resolver.delete(DorvaNoContract.Queue.CONTENT_URI, "content_type = 'video'", null);
            resolver.applyBatch(DorvaNoContract.CONTENT_AUTHORITY, videoOperations);
            // Queue rows are written after the clip rows they refer to by nid; the two batches are
            // separate calls, so a failure in the second leaves the first already applied.
            resolver.applyBatch(DorvaNoContract.CONTENT_AUTHORITY, queueOperations);
            return Response.success(videoQueue.length(), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        } catch (RemoteException e) {
            return Response.error(new VolleyError(e));
        } catch (OperationApplicationException e) {
            return Response.error(new VolleyError(e));
        }
    }

    /**
     * nid and a field_downloadfile array with an object as its first element are required and
     * throw JSONException when absent. title falls back to an empty string, and the four
     * descriptive fields fall back to null through readValue.
     */
    private ContentProviderOperation parseVideoQueueRecord(JSONObject clip) throws JSONException {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DorvaNoContract.VideoClip.CONTENT_URI);
        JSONArray fileArray = clip.getJSONArray("field_downloadfile");
        JSONObject fileObject = fileArray.getJSONObject(0);
        String fileName = fileObject.getString("filename");
        // The file name is used as given, spaces included: "a b" yields IMAGE_PREFIX + "a b.jpg".
        String imageURL = IMAGE_PREFIX + fileName + ".jpg";
        builder.withValue("clipId", clip.getInt("nid"));
        builder.withValue("title", clip.optString("title"));
        builder.withValue("image", imageURL);
        builder.withValue("bpm", readValue(clip, "field_bpm"));
        builder.withValue("artist", readValue(clip, "field_artist"));
        builder.withValue("label", readValue(clip, "field_label"));
        builder.withValue("genre", readValue(clip, "field_genre"));
        String fileFullName = fileObject.optString("filepath");
        // Only the last path segment is kept, spaces become %20 and .mp4 is always appended:
        // "clips/My Clip" becomes "My%20Clip.mp4" under the preview base, and a missing filepath
        // gives just ".mp4".
        String[] path = fileFullName.split("/");
        String clipPath = "https://media.example/legacy/previews/mp4short/" + path[path.length - 1].replaceAll(" ", "%20") + ".mp4";
        builder.withValue("path", clipPath);
        ContentProviderOperation.Builder queueOperation = ContentProviderOperation.newInsert(DorvaNoContract.Queue.CONTENT_URI);
        queueOperation.withValue("content_id", clip.getInt("nid"));
        queueOperation.withValue("content_type", "video");
        queueOperations.add(queueOperation.build());
        return builder.build();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return HTTPUtils.addCookies(mContext);
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }

    /**
     * Reads the first element's value under key. When any step is missing it logs and returns
     * null, so one absent field does not reject the clip.
     */
    private String readValue(JSONObject object, String key) {
        String value = null;
        try {
            JSONArray valueArray = object.getJSONArray(key);
            JSONObject valueObject = valueArray.getJSONObject(0);
            value = valueObject.getString("value");
        } catch (JSONException e) {
            Log.e("DorvaNo", e.getMessage());
        }
        return value;
    }

}
