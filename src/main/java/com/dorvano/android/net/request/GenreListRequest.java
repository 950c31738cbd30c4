/*
 * Fetches the genre list and turns it into AudioGenre entries for the listener, with an extra
 * leading entry named "Genre" with id 0. Each array element must carry a "term" string and a
 * numeric "term id"; a missing one makes the whole response a ParseError.
 */
package com.dorvano.android.net.request;

import android.text.Html;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.net.HTTPUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreListRequest extends JsonRequest<List<AudioGenre>> {


    public GenreListRequest(String url, Response.Listener<List<AudioGenre>> listener, Response.ErrorListener errorListener) {
        // Sent as a GET with no body and no cookie or Accept headers.
        super(Method.GET, url, null, listener, errorListener);
    }

    @Override
    protected Response<List<AudioGenre>> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONArray array = new JSONArray(HTTPUtils.encode(jsonString));
            List<AudioGenre> genreList = new ArrayList<AudioGenre>();
            // Added before the server's genres, so the list has one more item than the reply; for
            // [{"term":"House","term id":5}] the result is ("Genre", 0) then ("House", 5).
            genreList.add(new AudioGenre("Genre", 0));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                final String genre = object.getString(Tags.GENRE);
                final int id = object.getInt(Tags.GENRE_ID);
                // Names may hold HTML entities; Html.fromHtml turns "Drum &amp; Bass" into "Drum &
                // Bass".
                genreList.add(new AudioGenre(Html.fromHtml(genre).toString(), id));
            }
            return Response.success(genreList, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    interface Tags {
        String GENRE = "term";
        String GENRE_ID = "term id";
    }
}
