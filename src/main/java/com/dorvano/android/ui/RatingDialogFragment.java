/*
 * Shows a star-rating dialog for one item and sends the chosen rating to the server through the
 * shared Volley queue. The item id and the already-rated flag travel in the fragment arguments.
 * onCreateDialog reads them, picks a yellow or blue layout by that flag and wires the buttons.
 * Pressing OK shows a progress indicator and queues the request. Its success or error callback
 * then hides the progress, reports back and dismisses the fragment.
 */
package com.dorvano.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RatingBar;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;
import com.dorvano.android.net.ApiHelper;
import com.dorvano.android.net.VolleyQueue;
import com.dorvano.android.util.UIUtils;

public class RatingDialogFragment extends DialogFragment {
    private RequestQueue mQueue;
    private ApiHelper mApiHelper;
    private OnRatingListener mRatingListener;
    private RatingBar mRatingBar;
    // The answer comes after OK has closed the dialog, when getActivity() is already null.
    private ActionBarActivity mActivity;

    /**
     * On success the server's rating goes to the registered listener, if there is one, before the
     * fragment is dismissed.
     */
    private final Response.Listener<Integer> mListener = new Response.Listener<Integer>() {
        @Override
        public void onResponse(Integer rating) {
            UIUtils.hideProgress(mActivity);
            if (mRatingListener!=null){
                mRatingListener.onRatingUpdated(rating);
            }
            dismiss();
        }
    };
    /**
     * On failure the user only sees a toast, and the listener is not called, so the caller keeps
     * its old rating.
     */
    private final Response.ErrorListener mError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            UIUtils.hideProgress(mActivity);
            UIUtils.showToast(mActivity, R.string.error_data_processing);
            dismiss();
        }
    };

    public RatingDialogFragment() {
    }

    /**
     * The framework keeps arguments across recreation, unlike plain fields, so the id and the flag
     * are stored there.
     */
    public static RatingDialogFragment newInstance(int nid, boolean isRated) {
        RatingDialogFragment fragment = new RatingDialogFragment();
        Bundle args = new Bundle();
        args.putInt(IntentExtras.EXTRA_NID, nid);
        args.putBoolean("isRated", isRated);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int nid = getArguments().getInt(IntentExtras.EXTRA_NID);
        final boolean isRated = getArguments().getBoolean("isRated");
        mQueue = VolleyQueue.getRequestQueue(getActivity());
        mActivity = (ActionBarActivity) getActivity();
        mApiHelper = new ApiHelper(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(isRated?R.layout.dialog_audio_rating_yellow:R.layout.dialog_audio_rating_blue, null);
        mRatingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        builder.setView(view);
        builder.setTitle(R.string.text_rate);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UIUtils.showProgress((ActionBarActivity) getActivity());
                // The bar's star value is multiplied by 20 before sending: 3.5 stars becomes 70,
                // and 5 stars becomes 100.
                mQueue.add(mApiHelper.rateTrack(nid, mRatingBar.getRating() * 20, mListener, mError));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }

    public interface OnRatingListener{
        void onRatingUpdated(int rating);
    }

    /**
     * The listener is held only in a field, so it must be set after the fragment is created to
     * receive onRatingUpdated calls.
     */
    public void setOnRatingListener(OnRatingListener listener){
        this.mRatingListener = listener;
    }
}
