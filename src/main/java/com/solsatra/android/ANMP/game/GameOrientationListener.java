package com.solsatra.android.ANMP.game;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class GameOrientationListener
		extends OrientationEventListener
{
	private Game game;

	GameOrientationListener(Game game, Context ctx, int rate)
	{
		// Sensor rate is fixed at SENSOR_DELAY_UI regardless of the rate argument.
		super(ctx, SensorManager.SENSOR_DELAY_UI);
		this.game = game;
	}

	public final void onOrientationChanged(int angle) {}
}
