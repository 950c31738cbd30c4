/*
 * Builds Volley requests for audio track lists: paged browsing per section, top-50 charts by
 * period, a filtered search, and the user's audio queue. The success and error listeners are fixed
 * at construction and shared by every request this instance builds, so each list reports through
 * the same Integer listener. Only clearAudioQueue takes its own success listener. Each list
 * request carries an AudioSection value naming the list it was built for. Requests are returned
 * unsent.
 */
package com.dorvano.android.net;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.dorvano.android.Constants;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.model.Top50Period;
import com.dorvano.android.net.request.AudioQueueRequest;
import com.dorvano.android.net.request.AudioRequest;
import com.dorvano.android.net.request.ClearQueueRequest;
import com.dorvano.android.ui.audio.AudioSection;

import java.net.URLEncoder;

public class AudioApiHelper {
    /**
     * Shared success listener, used by every request except the one from clearAudioQueue.
     */
    protected Response.Listener<Integer> listener;

    /**
     * Shared error listener, used by all requests, including the one from clearAudioQueue.
     */
    protected Response.ErrorListener errorListener;

    protected Context context;

    public AudioApiHelper(Context context,
                          Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
        this.context = context;

    }

    /**
     * page is appended as given. The browse methods differ only in display_id and AudioSection;
     * for example, page 3 here gives display_id=page_14&page=3.
     */
    public AudioRequest getAllTracks(int page) {
        String url = "https://media.example/legacy//rest/views/view_allaudio?display_id=page_14&page=" + page;
        AudioRequest request = new AudioRequest(context, url, listener, errorListener, AudioSection.ALL);
        return request;
    }

    public AudioRequest getMainstreamTracks(int page) {
        String url = "https://media.example/legacy//rest/views/view_allaudio?display_id=page_2&page=" + page;
        AudioRequest request = new AudioRequest(context, url, listener, errorListener, AudioSection.MAINSTREAM);
        return request;
    }

    public AudioRequest getDanceTracks(int page) {
        String url = "https://media.example/legacy//rest/views/view_allaudio?display_id=page_4&page=" + page;
        AudioRequest request = new AudioRequest(context, url, listener, errorListener, AudioSection.DANCE);
        return request;
    }

    public AudioRequest getDJToolsTracks(int page) {
        String url = "https://media.example/legacy//rest/views/view_allaudio?display_id=page_6&page=" + page;
        AudioRequest request = new AudioRequest(context, url, listener, errorListener, AudioSection.DJ_TOOLS);
        return request;
    }

    public AudioRequest getIntrosTracks(int page) {
        String url = "https://media.example/legacy//rest/views/view_allaudio?display_id=page_5&page=" + page;
        AudioRequest request = new AudioRequest(context, url, listener, errorListener, AudioSection.INTROS);
        return request;
    }

    public AudioRequest getTrowbacksTracks(int page) {
        String url = "https://media.example/legacy//rest/views/view_allaudio?display_id=page_47&page=" + page;
        AudioRequest request = new AudioRequest(context, url, listener, errorListener, AudioSection.THROWBACKS);
        return request;
    }

    /**
     * Maps each Top50Period to a fixed display_id of the allstats view, and no page parameter is
     * sent. The mainstream and dance tables use different ids for the same period: WEEKLY is
     * page_9 here and page_10 for dance.
     */
    public AudioRequest getTop50MainstreamTracks(Top50Period period) {
        String url = null;
        switch (period) {
            case WEEKLY:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_9";
                break;
            case MONTHLY:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_3";
                break;
            case MONTH_3:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_4";
                break;
            case MONTH_6:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_5";
                break;
            case YEARLY:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_14";
                break;
        }
        // Every chart period shares the TOP_50_MAINSTREAM tag.
        AudioRequest request = new AudioRequest(context, url, listener, errorListener, AudioSection.TOP_50_MAINSTREAM);
        return request;
    }

    public AudioRequest getTop50DanceTracks(Top50Period period) {
        String url = null;
        switch (period) {

            case WEEKLY:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_10";
                break;
            case MONTHLY:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_2";
                break;
            case MONTH_3:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_7";
                break;
            case MONTH_6:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_6";
                break;
            case YEARLY:
                url = "https://media.example/legacy//rest/views/view_allaudio_allstats?display_id=page_12";
                break;
        }
        AudioRequest request = new AudioRequest(context, url, listener, errorListener, AudioSection.TOP_50_DANCE);
        return request;
    }

