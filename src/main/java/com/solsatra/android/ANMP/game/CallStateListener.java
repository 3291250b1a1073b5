package com.solsatra.android.ANMP.game;

import android.content.Intent;
import android.telephony.PhoneStateListener;

final class CallStateListener
		extends PhoneStateListener
{
	private Game game;

	CallStateListener(Game game)
	{
		this.game = game;
	}

	public final void onCallStateChanged(int newstate, String data)
	{
		switch (newstate)
		{
			case 0:
				if (Game.resumable)
				{
					Game.resumable = false;
					// When a ringing or off-hook call ends, bring the game back if it had focus
					// when ringing began.
					if ((Game.state == 1) || (Game.state == 2))
					{
						this.game.moveTaskToBack(true);
						Intent intent = new Intent(this.game, Game.class);
						this.game.startActivity(intent);
					}
				}
				break;
			case 1:
				Game.resumable = Game.hasWindowFocus;

				this.game.moveTaskToBack(true);
		}

		// Stored after the switch so the check above sees the previous state.
		Game.state = newstate;

		super.onCallStateChanged(newstate, data);
	}
}
