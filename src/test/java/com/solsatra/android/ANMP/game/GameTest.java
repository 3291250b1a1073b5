/*
 * Drives the Game activity, its GL view and renderer under Robolectric and checks the "engine: "
 * lines printed for each engine call. setUp sets GameInstaller.sbStarted and points System.out at
 * a buffer. engine() hands over and clears the captured text, and touch() and key() build input
 * events and feed them to the activity. tearDown restores the stream, the locale and the static
 * state the tests change, including MyVideoView's private videoCompleted count.
 */
package com.solsatra.android.ANMP.game;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.VideoView;

import com.solsatra.android.ANMP.game.GLUtils.Device;
import com.solsatra.android.ANMP.game.installer.GameInstaller;
import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Game and its GL view with the engine stand-in: what the engine hears is read from System.out. */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	/**
	 * Input sources for touch(): the touchpad and the touchscreen.
	 */
	private static final int PAD = InputDevice.SOURCE_TOUCHPAD, SCREEN = InputDevice.SOURCE_TOUCHSCREEN;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private final Locale locale = Locale.getDefault();
	private ActivityController<Game> controller;
	private Game game;

	@Before
	public void setUp()
	{
		GameInstaller.sbStarted = true;
		// Autoflush sends each println straight into the buffer.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() throws Exception
	{
		System.setOut(stdout);
		GameInstaller.sbStarted = false;
		Locale.setDefault(locale);
		GLMediaPlayer.destroy();
		Field seen = MyVideoView.class.getDeclaredField("videoCompleted");
		seen.setAccessible(true);
		// Zero means the video has not been played, which the video test's first start depends on.
		seen.setInt(null, 0);
	}

	private void start()
	{
		// setup() creates, starts and resumes the activity and makes it visible; the startup
		// output is then thrown away.
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		engine();
	}

	private String engine()
	{
		String said = out.toString();
		out.reset();
		return said;
	}

	private static GameRenderer renderer() throws Exception
	{
		Field field = GameGLSurfaceView.class.getDeclaredField("renderer");
		field.setAccessible(true);
		// glView is static, so this reads the renderer of the latest started game.
		return (GameRenderer) field.get(Game.glView);
	}

	private static void assertSays(String said, String... lines)
	{
		for (String line : lines)
			assertTrue(line + " in " + said, said.contains("engine: " + line + "\n"));
	}

	// Pointers as id, x, y triples; answers what the engine heard.
	private String touch(int action, int source, float... idXY)
	{
		// Three floats per pointer: (0, 10, 20, 1, 30, 40) gives id 0 at (10, 20) and id 1 at (30,
		// 40).
		int n = idXY.length / 3;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = (int) idXY[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idXY[3 * i + 1];
			coords[i].y = idXY[3 * i + 2];
		}
		// Times 0, no meta or button state, precision 1, device 0, and no edge flags or event
		// flags.
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, source, 0));
		return engine();
	}

	private boolean key(boolean down, int code, int meta, int scan)
	{
		KeyEvent event = new KeyEvent(0, 0, down ? ACTION_DOWN : ACTION_UP, code, 0, meta, 0, scan);
		// Calls the handlers directly rather than dispatching, and returns whether the game
		// consumed the key.
		return down ? game.onKeyDown(code, event) : game.onKeyUp(code, event);
	}

	@Test
	public void startPlaysTheVideoThenStartsTheEngine() throws Exception
	{
		StringBuilder gl = new StringBuilder();
		// Records each GL call as its name and arguments and returns null.
		GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					gl.append(method.getName()).append(Arrays.toString(args));
					return null;
				});
		start();
		renderer().onSurfaceCreated(gl10, null);
		// Without a completed video, the first start finishes the game, launches the video
		// activity and never starts the engine.
		assertTrue(game.isFinishing());
		assertFalse(engine().contains("nativeStart"));

		Intent intent = shadowOf(game).getNextStartedActivity();
		MyVideoView video = Robolectric.buildActivity(MyVideoView.class, intent).setup().get();
		VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("/sdcard/solsatra/games/GloftR6HP/data/video/LOGO_Studio_320x480.mp4", shadowOf(view).getVideoPath());
		assertTrue(shadowOf(view).getOnCompletionListener() instanceof VideoCompletionListener);
		// A click is expected to end the video, count it and start Game again.
		view.performClick();
		assertEquals(1, MyVideoView.isVideoCompleted());
		assertEquals(Game.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
		assertTrue(video.isFinishing());

		start();
		GameRenderer renderer = renderer();
		renderer.onSurfaceCreated(gl10, null);
		// (?s) lets .* run across lines; nativeStart gets 1, 320, 470 and the language id.
		assertTrue(engine().matches("(?s).*GameRenderer.nativeInit\n.*Game.nativeInit\nengine: nativeStart 1 320 470 "
				+ Game.languageId + "\n.*"));
		assertNotNull(GLMediaPlayer.engines);
		renderer.onSurfaceChanged(gl10, 470, 320);
		// The only GL call recorded is the viewport for a 470 by 320 surface.
		assertEquals("glViewport[0, 0, 470, 320]", gl.toString());
		long before = System.nanoTime();
		renderer.onDrawFrame(gl10);
		// A frame is expected to take at least 30 ms (30,000,000 ns).
		assertTrue(System.nanoTime() - before >= 30000000L);
		assertSays(engine(), "nativeRender");
		controller.windowFocusChanged(false);
		assertSays(engine(), "nativePause");
		controller.windowFocusChanged(true);
		assertSays(engine(), "nativeResume");
		IGPActivity.active = true;
		// While IGPActivity is active, regaining focus is expected to start it; the flag is then
		// cleared for other tests.
		controller.windowFocusChanged(false).windowFocusChanged(true);
		IGPActivity.active = false;
		assertEquals(IGPActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keysReachTheEngine()
	{
		start();
		game.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_A));
		game.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_A));
		// 29 is KEYCODE_A.
		assertSays(engine(), "nativeSetOnKeyDown 29", "nativeSetOnKeyUp 29");
	}

	@Test
	public void textEntryBuildsTheEnginesText()
	{
		start();
		InputMethodManager ime = game.getSystemService(InputMethodManager.class);
		// The initial " a" comes back without its leading space once B is typed.
		GameRenderer.setKeyboard(1, " a", 8);
		assertEquals(1, GameRenderer.isKeyboardRequired());
		assertTrue(shadowOf(ime).isSoftInputVisible());
		key(true, KEYCODE_B, 0, 0);
		assertEquals("ab", new String(GameRenderer.getKeyboardText()));
		key(true, KEYCODE_ENTER, 0, 0);
		assertEquals("engine: onKeyboardFinish\n", engine());
		assertEquals(0, GameRenderer.isKeyboardRequired());
		assertFalse(shadowOf(ime).isSoftInputVisible());
	}

	@Test
	public void touchscreenOnTheTouchpadPhoneSendsPointerIds()
	{
		// A touchpad model, set before start() so the game reads it.
		ShadowBuild.setModel("R800i");
		start();
		// Adding 256 puts pointer index 1 into the action (the index shift is 8), so the second
		// pointer, id 1, goes down. The plain POINTER_UP is index 0, lifting id 0.
		String said = touch(ACTION_DOWN, SCREEN, 0, 10, 20) + touch(ACTION_POINTER_DOWN + 256, SCREEN, 0, 10, 20, 1, 30, 40)
				+ touch(ACTION_MOVE, SCREEN, 0, 11, 21, 1, 31, 41)
				+ touch(ACTION_POINTER_UP, SCREEN, 0, 11, 21, 1, 31, 41)
				+ touch(ACTION_UP, SCREEN, 1, 31, 41);
		assertSays(said, "nativeTouchPressed 10 20 0", "nativeTouchPressed 30 40 1", "nativeTouchMoved 11 21 0",
				"nativeTouchMoved 31 41 1", "nativeTouchReleased 11 21 0", "nativeTouchReleased 31 41 1");
	}

	@Test
	public void waitDialogShowsOneSpinnerThatBackCannotCancel()
	{
		start();
		// Two calls are expected to show only one dialog.
		Game.ShowSpinner("wait");
		Game.ShowSpinner("wait");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// Back must not cancel the dialog.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		Game.DismissSpinner();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(Game.spinnerDialog);
	}

	@Test
	public void phoneCallSendsTheGameBackAndBringsItFront()
	{
		start();
		controller.windowFocusChanged(true);
		TelephonyManager phone = game.getSystemService(TelephonyManager.class);
		// Ringing sends the task back; going idle starts Game again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(shadowOf(game).isTaskMovedToBack());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Game.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// A call already off-hook when the game starts sends it back right away; the statics are
		// reset afterwards for other tests.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		start();
		assertTrue(shadowOf(game).isTaskMovedToBack());
		Game.callState = 0;
		Game.isActive = true;
	}

	@Test
	public void pauseTurnsTheOrientationListenerOffAndResumeOn()
	{
		start();
		SensorManager sensors = game.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Auto-rotate is on so that resume registers the orientation listener.
		Settings.System.putInt(game.getContentResolver(), "accelerometer_rotation", 1);
		controller.pause().resume();
		assertEquals(2, shadowOf(sensors).getListeners().size()); // the game's and the orientation listener's
		controller.pause();
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void exitReleasesAndAsksToExit()
	{
		start();
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything else, and checkExit turns System.exit into an
		// exception carrying the status, so Exit() cannot end the test JVM.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission perm)
			{
			}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			Game.Exit();
			fail();
		}
		catch (SecurityException e)
		{
			assertEquals("exit 0", e.getMessage());
		}
		finally
		{
			System.setSecurityManager(before);
		}
		// Exit is expected to clear the statics and reset db() to the default id.
		assertNull(Game.glView);
		assertNull(GameRenderer.context);
		assertNull(GLMediaPlayer.engines);
		assertArrayEquals(Device.getDefaultId(), Game.db());
	}

	@Test
	public void answersTheEnginesQuestionsAndOrders() throws Exception
	{
		// With fr-FR, GetPhoneLanguage answers 1 while languageId is 2, as in languageRows.
		Locale.setDefault(Locale.FRANCE);
		ShadowBuild.setManufacturer("Sony");
		ShadowBuild.setModel("X1");
		start();
		assertEquals(1, Game.GetPhoneLanguage());
		assertEquals(2, Game.languageId);
		// Manufacturer and model come back lower-cased.
		assertEquals("sony x1", Game.GetManufacturer() + " " + Game.GetModel());
		Game.enableWifi(0);
		assertEquals(0, Game.IsWifiEnabled());
		Game.enableWifi(1);
		assertEquals(1, Game.IsWifiEnabled());
		Game.SetDeviceMute(1);
		assertTrue(game.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(0, Game.getGPUInfo());

		File dir = Files.createTempDirectory("dataserver").toFile();
		// The local data server is set as the HTTP proxy, so the internet check succeeds while it
		// runs and fails once it stops.
		HttpServer server = DataServer.start(18080, dir);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "18080");
		try
		{
			assertEquals(1, Game.IsInternetAvaliable());
			server.stop(0);
			assertEquals(0, Game.IsInternetAvaliable());
		}
		finally
		{
			server.stop(0);
			dir.delete();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}

		Configuration config = new Configuration(game.getResources().getConfiguration());
		config.navigationHidden = Configuration.NAVIGATIONHIDDEN_YES;
		// Hidden navigation is reported as a slide change with sliding disabled.
		controller.configurationChange(config);
		assertSays(engine(), "nativeIsSlideChange 1", "nativeIsSlideEnable 0");
		// isSlideChange answers 1 once and 0 afterwards, so reading it clears it.
		assertEquals(1, Game.isSlideChange());
		assertEquals(0, Game.isSlideChange());
		assertEquals(0, Game.isSlideEnable());

		// The URL becomes a started activity's data, as does the fixed URI of launchGetGames.
		Game.openBrowser("http://www.vendor.example/page");
		assertEquals("http://www.vendor.example/page", shadowOf(game).getNextStartedActivity().getDataString());
		Game.launchGetGames();
		assertEquals("vzw://s/COMBATHD", shadowOf(game).getNextStartedActivity().getDataString());
		Game.sendAppToBackground();
		assertTrue(shadowOf(game).isTaskMovedToBack());
	}

	@Test
	public void languageRows()
	{
		String[] tags = {"en-US", "de-DE", "fr-FR", "it-IT", "es-ES", "ja-JP", "pt-BR", "pt-PT", "pt-MZ"};
		// pt-BR and pt-PT have their own ids, while pt-MZ falls back to 0 like English.
		int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 0};
		for (int i = 0; i < tags.length; i++)
		{
			Locale.setDefault(Locale.forLanguageTag(tags[i]));
			// Each start reads the default locale afresh.
			start();
			assertEquals(tags[i], ids[i], Game.languageId);
		}
	}

	@Test
	public void touchpadMapsThePadsAndCamera()
	{
		ShadowBuild.setModel("R800i");
		start();
		// On the touchpad model a press at x 800 falls on the right pad, and coordinates reach the
		// engine mapped: 800, 150 becomes 133, 183.
		assertSays(touch(ACTION_DOWN, PAD, 0, 800, 150), "nativeIsTouchPad 1", "nativeIsRightTouchPad 1",
				"nativeTouchPressed 133 183 1");
		assertSays(touch(ACTION_MOVE, PAD, 0, 830, 120), "nativeTouchMoved 146 193 0");
		// Camera readings expected after a move of 30 on each axis.
		assertEquals(60, Game.getMoveCamera_X());
		assertEquals(70, Game.getMoveCamera_Y());
		assertEquals(30, Game.getMoveCamera_Flexible_X());
		assertEquals(30, Game.getMoveCamera_Flexible_Y());
		// Index 1 (256), id 1, at x 100 falls on the left pad.
		assertSays(touch(ACTION_POINTER_DOWN + 256, PAD, 0, 830, 120, 1, 100, 300), "nativeTouchPressed 79 295 1", "nativeIsLeftTouchPad 1");
		// POINTER_UP at index 0 lifts id 0, which is released at its last mapped point.
		assertSays(touch(ACTION_POINTER_UP, PAD, 0, 830, 120, 1, 100, 300), "nativeTouchReleased 146 193 0");
		// The finger left has id 1 at index 0.
		assertSays(touch(ACTION_MOVE, PAD, 1, 100, 300), "nativeIsLeftTouchPad 1", "nativeTouchMoved 79 295 1");
		assertEquals(1, Game.isMoveMC());
		// Moving id 1 to 450, 100 is expected to release it at -19, 200.
		assertSays(touch(ACTION_MOVE, PAD, 1, 450, 100), "nativeTouchReleased -19 200 1");
		assertSays(touch(ACTION_UP, PAD, 1, 100, 300), "nativeTouchReleased 79 295 1");
		// After the last finger lifts, isMoveMC is -1.
		assertEquals(-1, Game.isMoveMC());
	}

	@Test
	public void keyRouting()
	{
		start();
		for (int code : new int[] {KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN, KEYCODE_CAMERA})
			assertFalse(key(true, code, 0, 0) || key(false, code, 0, 0));
		assertEquals("", engine());
		// BACK with scan code 305 is sent as 225; BACK with scan code 0 is sent as its own code,
		// 4.
		assertTrue(key(true, KEYCODE_BACK, 0, 305) && key(false, KEYCODE_BACK, 0, 305));
		assertTrue(key(true, KEYCODE_BACK, 0, 0));
		assertEquals("engine: nativeSetOnKeyDown 225\nengine: nativeSetOnKeyUp 225\nengine: nativeSetOnKeyDown 4\n", engine());
	}

	@Test
	public void textLimits()
	{
		start();
		// No initial text and a limit of 3.
		GameRenderer.setKeyboard(1, null, 3);
		// Shift plus backslash types |, @ is refused and 1 is taken.
		key(true, KEYCODE_BACKSLASH, META_SHIFT_ON, 0);
		key(true, KEYCODE_AT, 0, 0);
		key(true, KEYCODE_1, 0, 0);
		// A request while entry is open keeps the text and the limit of 3, so x fills the text and
		// y is refused.
		GameRenderer.setKeyboard(1, "other", 9);
		key(true, KEYCODE_X, 0, 0);
		key(true, KEYCODE_Y, 0, 0);
		assertEquals("|1x", new String(GameRenderer.getKeyboardText()));
		key(true, KEYCODE_DEL, 0, 0);
		assertEquals("|1", new String(GameRenderer.getKeyboardText()));
		// Typing and deleting send nothing to the engine.
		assertEquals("", engine());
		key(true, KEYCODE_BACK, 0, 0);
		assertEquals("engine: onKeyboardFinish\n", engine());
		assertEquals(0, GameRenderer.isKeyboardRequired());
		GameRenderer.setKeyboard(1, "", 3);
		// Turning the request off closes entry and hides the keyboard.
		GameRenderer.setKeyboard(0, null, 0);
		assertEquals(0, GameRenderer.isKeyboardRequired());
		assertFalse(shadowOf(game.getSystemService(InputMethodManager.class)).isSoftInputVisible());
	}

	@Test
	public void trophyFileMerge() throws Exception
	{
		File dir = new File("/sdcard/solsatra/games/GloftR6HP"), made = null;
		// made ends as the highest folder about to be created, or null when dir already exists.
		for (File d = dir; !d.exists(); d = d.getParentFile())
			made = d;
		dir.mkdirs();
		File file = new File(dir, "androidTrophy.dat");
		try
		{
			Game.notifyTrophy(1);
			Game.notifyTrophy(0);
			// Out-of-range ids, here the list length and -1, are expected to leave the file alone.
			Game.notifyTrophy(GLiveMain.trophyList.length);
			Game.notifyTrophy(-1);
			StringBuilder expected = new StringBuilder("1\n1\n");
			for (int i = 2; i < GLiveMain.trophyList.length; i++)
				expected.append("127\n");
			// The file holds one line per trophy: 1 for ids 0 and 1, and 127 for the rest.
			assertEquals(expected.toString(), new String(Files.readAllBytes(file.toPath())));
			// An extra line is appended; notifying trophy 2 is expected to leave the file, extra
			// line included, as it is.
			Files.write(file.toPath(), (expected + "127\n").getBytes());
			Game.notifyTrophy(2);
			assertEquals(expected + "127\n", new String(Files.readAllBytes(file.toPath())));
		}
		finally
		{
			file.delete();
			// Removes empty folders from dir upward, stopping after made.
			for (File d = dir; made != null && d.delete() && !d.equals(made); d = d.getParentFile())
				;
		}
	}
}
