/*
 * Builds and shows the friend-request dialog when run. GLiveMain posts one with runOnUiThread
 * after a friendrequest link, and the dialog's listener gets this prompt so it can send the chosen
 * item.
 */
package com.solsatra.android.ANMP.game;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Asks whether to accept (item 0) or decline (item 1) the friend request in GLiveMain.friendId;
 * FriendRequestDialogListener sends the answer. Run on the UI thread.
 */
final class FriendRequestPrompt
		implements Runnable
{
	private Activity activity;

	FriendRequestPrompt(Activity activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		// The items come from the glive_friend_answers array, so that array's order decides which
		// index means accept.
		new AlertDialog.Builder(this.activity).setTitle(R.string.glive_friend_request)
				.setItems(R.array.glive_friend_answers, new FriendRequestDialogListener(this)).show();
	}
}
