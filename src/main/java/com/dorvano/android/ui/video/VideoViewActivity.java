/*
 * Plays one video full screen: the action bar is hidden, and the URL from EXTRA_VIDEO_URL goes to
 * a VideoView with a MediaController attached. Playback starts at once in onCreate.
 */
package com.dorvano.android.ui.video;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorvano.android.IntentExtras;
import com.dorvano.android.R;

public class VideoViewActivity extends ActionBarActivity {

    private VideoView mVideoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_video_view);
        mVideoView = (VideoView) findViewById(R.id.video_view);

        String videofileUrl = getIntent().getStringExtra(IntentExtras.EXTRA_VIDEO_URL);
        MediaController mediaController = new MediaController(this);
        mVideoView.setVideoPath(videofileUrl);
        mVideoView.setMediaController(mediaController);
        // Focus goes to the video view so the attached media controller can respond to input.
        mVideoView.requestFocus();
        mVideoView.start();

    }
}
