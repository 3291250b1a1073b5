/*
 * Keeps the activity and the text until run builds the dialog. GLiveMain creates one for each info
 * link and posts it with runOnUiThread.
 */
package com.solsatra.android.ANMP.game;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows the text of a social page's information link with an OK button; run on the UI thread.
 */
final class InfoPrompt
		implements Runnable
{
	private Activity activity;
	private String text;

	InfoPrompt(Activity activity, String text)
	{
		this.activity = activity;
		this.text = text;
	}

	public final void run()
	{
		new AlertDialog.Builder(this.activity).setMessage(this.text)
				.setPositiveButton(R.string.glive_ok, new EmptyDialogClickListener(this)).show();
	}
}
