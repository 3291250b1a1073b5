/*
 * Key handler for the wait spinner that consumes the Search and Menu keys so they do nothing while
 * it shows; every other key is passed on.
 */
package com.solsatra.android.ANMP.game;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class MenuKeyListener
		implements DialogInterface.OnKeyListener
{
	private ShowWaitDialogTask owner;

	MenuKeyListener(ShowWaitDialogTask owner)
	{
		this.owner = owner;
	}

	public final boolean onKey(DialogInterface dlg, int keyCode, KeyEvent e)
	{
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}
		return false;
	}
}
