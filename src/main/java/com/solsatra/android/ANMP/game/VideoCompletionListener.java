/*
 * Ends the video screen when playback reaches its end, logging the event and handing the view to
 * MyVideoView.finishVideo.
 */
package com.solsatra.android.ANMP.game;

import android.media.MediaPlayer;
import android.util.Log;

final class VideoCompletionListener
		implements MediaPlayer.OnCompletionListener
{
	private MyVideoView view;

	VideoCompletionListener(MyVideoView view)
	{
		this.view = view;
	}

	public final void onCompletion(MediaPlayer mp)
	{
		Log.i("MyVideoView", "****************onCompletion()");
		MyVideoView.finishVideo(this.view);
	}
}
