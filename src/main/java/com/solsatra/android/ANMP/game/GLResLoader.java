/*
 * Holds the game's Resources between init and destroy, so the engine can read a whole raw resource
 * as bytes.
 */
package com.solsatra.android.ANMP.game;

import android.content.res.Resources;

import java.io.InputStream;

/**
 * Reads the game's raw resources for the engine. init binds it to the game's resources, destroy
 * unbinds it.
 */
final class GLResLoader
{
	private static Resources resources;

	static void init()
	{
		resources = Game.gameActivity.getResources();
	}

	static void destroy()
	{
		resources = null;
	}

	// The whole raw resource, or null when it cannot be read (also before init and after destroy).
	static byte[] getResourceFull(int resId)
	{
		// A null resources field and a missing id both end in the catch, so callers only need to
		// test the result for null.
		try (InputStream in = resources.openRawResource(resId))
		{
			return in.readAllBytes();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
