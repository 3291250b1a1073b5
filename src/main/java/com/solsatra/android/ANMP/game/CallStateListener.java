/*
 * Sends the game task to the back when a call rings and brings the game activity forward once the
 * call ends. This happens only if the game had focus at ring time; Game.isActive and
 * Game.callState carry that state between callbacks.
 */
package com.solsatra.android.ANMP.game;

import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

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
			case TelephonyManager.CALL_STATE_IDLE:
				if (Game.isActive)
				{
					Game.isActive = false;
					// The game is brought back only when the previous state was ringing or an
					// answered call.
					if ((Game.callState == TelephonyManager.CALL_STATE_RINGING) || (Game.callState == TelephonyManager.CALL_STATE_OFFHOOK))
					{
						this.game.moveTaskToBack(true);
						Intent intent = new Intent(this.game, Game.class);
						this.game.startActivity(intent);
					}
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Game.isActive = Game.hasFocus;

				this.game.moveTaskToBack(true);
		}

		// Stored after the switch, so the idle case above compares against the previous state.
		Game.callState = newstate;

		super.onCallStateChanged(newstate, data);
	}
}
