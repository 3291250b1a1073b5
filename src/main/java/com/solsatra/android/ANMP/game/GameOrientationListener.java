package com.solsatra.android.ANMP.game;

import android.content.Context;
import android.view.OrientationEventListener;

final class GameOrientationListener
		extends OrientationEventListener
{
	private Game game;

	GameOrientationListener(Game game, Context ctx, int rate)
	{
		// Sensor rate is fixed at 2 regardless of the rate argument.
		super(ctx, 2);
		this.game = game;
	}

	public final void onOrientationChanged(int angle) {}
}
