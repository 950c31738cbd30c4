/*
 * Builds a search form with title and artist text fields, a genre spinner and a bpm spinner, and
 * exposes their current values to the caller. The bpm choices come from a string-array resource.
 * The genre list is fetched from the server once the activity exists, and a progress indicator
 * stays up until either callback hides it. The search type from the arguments selects which genre
 * list is requested. onStop cancels requests tagged "Genres", so a late answer is not delivered.
 */
package com.dorvano.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.model.AudioGenre;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.util.UIUtils;

import java.util.List;

public class SearchFragment extends Fragment {

    private EditText mTitle;
    private EditText mArtist;
    private Spinner mGenres;
    private Spinner mBpm;
    private RequestQueue mRequestQueue;
    /**
     * Fills the genre spinner with the returned AudioGenre objects; each row shows the object's
     * toString text, as ArrayAdapter does.
     */
    private final Response.Listener<List<AudioGenre>> mGenresListener = new Response.Listener<List<AudioGenre>>() {

        @Override
        public void onResponse(List<AudioGenre> response) {
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, response);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mGenres.setAdapter(adapter);

        }
    };
    /**
     * After an error the genre spinner still has no adapter, so getGenre keeps returning null.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            UIUtils.hideProgress((ActionBarActivity) getActivity());
            UIUtils.showToast(getActivity(), R.string.error_data_processing);
        }
    };

    public static SearchFragment newInstance(int searchType) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt(IntentExtras.EXTRA_SEARCH_TYPE, searchType);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_search, container, false);
        mTitle = (EditText) view.findViewById(R.id.search_title);
        mArtist = (EditText) view.findViewById(R.id.search_artist);
        mGenres = (Spinner) view.findViewById(R.id.search_genre);
        mBpm = (Spinner) view.findViewById(R.id.search_bpm);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                getActivity().getResources().getStringArray(R.array.bpm));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBpm.setAdapter(adapter);
        int searchType = getArguments().getInt(IntentExtras.EXTRA_SEARCH_TYPE);
        // The queue is kept in a field because onStop needs it to cancel the genre request.
        mRequestQueue = VolleyQueue.getRequestQueue(getActivity());
        mRequestQueue.add(new ApiHelper(getActivity()).
                getGenresList(searchType, mGenresListener, mErrorListener));

        UIUtils.showProgress((ActionBarActivity) getActivity());
    }

    /**
     * Both text getters trim surrounding spaces, so input made only of spaces yields an empty
     * string.
     */
    public String getTitle() {
        return mTitle.getText().toString().trim();
    }

    public String getArtist() {
        return mArtist.getText().toString().trim();
    }

    /**
     * Returns null until the genre list has loaded, because the spinner has no adapter before
     * then.
     */
    public AudioGenre getGenre() {
        return (AudioGenre) mGenres.getSelectedItem();
    }

    public String getBpm() {
        // Returns the chosen label from the bpm string array exactly as shown, not a number.
        return (String) mBpm.getSelectedItem();
    }

    @Override
    public void onStop() {
        super.onStop();
        mRequestQueue.cancelAll("Genres");
    }

    /**
     * Hides the soft keyboard for both text fields, because either one may hold focus.
     */
    public void hideKeyboard(){
        UIUtils.hideKeyboard(getActivity(), mArtist);
        UIUtils.hideKeyboard(getActivity(), mTitle);
    }
}
