/*
 * On a tap of the message field, clears the grey-style hint text and restores normal black text.
 * After that, hintShown stays false, so text the user types is kept on later taps.
 */
package com.solsatra.android.ANMP.game;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

final class ClearTextListener
		implements View.OnClickListener
{
	private GLiveMain game;

	ClearTextListener(GLiveMain game)
	{
		this.game = game;
	}

	public final void onClick(View v)
	{
		if (GLiveMain.hintShown)
		{
			GLiveMain.messageInput.setText("");
			GLiveMain.messageInput.setTextColor(Color.BLACK);
			GLiveMain.messageInput.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		GLiveMain.hintShown = false;
	}
}
