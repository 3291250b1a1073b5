package com.feiwotwo.coverscreen;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad SDK that Game.initAds calls at start. The SDK is an outside service and is
 * not rebuilt: this shows no ad, and only logs that the call arrived.
 */
public class aml
{
	public static void AnzInt(Activity activity, String appKey)
	{
		Log.i("aml", "AnzInt " + appKey + ": no ad shown");
	}
}
