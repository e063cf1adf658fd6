/*
 * Plays the video path from the intent in a VideoView with media controls. When the path is
 * missing or empty, it shows a message and closes at once. Both that case and Back go through
 * close, which reports returnStatus CANCELLED with RESULT_OK.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays a point's video ("video", with "PointName"; showPointMedia, request 19). Closing returns
 * "returnStatus" CANCELLED, as the photo viewer does.
 */
public class ShowVideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoPath = getIntent().getStringExtra("video");
		if (videoPath == null || videoPath.length() == 0) {
			Toast.makeText(getBaseContext(), "No video to play", Toast.LENGTH_LONG).show();
			// The return keeps an activity that is already finishing from inflating its layout.
			close();
			return;
		}
		setContentView(R.layout.videoplayer);
		setTitle("Video");
		String name = getIntent().getStringExtra("PointName");
		((TextView) findViewById(R.id.videoplayertitle)).setText(name != null ? name : "");

		VideoView videoView = (VideoView) findViewById(R.id.videoplayerview);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(getBaseContext(), "Cannot play this video", Toast.LENGTH_LONG).show();
				// Returning true marks the error handled, so VideoView shows no error dialog of
				// its own and the toast is the only notice.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(videoPath));
		videoView.start();
	}

	void close() {
		Intent data = new Intent();
		data.putExtra("returnStatus", "CANCELLED");
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back skips the default handling, so close sets the result before finishing.
		close();
	}
}
