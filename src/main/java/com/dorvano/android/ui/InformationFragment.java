/*
 * Shows the information screen as a content fragment whose text items and image buttons open web
 * pages or the app's store listing. onCreateView sets the action bar title, stores link targets in
 * view tags and attaches the two listeners, which read those tags or the package name on click. It
 * keeps no state to hand back.
 */
package com.dorvano.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvano.android.R;

public class InformationFragment extends ContentListFragment {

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
			// market: URI first; when nothing handles it, the store's web page for the same
			// package opens instead.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated against container without attaching, since the fragment manager adds the
		// returned view. The host must be an ActionBarActivity, or the title cast below throws
		// ClassCastException.
		View v = inflater.inflate(R.layout.fragment_info, container, false);
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.text_information);
		
		TextView tvBlog = (TextView) v.findViewById(R.id.info_tv_blog);
		TextView tvPodcast = (TextView) v.findViewById(R.id.info_tv_podcast);
		TextView tvRate = (TextView) v.findViewById(R.id.info_tv_rate);
		
		ImageButton twitterButton = (ImageButton) v.findViewById(R.id.info_ib_twitter);
		ImageButton instagramButton = (ImageButton) v.findViewById(R.id.info_ib_instagram);
		ImageButton facebookButton = (ImageButton) v.findViewById(R.id.info_ib_facebook);
		
		tvBlog.setTag("www.djcrate.example/blog/");
		tvPodcast.setTag("https://itunes.apple.com/us/podcast/djcrate-mix-series/id000000000");
		twitterButton.setTag("www.twitter.com/djcrate");
		instagramButton.setTag("www.instagram.com/djcrate");
		facebookButton.setTag("www.facebook.com/djcrate");
		
		tvBlog.setOnClickListener(onOpenLinkListener);
		tvPodcast.setOnClickListener(onOpenLinkListener);
		tvRate.setOnClickListener(onRateClickListener);
		twitterButton.setOnClickListener(onOpenLinkListener);
		instagramButton.setOnClickListener(onOpenLinkListener);
		facebookButton.setOnClickListener(onOpenLinkListener);
		
		return v;
	}
	
	@Override
	public Bundle getSavedState() {
		return null;
	}

}
