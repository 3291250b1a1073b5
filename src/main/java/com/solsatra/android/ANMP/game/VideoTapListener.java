/*
 * Lets a tap on the video end it early through the same finishVideo call used at completion.
 */
package com.solsatra.android.ANMP.game;

import android.view.View;

final class VideoTapListener
		implements View.OnClickListener
{
	private MyVideoView view;

	VideoTapListener(MyVideoView view)
	{
		this.view = view;
	}

	public final void onClick(View v)
	{
		MyVideoView.finishVideo(this.view);
	}
}
