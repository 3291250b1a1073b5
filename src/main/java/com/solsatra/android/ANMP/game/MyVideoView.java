/*
 * Plays a video, from the path given in the intent, full screen with no title bar. When the video
 * ends or is tapped, a static flag records it and Game is started again.
 */
package com.solsatra.android.ANMP.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * The intro video, started by GameRenderer until it has been seen. It plays the file named by the
 * "video_name" extra full screen; its end or a tap marks it seen and starts Game again.
 */
public class MyVideoView extends Activity
{
	/**
	 * Reported as 0 or 1 rather than as a boolean. Being static, it lasts as long as the process
	 * and starts again at 0 in a new one.
	 */
	private static int videoCompleted = 0;

	static int isVideoCompleted()
	{
		return videoCompleted;
	}

	// Called by VideoCompletionListener and VideoTapListener.
	static void finishVideo(MyVideoView view)
	{
		videoCompleted = 1;
		// Game is started before this activity finishes, so the game screen follows the video
		// directly.
		view.startActivity(new Intent(view, Game.class));
		view.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		VideoView video = new VideoView(this);
		setContentView(video);
		video.setOnCompletionListener(new VideoCompletionListener(this));
		video.setOnClickListener(new VideoTapListener(this));
		video.setVideoPath(getIntent().getStringExtra("video_name"));
		video.start();
	}
}
