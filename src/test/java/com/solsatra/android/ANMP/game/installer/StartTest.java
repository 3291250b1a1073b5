/*
 * Both tests start the app the way the launcher does, by asking the package manager for the launch
 * intent, and drive each activity through launch(), which either destroys an activity that
 * finished in onCreate or runs it all the way to window focus. The first test follows Game into
 * GameInstaller and polls the installer's last layout id, idling the main looper between polls.
 * The second test sets the static GameInstaller.sbStarted flag and captures System.out, then puts
 * both back so that later tests in the same JVM start clean.
 */
package com.solsatra.android.ANMP.game.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.solsatra.android.ANMP.game.Game;
import com.solsatra.android.ANMP.game.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the manifest's MAIN/LAUNCHER activity as Android does, gives it window focus and
 * idles its main looper; a first run goes from Game to the installer, whose screens are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void firstRunGoesFromGameToTheInstaller() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity game = launch(launcher);
		assertEquals(Game.class, game.getClass());
		// Game finishing here is what lets the test take its next started intent as the
		// installer's.
		assertTrue(game.isFinishing());

		// The cast throws if Game started anything other than GameInstaller.
		GameInstaller installer = (GameInstaller) launch(shadowOf(app).getNextStartedActivity());
		List<String> screens = new ArrayList<>();
		// The loop ends once two different screens have been seen or after 15 seconds of wall
		// time. If no screen was seen, screens.get(0) throws. If only one was seen, the size check
		// fails.
		long end = System.currentTimeMillis() + 15000;
		while (screens.size() < 2 && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// A lastLayoutId of 0 means no layout has been set yet. Any other id is turned into
			// its entry name, such as gi_layout_logo.
			String name = installer.lastLayoutId == 0 ? null : app.getResources().getResourceEntryName(installer.lastLayoutId);
			// A layout still showing on a later pass is not counted again, so screens holds
			// distinct names in the order they first appeared.
			if (name != null && !screens.contains(name))
			{
				System.out.println("installer shows " + name);
				screens.add(name);
			}
			Thread.sleep(20);
		}
		assertEquals("gi_layout_logo", screens.get(0));
		assertEquals(2, screens.size());
	}

	@Test
	public void installedGameBuildsItsViewAndAnswersTheEngine() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// This is the device id that dc is expected to fall back to at the end of this test.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// The flag is static. The finally block clears it, along with restoring System.out, even
		// if launch throws.
		GameInstaller.sbStarted = true;
		PrintStream out = System.out;
		ByteArrayOutputStream engine = new ByteArrayOutputStream();
		// Autoflush makes sure the engine's printed lines reach the buffer before the assertion
		// reads it.
		System.setOut(new PrintStream(engine, true));
		Activity game;
		try
		{
			game = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		}
		finally
		{
			System.setOut(out);
			GameInstaller.sbStarted = false;
		}
		assertFalse(game.isFinishing());
		assertNotNull(Game.glView);
		assertTrue(engine.toString().contains("engine: nativeResume"));
		// The stub aml.AnzInt writes this log entry under the tag aml.
		assertTrue(ShadowLog.getLogsForTag("aml").get(0).msg.startsWith("AnzInt"));

		assertSame(game, Game.da());
		InputStream igli = app.getResources().openRawResource(R.raw.igli);
		assertArrayEquals(igli.readAllBytes(), Game.db());
		// the DRM stand-in refuses the licence, so dc falls back to the device id
		assertArrayEquals("a1b2c3".getBytes(), Game.dc());
	}

	/** Starts an activity as Android does: one that finishes in onCreate goes straight to onDestroy. */
	static Activity launch(Intent intent) throws Exception
	{
		assertNotNull(intent);
		// asSubclass throws ClassCastException if the intent names a class that is not an
		// Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		// An activity that finished during create is sent straight to onDestroy without being
		// started or resumed.
		if (controller.get().isFinishing())
			controller.destroy();
		else
			controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return controller.get();
	}
}
