/*
 * Builds a dialog from the info layout whose text items and image buttons open web pages or the
 * app's store listing. onCreateDialog stores each link target in its view's tag and attaches one
 * of two shared listeners; the link listener reads the tag back on click, so every view given it
 * needs a String tag.
 */
package com.dorvano.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvano.android.R;

public class InfoDialog extends DialogFragment {

	private View.OnClickListener onOpenLinkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String tag = (String)v.getTag();

			if (!(tag.startsWith("http://") || tag.startsWith("https://"))) tag = "http://" + tag;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag));
			startActivity(browserIntent);
		}
	};

	private View.OnClickListener onRateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tries the market: URI first; if no installed app handles it,
			// ActivityNotFoundException falls back to the store's web page for the same package
			// name.
			Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with no parent, since the AlertDialog supplies the container through setView.
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View infoView = inflater.inflate(R.layout.fragment_info, null);

		final TextView tvHeader = (TextView) infoView.findViewById(R.id.info_tv_header);
		final TextView tvBlog = (TextView) infoView.findViewById(R.id.info_tv_blog);
		final TextView tvPodcast = (TextView) infoView.findViewById(R.id.info_tv_podcast);
		final TextView tvRate = (TextView) infoView.findViewById(R.id.info_tv_rate);
		
		final ImageButton twitterButton = (ImageButton) infoView.findViewById(R.id.info_ib_twitter);
		final ImageButton instagramButton = (ImageButton) infoView.findViewById(R.id.info_ib_instagram);
		final ImageButton facebookButton = (ImageButton) infoView.findViewById(R.id.info_ib_facebook);
		
		// Tags carry the targets read by onOpenLinkListener; the rate item has none because its
		// listener builds its URI from the package name.
		tvBlog.setTag("www.djcrate.example/blog/");
		tvPodcast.setTag("https://itunes.apple.com/us/podcast/djcrate-mix-series/id000000000");
		twitterButton.setTag("www.twitter.com/djcrate");
		instagramButton.setTag("www.instagram.com/djcrate");
		facebookButton.setTag("www.facebook.com/djcrate");

		tvHeader.setVisibility(View.VISIBLE);
		tvBlog.setOnClickListener(onOpenLinkListener);
		tvPodcast.setOnClickListener(onOpenLinkListener);
		tvRate.setOnClickListener(onRateClickListener);
		twitterButton.setOnClickListener(onOpenLinkListener);
		instagramButton.setOnClickListener(onOpenLinkListener);
		facebookButton.setOnClickListener(onOpenLinkListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(infoView);

		return builder.create();
	}
}
