/*
 * Dialog click handler with an empty body, so a click does nothing beyond the dialog's own
 * handling.
 */
package com.solsatra.android.ANMP.game;

import android.content.DialogInterface;

final class EmptyDialogClickListener
		implements DialogInterface.OnClickListener
{
	private InfoPrompt owner;

	EmptyDialogClickListener(InfoPrompt owner)
	{
		this.owner = owner;
	}

	public final void onClick(DialogInterface dlg, int item) {}
}
