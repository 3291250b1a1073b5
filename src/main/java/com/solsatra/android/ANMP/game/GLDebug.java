/*
 * Writes an error message to the Android log under the given tag.
 */
package com.solsatra.android.ANMP.game;

import android.util.Log;

final class GLDebug
{
	static void error(String tag, String message)
	{
		Log.e(tag, message);
	}
}
