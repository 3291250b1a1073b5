/*
 * Closes any wait spinner that is showing and nulls Game.spinnerDialog, so a later show builds a
 * new one.
 */
package com.solsatra.android.ANMP.game;

final class DismissWaitDialogTask
		implements Runnable
{
	private Game game;

	DismissWaitDialogTask(Game game)
	{
		this.game = game;
	}

	public final void run()
	{
		if (Game.spinnerDialog != null)
		{
			Game.spinnerDialog.dismiss();
			Game.spinnerDialog = null;
		}
	}
}
