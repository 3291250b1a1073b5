/*
 * Builds and shows a spinner-only dialog on Game.instance unless one already exists;
 * DismissWaitDialogTask closes it and clears the field.
 */
package com.solsatra.android.ANMP.game;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

final class ShowWaitDialogTask
		implements Runnable
{
	private Game game;

	ShowWaitDialogTask(Game game)
	{
		this.game = game;
	}

	public final void run()
	{
		if (Game.spinnerDialog == null)
		{
			Game.spinnerDialog = new Dialog(Game.instance, R.style.WaitingBar);
			// Back cannot close it, and the key listener below also swallows Menu and Search.
			Game.spinnerDialog.setCancelable(false);

			ProgressBar progress = new ProgressBar(Game.instance);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			Game.spinnerDialog.addContentView(progress, lp);

			Game.spinnerDialog.setOnKeyListener(new MenuKeyListener(this));
			Game.spinnerDialog.show();
		}
	}
}