    /**
     * Builds a search URL in a fixed order: section path, page, then artist, title, genre and bpm,
     * each added only when set. Artist and title are URL-encoded. Example: DANCE_AUDIO_SEARCH,
     * page 0, artist "DJ X", genre id 5 and bpm "Bpm" give
     * display_id=page_4&page=0&field_artist_value=DJ+X&term_node_tid_depth_1=5.
     */
    public AudioRequest searchTracks(int page, String artistName, String trackName, AudioGenre genre, String bpm, int section) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://media.example/legacy/");
        // ALL and MAINSTREAM share page_14. A section not listed appends no path, so the page
        // number follows the base directly.
        switch (section) {
            case Constants.ALL_AUDIO_SEARCH:
                urlBuilder.append("/rest/views/view_allaudio?display_id=page_14&page=");
                break;
            case Constants.MAINSTREAM_AUDIO_SEARCH:
                urlBuilder.append("/rest/views/view_allaudio?display_id=page_14&page=");
                break;
            case Constants.DANCE_AUDIO_SEARCH:
                urlBuilder.append("/rest/views/view_allaudio?display_id=page_4&page=");
                break;
            case Constants.DJ_TOOLS_SEARCH:
                urlBuilder.append("/rest/views/view_allaudio?display_id=page_6&page=");
                break;
            case Constants.INTROS_SEARCH:
                urlBuilder.append("/rest/views/view_allaudio?display_id=page_5&page=");
                break;
            case Constants.THROWBACKS_SEARCH:
                urlBuilder.append("/rest/views/view_allaudio?display_id=page_47&page=");
                break;
        }

        // The page number completes the page= that the switch appended, so the switch must run
        // first.
        urlBuilder.append(page);

        if (!TextUtils.isEmpty(artistName)) {
            urlBuilder.append("&field_artist_value=");
            urlBuilder.append(URLEncoder.encode(artistName));
        }

        if (!TextUtils.isEmpty(trackName)) {
            urlBuilder.append("&title=");
            urlBuilder.append(URLEncoder.encode(trackName));
        }

        // A genre id of 0 counts as no genre filter.
        if (genre != null && genre.getId() != 0) {
            // Dance searches use a different taxonomy key from every other section.
            if (section == Constants.DANCE_AUDIO_SEARCH) {
                urlBuilder.append("&term_node_tid_depth_1=");
            } else {
                urlBuilder.append("&term_node_tid_depth=");
            }
            urlBuilder.append(genre.getId());
        }

        // The literal "Bpm" counts as no selection, just like null. Any other value is appended as
        // is.
        if (bpm != null && !bpm.equals("Bpm")) {
            urlBuilder.append("&field_bpm_value=");
            urlBuilder.append(bpm);
        }

        String url = urlBuilder.toString();

        // Tagged SEARCH whatever the section.
        AudioRequest request = new AudioRequest(context, url, listener, errorListener, AudioSection.SEARCH);

        return request;
    }

    /**
     * Sends only the stored uid. The results go to the shared Integer listener.
     */
    public AudioQueueRequest getAudioQueue() {
        int uid = Prefs.getIntProperty(context, R.string.key_uid);

        String url = "https://media.example/legacy/myfavorites/list";
        String params = "uid=" + uid;
        AudioQueueRequest request = new AudioQueueRequest(context, url, params, listener, errorListener);
        return request;
    }

    /**
     * The listener parameter shadows the field, so success reports to the Boolean listener passed
     * here, while errors still go to the shared errorListener. VideoApiHelper calls the same URL
     * with type=video instead of music.
     */
    public ClearQueueRequest clearAudioQueue(Response.Listener<Boolean> listener) {
        int uid = Prefs.getIntProperty(context, R.string.key_uid);

        String url = "https://media.example/legacy/favorites/remove_all";
        String params = "uid=" + uid + "&type=" + "music";
        ClearQueueRequest request = new ClearQueueRequest(context, url, params, listener, errorListener);
        return request;
    }

}
