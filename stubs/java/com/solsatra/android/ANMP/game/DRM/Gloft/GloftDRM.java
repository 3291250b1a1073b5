package com.solsatra.android.ANMP.game.DRM.Gloft;

import android.app.Activity;

/**
 * Stand-in for the DRM licence service that Game.dc asks for the licence. The licence server is
 * not rebuilt: this one always refuses, so no licence is ever returned.
 */
public class GloftDRM
{
	public GloftDRM(Activity activity)
	{
	}

	public String getLicense()
	{
		return null;
	}
}
