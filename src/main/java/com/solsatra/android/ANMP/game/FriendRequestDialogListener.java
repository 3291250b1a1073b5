/*
 * Answers a friend request picked from a dialog by loading the request URL in the web view, with
 * FRIEND_ID replaced by the friend's ID.
 */
package com.solsatra.android.ANMP.game;

import android.content.DialogInterface;

final class FriendRequestDialogListener
		implements DialogInterface.OnClickListener
{
	private FriendRequestPrompt owner;

	FriendRequestDialogListener(FriendRequestPrompt owner)
	{
		this.owner = owner;
	}

	public final void onClick(DialogInterface dlg, int item)
	{
		if (item == 0)
		{
			// The replaced URL is stored back, so later clicks find no placeholder left; item 0
			// loads it ending in "1", item 1 ending in "0".
			GLiveMain.friendRequestUrl = GLiveMain.friendRequestUrl.replace("FRIEND_ID", GLiveMain.friendId);
			GLiveMain.webView.loadUrl(GLiveMain.friendRequestUrl + "1");
		}
		if (item == 1)
		{
			GLiveMain.friendRequestUrl = GLiveMain.friendRequestUrl.replace("FRIEND_ID", GLiveMain.friendId);
			GLiveMain.webView.loadUrl(GLiveMain.friendRequestUrl + "0");
		}
	}
}
