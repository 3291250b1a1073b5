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
				if (Game.isActive)
				{
					Game.isActive = false;
					// When a ringing or off-hook call ends, bring the game back if it had focus
					// when ringing began.
					if ((Game.gameState == 1) || (Game.gameState == 2))
					{
						this.game.moveTaskToBack(true);
						Intent intent = new Intent(this.game, Game.class);
						this.game.startActivity(intent);
					}
				}
				break;
			case 1:
				Game.isActive = Game.hasFocus;

				this.game.moveTaskToBack(true);
		}

		// Stored after the switch so the check above sees the previous state.
		Game.gameState = newstate;

		super.onCallStateChanged(newstate, data);
	}
}
