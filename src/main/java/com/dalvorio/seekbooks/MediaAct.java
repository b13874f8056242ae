/*
 * Plays a video full screen from the "video" intent extra, with a media controller and a centred
 * spinner shown until playback is prepared. Paths starting with "http" are streamed by URI and any
 * other value is treated as a file path. The activity closes itself when playback completes, when
 * the extra is missing, or when setup throws an exception.
 */
package com.dalvorio.seekbooks;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.brirator.aaa.AppConfig;

public class MediaAct extends Activity {
	VideoView videoView;
	ProgressBar progressBar;

	/**
	 * Every way out of this screen goes through here, which logs the exit and then finishes.
	 */
	private void onMediaFinished() {
		AppConfig.log("Media Act finished.");
		MediaAct.this.finish();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		try {
			// If the intent has no extras, the next line throws, and the catch block closes the
			// activity.
			Bundle extras = getIntent().getExtras();
			if (extras.containsKey("video")) {
				String path = extras.getString("video");

				videoView = new VideoView(this);
				MediaController ctrl = new MediaController(this);
				ctrl.setMediaPlayer(videoView);

				if (path.startsWith("http"))
					videoView.setVideoURI(Uri.parse(path));
				else
					videoView.setVideoPath(path);
				videoView.setMediaController(ctrl);
				videoView.setZOrderOnTop(true);
				videoView.start();
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Hides the spinner once the player has prepared the media.
						progressBar.setVisibility(View.GONE);
					}
				});
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The isFinishing check keeps completion from finishing an activity that
						// is already closing.
						if (!isFinishing())
							onMediaFinished();
					}
				});

				FrameLayout fl = new FrameLayout(this);
				fl.setBackgroundColor(0xee333333);

				progressBar = new ProgressBar(this);
				int size = AppConfig.dip2px(30.0F);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
				lp.gravity = Gravity.CENTER;
				fl.addView(progressBar, lp);

				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				lp.gravity = Gravity.CENTER;
				fl.addView(videoView, lp);

				setContentView(fl);
			} else
				onMediaFinished();
		} catch (Exception e) {
			AppConfig.logError(e);
			onMediaFinished();
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}

	@Override protected void onStart() {
		super.onStart();
		// The orientation is taken from AppConfig.screenOrientation on every start, so a changed
		// setting applies when the screen returns.
		setRequestedOrientation(AppConfig.toActivityOrientation(AppConfig.screenOrientation));
	}
}
