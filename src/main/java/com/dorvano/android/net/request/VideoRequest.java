/*
 * Fetches a list of video clips with a GET and stores them through the content provider. Clips go
 * into VideoSearchResults when the request is built with search set, and into VideoClip otherwise.
 * parseVideoClipRecord turns each array element into an insert, or null for a clip without a file,
 * remembering the element in mObject so getValueByPath can read its field_* arrays. The inserts
 * are applied in one batch, and the listener receives the array length, skipped clips included.
 */
package com.dorvano.android.net.request;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request for video clip details; stores the clips through the content provider
 *
 */
public class VideoRequest extends JsonRequest<Integer> {

    private final Context mContext;
    /**
     * Set once at construction; it picks the target table for every insert.
     */
    private final boolean isSearch;
    /**
     * Filled during parsing and handed to applyBatch in one call; existing rows are not deleted
     * first.
     */
    final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();
    /**
     * The clip currently being parsed, set at the start of parseVideoClipRecord and read by
     * getValueByPath, so the two must run in that order on one thread.
     */
    private JSONObject mObject;

    private static final String IMAGE_PREFIX = "https://media.example/legacy/previews/thumb/";

    public VideoRequest(Context context, String url, Response.Listener<Integer> listener,
                        Response.ErrorListener errorListener) {
        // Defaults to storing into VideoClip.
        this(context, url, listener, errorListener, false);
    }

    public VideoRequest(Context context, String url, Response.Listener<Integer> listener,
                        Response.ErrorListener errorListener, boolean search) {
        super(Method.GET, url, null, listener, errorListener);
        mContext = context;
        isSearch = search;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            ContentResolver resolver = mContext.getContentResolver();
            String jsonString = new String(networkResponse.data,
                    HttpHeaderParser.parseCharset(networkResponse.headers));
            jsonString = HTTPUtils.encode(jsonString);
            JSONArray result = new JSONArray(jsonString);
            for (int i = 0; i < result.length(); i++) {
                if (i == 7) {
                    Log.d("", "");
                }
                ContentProviderOperation op = parseVideoClipRecord(result.getJSONObject(i));
                if (op != null) {
                    mOperations.add(op);
                }
            }
            resolver.applyBatch(DorvaNoContract.CONTENT_AUTHORITY, mOperations);
            return Response.success(result.length(), HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        } catch (RemoteException re) {
            return Response.error(new VolleyError(re));
        } catch (OperationApplicationException oe) {
            return Response.error(new VolleyError(oe));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    private ContentProviderOperation parseVideoClipRecord(final JSONObject object) throws JSONException {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                isSearch ? DorvaNoContract.VideoSearchResults.CONTENT_URI : DorvaNoContract.VideoClip.CONTENT_URI);
        mObject = object;

        JSONArray fileArray = mObject.getJSONArray(Tags.PATH);
        // org.json's JSONObject.NULL equals null, so a first element that is JSON null skips the
        // clip; an empty array throws instead.
        if (fileArray.get(0).equals(null)) {
            return null;
        }
        JSONObject pathObject = fileArray.getJSONObject(0);
        // Spaces are escaped here: filename "a b" gives IMAGE_PREFIX + "a%20b.jpg", and a missing
        // filename yields just ".jpg".
        String fileName = pathObject.optString(Tags.FILENAME).replaceAll(" ", "%20");
        builder.withValue("clipId", object.getInt(Tags.NID));
        builder.withValue("title", object.optString(Tags.TITLE));
        builder.withValue("image", IMAGE_PREFIX + fileName + ".jpg");

        // optString gives "" for a missing value, so bpm has to be present as a decimal integer
        // string for Integer.valueOf to succeed.
        builder.withValue("bpm", Integer.valueOf(getValueByPath(Tags.BPM)));
        builder.withValue("artist", getValueByPath(Tags.ARTIST));
        builder.withValue("label", getValueByPath(Tags.LABEL));
        builder.withValue("genre", getValueByPath(Tags.GENRE));
        String fileFullName = pathObject.optString(Tags.FILEPATH);
        // Only the last path segment is kept, with spaces escaped: "clips/My Clip.mp4" is used as
        // "My%20Clip.mp4", while "clips/My Clip" gets .mp4 appended.
        String[] path = fileFullName.split("/");
        String clipPath = "https://media.example/legacy/previews/mp4short/" + path[path.length - 1].replaceAll(" ", "%20");
        if (clipPath.contains(".mp4")) {
            builder.withValue("path", clipPath);
        } else {
            builder.withValue("path", clipPath + ".mp4");
        }

        return builder.build();
    }

    /**
     * A missing key or empty array throws JSONException and fails the whole response; a missing
     * value inside the first element gives an empty string.
     */
    private String getValueByPath(String key) throws JSONException {
        JSONArray array = mObject.getJSONArray(key);
        JSONObject object = array.getJSONObject(0);
        return object.optString(Tags.VALUE);
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    private interface Tags {
        String PATH = "field_downloadfile";
        String TITLE = "title";
        String NID = "nid";
        String VALUE = "value";
        String ARTIST = "field_artist";
        String GENRE = "field_genre";
        String LABEL = "field_label";
        String BPM = "field_bpm";
        String FILEPATH = "filepath";
        String FILENAME = "filename";
    }
}
