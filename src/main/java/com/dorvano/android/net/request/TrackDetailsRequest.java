/*
 * Fetches a single track with a GET and no extra headers and builds a Track from the JSON object
 * in the reply. Each field_* entry is read from the first element of its array under the "value"
 * key, while nid and title sit directly on the object.
 */
package com.dorvano.android.net.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvano.android.model.Track;
import com.dorvano.android.net.HTTPUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request for track details; parses the response into a {@link Track}
 *
 */
public class TrackDetailsRequest extends JsonRequest<Track> {

    /**
     * No Context is taken because this request needs neither cookies nor local storage.
     */
    public TrackDetailsRequest(String url, Response.Listener<Track> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
    }

    @Override
    protected Response<Track> parseNetworkResponse(NetworkResponse networkResponse) {
        try {
            String jsonString = new String(networkResponse.data,
                    HttpHeaderParser.parseCharset(networkResponse.headers));
            jsonString = HTTPUtils.encode(jsonString);
            JSONObject result = new JSONObject(jsonString);
            Track track = new Track();
            // Any absent key, empty array or non-object first element throws JSONException, so one
            // missing field fails the whole response as a ParseError; getInt also accepts a
            // numeric string for bpm and nid.
            track.setArtist(result.getJSONArray("field_artist").getJSONObject(0).getString("value"));
            track.setBPM(result.getJSONArray("field_bpm").getJSONObject(0).getInt("value"));
            track.setGenre(result.getJSONArray("field_genre").getJSONObject(0).getString("value"));
            track.setId(result.getInt("nid"));
            track.setKey(result.getJSONArray("field_key").getJSONObject(0).getString("value"));
            track.setLabel(result.getJSONArray("field_label").getJSONObject(0).getString("value"));
            track.setTitle(result.getString("title"));
            return Response.success(track, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
