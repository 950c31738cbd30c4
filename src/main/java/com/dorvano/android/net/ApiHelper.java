/*
 * Builds Volley request objects for the shared endpoints: genre lists, ratings, queue add and
 * remove, comments, related tracks, track details and device registration. Each method composes a
 * URL and, for most, a key=value parameter string, then wraps them with the caller's listeners in
 * a request class. The request is returned unsent, so the caller must add it to a request queue
 * itself. Methods that act for the signed-in user read the stored uid from Prefs at call time, so
 * they use whatever id was saved most recently.
 */
package com.dorvano.android.net;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Response;
import com.dorvano.android.Constants;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.model.Track;
import com.dorvano.android.net.request.AddCommentRequest;
import com.dorvano.android.net.request.AddToQueueRequest;
import com.dorvano.android.net.request.GenreListRequest;
import com.dorvano.android.net.request.GetCommentsRequest;
import com.dorvano.android.net.request.GetRatingRequest;
import com.dorvano.android.net.request.RateRequest;
import com.dorvano.android.net.request.RegisterDeviceRequest;
import com.dorvano.android.net.request.RelatedTracksRequest;
import com.dorvano.android.net.request.RemoveFromQueueRequest;
import com.dorvano.android.net.request.TrackDetailsRequest;

import java.net.URLEncoder;
import java.util.List;

public class ApiHelper {
    /**
     * Used to read Prefs and handed to the request constructors that take a Context.
     */
    private final Context mContext;

    public ApiHelper(Context context) {
        mContext = context;
    }

    /**
     * Picks the genre-list URL for a search section code. ALL and MAINSTREAM keep the unfiltered
     * list, each other listed section selects the page_1 display with its own args[0], and any
     * other code leaves the URL empty. For example, DANCE_AUDIO_SEARCH yields the page_1 display
     * with args[0]=5.
     */
    public GenreListRequest getGenresList(int sectionType, Response.Listener<List<AudioGenre>> listener, Response.ErrorListener errorListener) {
        String url = "https://media.example/legacy/rest/views/taxonomyterms";
        switch (sectionType) {
            // Both cases fall through to the default URL, which has no query string.
            case Constants.ALL_AUDIO_SEARCH:
            case Constants.MAINSTREAM_AUDIO_SEARCH:
                break;
            case Constants.DANCE_AUDIO_SEARCH:
                url = "https://media.example/legacy/rest/views/taxonomyterms?display_id=page_1&args[0]=5";
                break;
            case Constants.DJ_TOOLS_SEARCH:
                url = "https://media.example/legacy//rest/views/taxonomyterms?display_id=page_1&args[0]=7";
                break;
            case Constants.INTROS_SEARCH:
                url = "https://media.example/legacy//rest/views/taxonomyterms?display_id=page_1&args[0]=10";
                break;
            case Constants.VIDEOS_SEARCH:
                url = "https://media.example/legacy//rest/views/taxonomyterms?display_id=page_1&args[0]=15";
                break;
            case Constants.THROWBACKS_SEARCH:
                url = "https://media.example/legacy//rest/views/taxonomyterms?display_id=page_1&args[0]=2";
                break;
            // Unknown section codes give an empty URL string rather than an exception.
            default:
                url = "";
                break;
        }

        GenreListRequest request = new GenreListRequest(url, listener, errorListener);
        // Volley records this marker in the request's event log.
        request.addMarker("Genres");
        return request;
    }


    /**
     * Parameters are passed as a separate string rather than in the URL, so the request class
     * decides how they are sent.
     */
    public GetRatingRequest getRating(int nodeId, Response.Listener<Bundle> listener, Response.ErrorListener errorListener) {
        // Read fresh on every call, so a login or logout between calls changes which user is sent.
        int uid = Prefs.getIntProperty(mContext, R.string.key_uid);
        String url = "https://media.example/legacy//rating/value";
        String params = "uid=" + uid + "&nid=" + nodeId;
        GetRatingRequest request = new GetRatingRequest(mContext, url, params, listener, errorListener);
        return request;
    }

    public RateRequest rateTrack(int nodeId, float rating, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        int uid = Prefs.getIntProperty(mContext, R.string.key_uid);
        String url = "https://media.example/legacy//rating/add";
        // Float concatenation uses Java's default float text: a rating of 3.5f gives value=3.5 and
        // 4f gives value=4.0.
        String params = "uid=" + uid + "&nid=" + nodeId + "&value=" + rating;
        RateRequest request = new RateRequest(mContext, url, params, listener, errorListener);
        return request;
    }

    /**
     * type is not in params. It is handed to the request itself, together with nodeId.
     */
    public AddToQueueRequest addTrackToQueue(int nodeId, String type, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        int uid = Prefs.getIntProperty(mContext, R.string.key_uid);
        String url = "https://media.example/legacy//favorites";
        String params = "uid=" + uid + "&nid=" + nodeId;
        AddToQueueRequest request = new AddToQueueRequest(mContext, nodeId, type, url, params, listener, errorListener);
        return request;
    }

    public RemoveFromQueueRequest removeTrackFromQueue(int nodeId, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        int uid = Prefs.getIntProperty(mContext, R.string.key_uid);
        String url = "https://media.example/legacy//favorites/remove";
        String params = "uid=" + uid + "&nid=" + nodeId;
        RemoveFromQueueRequest request = new RemoveFromQueueRequest(mContext, url, params, listener, errorListener);
        return request;
    }

    public AddCommentRequest addComment(int nodeId, int commentId, String message, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        int uid = Prefs.getIntProperty(mContext, R.string.key_uid);
        String url = "https://media.example/legacy//user_comments/add";
        // Only the message is URL-encoded, because uid, nid and pid are ints. With uid 7, nodeId
        // 12, commentId 0 and message "hi there", params is uid=7&nid=12&comment=hi+there&pid=0.
        String params = "uid=" + uid + "&nid=" + nodeId + "&comment=" + URLEncoder.encode(message) + "&pid=" + commentId;
        AddCommentRequest request = new AddCommentRequest(mContext, url, params, listener, errorListener);
        return request;
    }

    /**
     * Comment and related-track lookups send only nid, with no uid.
     */
    public GetCommentsRequest getComments(int nodeId, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        String url = "https://media.example/legacy//user_comments/list";
        String params = "nid=" + nodeId;
        GetCommentsRequest request = new GetCommentsRequest(mContext, url, params, listener, errorListener);
        return request;
    }

    public RelatedTracksRequest getRelatedTracks(int nodeId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = "https://media.example/legacy//relevant_track_api";
        String params = "nid=" + nodeId;
        RelatedTracksRequest request = new RelatedTracksRequest(mContext, url, params, listener, errorListener);
        return request;
    }

    /**
     * The id is part of the path, so there is no params string and no Context is passed.
     */
    public TrackDetailsRequest getTrackDetails(int trackId, Response.Listener<Track> listener, Response.ErrorListener errorListener) {
        String url = "https://media.example/legacy//rest/node/" + trackId;
        TrackDetailsRequest request = new TrackDetailsRequest(url, listener, errorListener);
        return request;
    }

    public RegisterDeviceRequest registerDevice(String token, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        String url = "https://media.example/legacy//register_device";
        // The token is inserted as given, and device_type is always 2. This call does not read
        // uid.
        String params = "device_id=" + token + "&device_type=2";
        RegisterDeviceRequest request = new RegisterDeviceRequest(url, params, listener, errorListener);
        return request;
    }

}
