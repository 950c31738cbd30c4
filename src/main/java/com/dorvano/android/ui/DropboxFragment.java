/*
 * Lets the user pick tracks and copy them to a Dropbox account. A click on the Dropbox button
 * either starts OAuth or, when a token is stored, calls initTracksSelection, which switches to
 * selection mode and posts SelectionStartedEvent; the chosen tracks arrive back as
 * TracksSelectedEvent. Upload hands the list to DropboxUploadingTask, which downloads each track's
 * URL into a private folder, uploads the file and posts progress and finish events that the
 * handlers here turn into view changes. Views are bound in onCreateView before onActivityCreated
 * wires their listeners, and the bus registration spans onResume to onPause.
 */
package com.dorvano.android.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dorvano.android.BusProvider;
import com.dorvano.android.Constants;
import com.dorvano.android.Prefs;
import com.dorvano.android.R;
import com.dorvano.android.dropbox.DropboxClientFactory;
import com.dorvano.android.model.Track;
import com.dorvano.android.ui.audio.event.TracksSelectedEvent;
import com.dorvano.android.util.UIUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DropboxFragment extends Fragment {

	/**
	 * Selection from the last TracksSelectedEvent; null after a clear, which the upload listener
	 * treats the same as an empty list.
	 */
	private List<Track> tracks;
	private LinearLayout layoutSelection;
	private Button btnUpload;
	private ImageButton btnDropbox;
	
	private Button btnCancelSelection;
	private Button btnCancelUpload;
	private Button btnSelectAll;
	private Button btnHide;
	private LinearLayout layoutProgress;
	private TextView tvSelected;
	
	private TextView tvUploaded;
	private LinearLayout layoutUploading;
	private ProgressBar progressBar;
	
	/**
	 * Last started upload; the cancel-upload button calls cancel(true) on it.
	 */
	private DropboxUploadingTask uploadingTask;

	// OAuth 2 authorization
	private final View.OnClickListener dropboxListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// A stored token skips OAuth; otherwise the flow completes in onResume, which picks up
			// the token the Auth screen produced.
			String accessToken = Prefs.getStringProperty(
					getActivity(), R.string.key_dropbox_access_token);
			if (TextUtils.isEmpty(accessToken)) {
				Auth.startOAuth2Authentication(getActivity(), Constants.DROPBOX_APP_KEY);
			} else {
				initTracksSelection(accessToken);
			}			
		}
	};
	
	public View.OnClickListener uploadClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An empty or cleared selection stops here with a toast and leaves every view as it
			// was.
			if (tracks == null || tracks.isEmpty()) {
				UIUtils.showToast(getActivity(), "Please select tracks to upload");
				return;
			}
			layoutSelection.setVisibility(View.GONE);
			btnUpload.setVisibility(View.GONE);
			layoutUploading.setVisibility(View.VISIBLE);
			layoutProgress.setVisibility(View.VISIBLE);
			// Max equals the track count because each DropboxProgressEvent carries a 1-based track
			// position: with 4 tracks, the second processed track sets the bar to 2 of 4.
			progressBar.setMax(tracks.size());
			
			// The task copies the tracks reference when it is constructed, so creating it before
			// the clear event below leaves it holding the selection rather than null.
			uploadingTask = new DropboxUploadingTask();
			uploadingTask.execute();
			BusProvider.getBus().post(new ClearSelectionEvent());
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_dropbox, null);
		layoutSelection = (LinearLayout) view.findViewById(R.id.dropbox_layout_selection);
		layoutProgress = (LinearLayout) view.findViewById(R.id.dropbox_layout_progress);
		layoutUploading = (LinearLayout) view.findViewById(R.id.dropbox_layout_uploading);
		btnUpload = (Button) view.findViewById(R.id.dropbox_btn_upload);
		btnDropbox =  (ImageButton) view.findViewById(R.id.dropbox_btn_dropbox);
		btnCancelSelection = (Button) view.findViewById(R.id.dropbox_btn_select_cancel);
		btnCancelUpload = (Button) view.findViewById(R.id.dropbox_btn_upload_cancel);
		btnSelectAll = (Button) view.findViewById(R.id.dropbox_btn_select_all);
		
		btnHide = (Button) view.findViewById(R.id.dropbox_btn_upload_hide);
		tvSelected = (TextView) view.findViewById(R.id.dropbox_tv_selected);
		tvUploaded = (TextView) view.findViewById(R.id.dropbox_tv_uploaded);
		progressBar = (ProgressBar) view.findViewById(R.id.dropbox_progress_uploading);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		btnDropbox.setOnClickListener(dropboxListener);
		btnCancelSelection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving selection restores the Dropbox button and empties the list through the
				// same ClearSelectionEvent that upload posts.
				layoutSelection.setVisibility(View.GONE);
				btnUpload.setVisibility(View.GONE);
				btnDropbox.setVisibility(View.VISIBLE);
				BusProvider.getBus().post(new ClearSelectionEvent());
			}
		});
		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only posts; the list and the counter here change only when a TracksSelectedEvent
				// is received.
				BusProvider.getBus().post(new SelectAllTracksEvent());
				
			}
		});
		btnCancelUpload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnDropbox.setVisibility(View.VISIBLE);
				layoutProgress.setVisibility(View.GONE);
				layoutUploading.setVisibility(View.GONE);
				// Views are reset here because a cancelled task never posts
				// UploadingFinishedEvent; the task itself checks for cancellation only before each
				// track.
				uploadingTask.cancel(true);
				
			}
		});
		btnHide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the progress views only; the task keeps running, and its finish event
				// still shows the toast and brings back the Dropbox button.
				layoutProgress.setVisibility(View.GONE);
				layoutUploading.setVisibility(View.GONE);
			}
		});
		btnUpload.setOnClickListener(uploadClickListener);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		BusProvider.getBus().register(this);
		
		// Check if user has authorized and is in selection mode
		String accessToken = Prefs.getStringProperty(
				getActivity(), R.string.key_dropbox_access_token);
		// With no stored token, a non-empty value from Auth.getOAuth2Token is the result of the
		// OAuth flow started by the click listener; it is saved so later resumes and clicks skip
		// OAuth. With neither, the fragment stays in its initial state.
		if (TextUtils.isEmpty(accessToken)) {
			accessToken = Auth.getOAuth2Token();
			if (!TextUtils.isEmpty(accessToken)) {
				Prefs.setStringProperty(getActivity(), 
						R.string.key_dropbox_access_token, accessToken);
				initTracksSelection(accessToken);
			}
		} else {
			// Selection mode is entered again on every resume while a token is stored.
			initTracksSelection(accessToken);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getBus().unregister(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	public void initTracksSelection(String accessToken) {
		// Sets up the client before any upload can call DropboxClientFactory.getClient().
		DropboxClientFactory.init(accessToken);
		btnDropbox.setVisibility(View.GONE);
		layoutSelection.setVisibility(View.VISIBLE);
		btnUpload.setVisibility(View.VISIBLE);
		BusProvider.getBus().post(new SelectionStartedEvent());	
	}

	public class SelectionStartedEvent {}
	
	public class ClearSelectionEvent {}
	
	public class SelectAllTracksEvent {}
	
	public void onEvent(TracksSelectedEvent event) {
		tracks = event.tracks;
		// Shows the selected count against event.overall through the text_selected format.
		tvSelected.setText(String.format(getString(R.string.text_selected), 
				event.tracks.size(), event.overall));
	}
	
	// Upload and Cancel end the selection: the next one starts empty.
	public void onEvent(ClearSelectionEvent event) {
		tracks = null;
		tvSelected.setText(null);
	}
	
	public class DropboxProgressEvent {
		int progress;
		DropboxProgressEvent(int progress) {
			this.progress = progress;
		}
	}
	
	public void onEventMainThread(DropboxProgressEvent event) {
		// Value is the 1-based position of the track just processed, against the max set from
		// tracks.size().
		progressBar.setProgress(event.progress);
	}
	
	public class UploadingFinishedEvent {
		boolean failed;
		UploadingFinishedEvent(boolean failed) {
			this.failed = failed;
		}
	}
	
	public void onEventMainThread(UploadingFinishedEvent event) {
		// One toast for the whole batch: failed is true if any track was skipped, failed to
		// download or failed to upload.
		UIUtils.showToast(getActivity(), event.failed ? R.string.error_data_processing : R.string.text_successfully_imported);
		layoutUploading.setVisibility(View.GONE);
		layoutProgress.setVisibility(View.GONE);
		btnDropbox.setVisibility(View.VISIBLE);
	}
	
	public class TrackUploadingStartedEvent {
		int index;
		int total;
		TrackUploadingStartedEvent (int index, int total) {
			this.index = index;
			this.total = total;
		}
	}
	
	public void onEventMainThread(TrackUploadingStartedEvent event ) {
		// Shows the 1-based position of the track now starting and the total count.
		tvUploaded.setText(String.format(getString(R.string.text_downloading), 
				event.index, event.total));
	}
	
	/**
	 * Downloads and uploads the captured tracks one at a time off the main thread, reporting
	 * through bus events rather than AsyncTask progress callbacks.
	 */
	class DropboxUploadingTask extends AsyncTask<Void, Void, Void> {
		
		private static final String TAG = "MyDorvaNo";
		// The upload keeps the tracks it started with when the selection is cleared.
		private final List<Track> tracks = DropboxFragment.this.tracks;
		// Taken on the main thread: the fragment may be detached before the task runs.
		private final File rootFolder = getActivity().getDir(TAG, Context.MODE_PRIVATE);
		/**
		 * Set by any per-track error; the loop goes on, so later tracks are still tried.
		 */
		private boolean failed;
		
		@Override
		protected Void doInBackground(Void... params) {

			for (Track track : tracks) {
				// Stop when the upload was cancelled
				if (isCancelled()) {
					break;
				}
				BusProvider.getBus().post(new TrackUploadingStartedEvent(
						tracks.indexOf(track) + 1, tracks.size()));
				// Local and Dropbox names match: artist Foo and title Bar give "Foo - Bar.mp3",
				// written under rootFolder and uploaded as "/Foo - Bar.mp3".
				String fileName = track.getArtist() + " - " + track.getTitle() + ".mp3";
				File target = new File(rootFolder + File.separator + fileName);
				// Artist or title text containing path parts could resolve outside rootFolder;
				// such a track is skipped and counted as a failure.
				if (!isInsideFolder(rootFolder, target)) {
					Log.e(TAG, "Skipping track with invalid file name: " + fileName);
					failed = true;
					continue;
				}
				File f = downloadFromUrl(track.getPath(), target);
				
				// Null means the download threw; the exists check covers a returned file that is
				// not on disk.
				if (f != null && f.exists()) {
					try (InputStream inputStream = new FileInputStream(f)) {
				        // OVERWRITE replaces a Dropbox file already at this path instead of
				        // failing or renaming the new one.
				        FileMetadata metadata = DropboxClientFactory.getClient().files()
				                .uploadBuilder("/" + fileName)
				                .withMode(WriteMode.OVERWRITE)
				                .uploadAndFinish(inputStream);
				        Log.d(TAG, metadata.getName() + " is uploaded to Dropbox");
				    } catch (IOException e) {
				        Log.e(TAG, "Unable to get input stream from file " + f.getPath(), e);
				        failed = true;
				    } catch (DbxException e) {
				        Log.e(TAG, "Unable to upload file to dropbox", e);
				        failed = true;
				    }
					// Progress advances for every downloaded track whether or not its upload
					// succeeded; a failed download leaves the bar where it was.
					BusProvider.getBus().post(new DropboxProgressEvent(tracks.indexOf(track) + 1));
				} else {
					Log.e(TAG, "Unable to download file by url " + track.getPath());
					failed = true;
				}
			}
			// A cancelled run posts nothing, since the cancel button has already reset the views.
			if (!isCancelled()) {
				BusProvider.getBus().post(new UploadingFinishedEvent(failed));
			}
			
	        return null;
		}
		
		/**
		 * Compares canonical paths, which resolve ".." and symbolic links. With root "/r" the base
		 * is "/r/": a target "/r/../x.mp3" resolves to "/x.mp3" and fails, and a sibling
		 * "/r2/x.mp3" fails only because the separator is appended. A path that cannot be resolved
		 * counts as outside.
		 */
		private boolean isInsideFolder(File folder, File file) {
			try {
				String base = folder.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
		
		/**
		 * Streams the URL body into file and returns file, or null on any IOException, which
		 * includes a malformed URL.
		 */
		private File downloadFromUrl(String url, File file) {
	        try {
				URL u = new URL(url);
				long startTime = System.currentTimeMillis();
				Log.d("MyMP3", "download begining by url: " + u);
				
				URLConnection connection = u.openConnection();
				// 25-second limit on connecting only; no read timeout is set here.
				connection.setConnectTimeout(25000);
				try (InputStream inputStream = connection.getInputStream();
						BufferedInputStream inStream = new BufferedInputStream(inputStream);
						FileOutputStream outStream = new FileOutputStream(file)) {
					byte[] buff = new byte[4096];
					int len;
					// read returns -1 at end of stream; only the first len bytes of each chunk are
					// written.
					while((len = inStream.read(buff)) != -1) {
						outStream.write(buff, 0, len);
					}
				}
				Log.d("AmendiaHD", "downloaded file name:" + file.getPath());
				Log.d("AmendiaHD", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
	            
	        } catch (IOException e) {
	            Log.e("AmendiaHD", "Unable to download " + url, e);
	            return null;
	        }
	        
	        return file;
	    }	
	}
}
