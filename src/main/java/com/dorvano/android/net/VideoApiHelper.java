/*
 * Builds Volley requests for video lists: paged browsing, a filtered search, and reading or
 * clearing the user's video queue. Unlike AudioApiHelper, listeners are passed on each call
 * instead of being stored. Requests are returned unsent.
 */
package com.dorvano.android.net;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.net.request.ClearQueueRequest;
import com.dorvano.android.net.request.VideoQueueRequest;
import com.dorvano.android.net.request.VideoRequest;

import java.net.URLEncoder;

public class VideoApiHelper {

    private final Context mContext;

    public VideoApiHelper(Context context) {
        mContext = context;
    }

    public VideoRequest getVideos(int page, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        // Uses the same view as audio browsing, with display_id page_10.
        String url = "https://media.example/legacy/rest/views/view_allaudio?display_id=page_10&page=" + page;
        VideoRequest request = new VideoRequest(mContext, url, listener, errorListener);
        return request;
    }

    public VideoQueueRequest getVideoQueue(Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        int uid = Prefs.getIntProperty(mContext, R.string.key_uid);
        String url = "https://media.example/legacy/myfavorites_video/list";
        String params = "uid=" + uid;
        VideoQueueRequest request = new VideoQueueRequest(mContext, url, params, listener, errorListener);
        return request;
    }

    /**
     * Search always uses display_id page_1. Unlike audio search, the genre is sent by name, and an
     * absent genre is sent explicitly as name=All. Example: page 2, title "Intro", no genre and
     * null bpm give display_id=page_1&page=2&title=Intro&name=All.
     */
    public VideoRequest searchVideos(int page, String artistName, String trackName, AudioGenre genre, String bpm, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://media.example/legacy/");

        urlBuilder.append("/rest/views/view_allaudio?display_id=page_1&page=");
        urlBuilder.append(page);

        if (!TextUtils.isEmpty(artistName)) {
            urlBuilder.append("&field_artist_value=");
            urlBuilder.append(URLEncoder.encode(artistName));
        }

        if (!TextUtils.isEmpty(trackName)) {
            urlBuilder.append("&title=");
            urlBuilder.append(URLEncoder.encode(trackName));
        }

        // A genre id of 0 counts as no genre, as in audio search.
        if (genre != null && genre.getId() != 0) {
            urlBuilder.append("&name=");
            urlBuilder.append(URLEncoder.encode(genre.getGenre()));
        } else {
            urlBuilder.append("&name=All");
        }

        // Same bpm rule as audio search: null and "Bpm" are skipped.
        if (bpm != null && !bpm.equals("Bpm")) {
            urlBuilder.append("&field_bpm_value=");
            urlBuilder.append(bpm);
        }

        String url = urlBuilder.toString();

        VideoRequest request = new VideoRequest(mContext, url, listener, errorListener, true);

        return request;
    }

    public ClearQueueRequest clearVideoQueue(Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        int uid = Prefs.getIntProperty(mContext, R.string.key_uid);

        String url = "https://media.example/legacy/favorites/remove_all";
        // Same endpoint as clearAudioQueue, told apart only by type=video.
        String params = "uid=" + uid + "&type=" + "video";
        ClearQueueRequest request = new ClearQueueRequest(mContext, url, params, listener, errorListener);
        return request;
    }

}
