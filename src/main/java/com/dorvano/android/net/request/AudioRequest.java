/*
 * Downloads a list of audio tracks for one audio section and inserts them locally, into the search
 * results table for the search section and into the track table otherwise. Each array element goes
 * through parseAudioTrackRecord, which reads most columns from a "php code" text dump via parsePHP
 * and drops tracks lacking a download file; the collected inserts are then applied in one batch.
 * Existing rows are not deleted here.
 */
package com.dorvano.android.net.request;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvano.android.net.HTTPUtils;
import com.dorvano.android.provider.DorvaNoContract;
import com.dorvano.android.ui.audio.AudioSection;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioRequest extends JsonRequest<Integer> {

    private final Context mContext;
    /**
     * Decides both the target table and the "section" value stored in each row.
     */
    private final AudioSection mSection;
    final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>();

    public AudioRequest(Context context, String url, Response.Listener<Integer> listener,
                        Response.ErrorListener errorListener, AudioSection section) {
        super(Method.GET, url, null, listener, errorListener);
        mSection = section;
        mContext = context;
    }

    @Override
    protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
        try {
            ContentResolver resolver = mContext.getContentResolver();
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The body must be a top-level JSON array; an element that is not an object, or a
            // record missing "added on", throws and fails the whole response.
            JSONArray array = new JSONArray(HTTPUtils.encode(jsonString));

            for (int i = 0; i < array.length(); i++) {
                JSONObject audioTrack = array.getJSONObject(i);

                ContentProviderOperation audioTrackOperation = parseAudioTrackRecord(audioTrack);
                if (audioTrackOperation != null) {
                    mOperations.add(audioTrackOperation);
                }
            }
            // The inserts are applied only after every record has parsed, so a record that throws
            // stops the batch from being applied at all.
            resolver.applyBatch(DorvaNoContract.CONTENT_AUTHORITY, mOperations);

            // The count includes skipped records, so it can exceed the number of rows inserted.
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

    private ContentProviderOperation parseAudioTrackRecord(JSONObject jsonObject) throws JSONException, MalformedURLException, URISyntaxException {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(
                        (mSection == AudioSection.SEARCH ?
                                DorvaNoContract.AudioSearchResults.CONTENT_URI
                                : DorvaNoContract.AudioTrack.CONTENT_URI));

        // When "php code" is absent optString gives "", so the id comes from "nid" (which must
        // then exist or the response fails) and parsePHP finds no download line, so the record is
        // dropped.
        final String php = jsonObject.optString(Tags.PHP);

        // For a dump line like "  'nid' => '1234'," the search string matches, parsePHP yields
        // "1234", and trackId becomes 1234.
        final int trackId = TextUtils.isEmpty(php) ? jsonObject.getInt("nid") : Integer.parseInt(parsePHP(php,"'nid' => '"));
        final String downloadUrl = parsePHP(php, "files_node_data_field_downloadfile_filepath");
        final String label = parsePHP(php, "node_data_field_label_field_label_value");
        final String key = parsePHP(php, "node_data_field_key_field_key_value");
        final String genre = parsePHP(php, "node_data_field_genre_field_genre_value");
        // Records without a download file path return null and are left out of the batch; the
        // other dump-derived columns may be null and are stored as such.
        if (downloadUrl == null) {
            return null;
        }
        builder.withValue("section", mSection.name());

        // Title and artist default to "" and rating and bpm to 0 when absent, while "added on" is
        // required.
        builder.withValue("title", jsonObject.optString(Tags.TITLE));
        builder.withValue("artist", jsonObject.optString(Tags.ARTIST));
        builder.withValue("genre", genre);
        builder.withValue("path",
                HTTPUtils.encodeUrl("https://media.example/legacy/" + downloadUrl));
        builder.withValue("rating", jsonObject.optInt(Tags.RATING));
        builder.withValue("bpm", jsonObject.optInt(Tags.BPM));
        builder.withValue("trackId", trackId);
        builder.withValue("date", jsonObject.getString(Tags.DATE));
        builder.withValue("label", label);
        builder.withValue("key", key);

        return builder.build();
    }



    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = HTTPUtils.addCookies(mContext);
        headers.put("Accept", "application/json");
        return headers;
    }

    // Returns the value of the first "key => value" line of the PHP dump that contains the given name.
    private String parsePHP(String php, String name) {
        if (php == null) {
            return null;
        }
        String[] array = php.split("\\n");
        for (int i = 0; i < array.length; i++) {
            if (array[i].contains(name)) {
                // Takes the part after the first "=>" (up to any second one), trims it, then
                // strips every comma and single quote, so "  'key' => 'Am'," gives "Am"; commas
                // inside a value are removed too.
                return array[i].split("=>")[1].trim().replace(",", "").replaceAll("'", "");
            }
        }
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    private interface Tags {
        String TITLE = "title";
        String ARTIST = "artist";
        String RATING = "rating";
        String BPM = "bpm";
        String DATE = "added on";
        String PHP = "php code";
    }
}
