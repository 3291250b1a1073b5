/*
 * Shared Robolectric set-up for the installer tests: each test gets a fresh temporary folder
 * served by DataServer, proxy properties routing HTTP and HTTPS to it, a mounted card with free
 * space and connected Wi-Fi. Tests call startInstaller, then drive it with waitFor, waitForLayout
 * and click, which idle the main looper while the installer's own thread works. tearDownInstaller
 * ends that thread first, then stops both servers, clears the proxy properties, deletes the card
 * and app folders and resets GameInstaller's static fields, which otherwise carry into the next
 * test.
 */
package com.solsatra.android.ANMP.game.installer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Set-up for tests that run GameInstaller against the data server stand-in (stubs/server) on port 18080:
 * DIR holds the pack folder pvrt/ (data/video/x.bin, data/y.bin), the card is mounted with space, Wi-Fi is
 * the connected network, and the maker's hosts reach the stand-in through the HTTP proxy properties, and
 * over HTTPS through its proxy on port 18443, whose certificate the JVM's HTTPS connections trust.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class InstallerTestBase
{
	/**
	 * Install folder on the card; the pack's relative paths are appended to it.
	 */
	static final String SD = "/sdcard/solsatra/games/GloftR6HP/";
	/**
	 * The app's private folder, holding pack.info and prefs/gl_res_ver.
	 */
	static final String APP = "/data/data/com.solsatra.android.ANMP.game/";
	protected File dir;
	protected HttpServer server;
	protected ServerSocket tlsServer;
	/**
	 * Kept so tests can pause and resume the installer; replaced by every startInstaller.
	 */
	protected ActivityController<GameInstaller> controller;
	protected GameInstaller installer;

	@Before
	public void setUpInstaller() throws Exception
	{
		dir = Files.createTempDirectory("dataserver").toFile();
		// Seeded contents, so tests can regenerate the expected bytes with bytes() instead of
		// storing copies.
		put("pvrt/data/video/x.bin", bytes(3000, 1));
		put("pvrt/data/y.bin", bytes(150000, 2));
		server = DataServer.start(18080, dir);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "18080");
		// The TLS listener on 18443 forwards to the HTTP server on 18080, and the default socket
		// factory is set to trust its certificate.
		tlsServer = DataServer.startTls(18443, 18080);
		HttpsURLConnection.setDefaultSSLSocketFactory(DataServer.tls().getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "18443");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100000 blocks both free and available, enough for the pack; tests lower this to reach
		// the space screen.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		new File("/sdcard").mkdirs();
		new File(APP).mkdirs();
	}

	@After
	public void tearDownInstaller() throws Exception
	{
		stopInstaller();
		server.stop(0);
		tlsServer.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		delete(new File("/sdcard/solsatra"));
		new File("/sdcard/qaWifiOnlyMode.txt").delete();
		delete(new File(APP));
		delete(dir);
		// None of these statics is reset by a new GameInstaller, so each is restored here for the
		// next test.
		GameInstaller.sbStarted = false;
		GameInstaller.needCheck3DZip = true;
		GameInstaller.m_pDownloader = null;
		GameInstaller.mbStartDownloaded = false;
		GameInstaller.s_isPauseGame = false;
		GameInstaller.m_sInstance = null;
		GameInstaller.m_iDownloadedSize = 0;
		GameInstaller.m_iRealRequiredSize = 0;
		GameInstaller.slLastIndex = 0;
	}

	/** The active network: a ConnectivityManager.TYPE_*, connected, or none when type < 0. */
	protected void setNetwork(int type)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The fixed arguments mark the network connected and available, with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Builds GameInstaller as Android starts it, with window focus; its thread starts in onStart. */
	protected GameInstaller startInstaller()
	{
		controller = Robolectric.buildActivity(GameInstaller.class).setup();
		controller.windowFocusChanged(true);
		installer = controller.get();
		return installer;
	}

	/** Ends the installer's thread (as if it had finished without starting the game). */
	protected void stopInstaller() throws Exception
	{
		// Returns at once when no installer is running, so tearDownInstaller can call it after a
		// test already stopped one.
		if (installer == null)
			return;
		// The update check is disabled first, then the private finished field is set by reflection
		// to end the thread; the wait gives it up to 10 seconds to finish the activity.
		installer.updateCheckEnabled = false;
		Field f = GameInstaller.class.getDeclaredField("finished");
		f.setAccessible(true);
		f.setBoolean(installer, true);
		waitFor(installer::isFinishing, 10000);
		// Cleared so a second call returns at once.
		installer = null;
	}

	/** Idles the main looper until cond holds; false when ms pass first. */
	protected boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			// Idling first runs any UI work the installer's thread posted, so the condition sees
			// the screen it asked for.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			// The deadline is checked after the condition, so a condition true at the deadline
			// still counts; a supplier that is always false just pauses for ms.
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	protected void waitForLayout(int layoutId) throws InterruptedException
	{
		boolean shown = waitFor(() -> installer.lastLayoutId == layoutId, 20000);
		// The failure message names the expected layout and the installer's phase, showing where
		// it stopped.
		assertTrue(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(layoutId)
				+ " not shown, phase " + installer.phase, shown);
		waitFor(() -> false, 300); // as a person would, let the installer's thread finish the step it shows
	}

	protected void click(int viewId)
	{
		assertTrue(installer.findViewById(viewId).performClick());
	}

	/** Writes a file under the data server's DIR. */
	protected File put(String path, byte[] data) throws Exception
	{
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** The pack's files under the install folder, pack.info and gl_res_ver as a finished install leaves them. */
	protected void install() throws Exception
	{
		File pack = new File(dir, "pvrt");
		// Copies each file under pvrt to the same relative path under SD, e.g. pvrt/data/y.bin to
		// SD + "data/y.bin".
		for (File f : Files.walk(pack.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new))
		{
			File to = new File(SD + pack.toPath().relativize(f.toPath()));
			to.getParentFile().mkdirs();
			Files.copy(f.toPath(), to.toPath());
		}
		// pack() gives the bytes the server serves; the first four are a big-endian length n, and
		// the n bytes after them are the pack list saved as pack.info.
		byte[] all = DataServer.pack(pack.toPath());
		int n = ((all[0] & 0xff) << 24) | ((all[1] & 0xff) << 16) | ((all[2] & 0xff) << 8) | (all[3] & 0xff);
		Files.write(new File(APP + "pack.info").toPath(), Arrays.copyOfRange(all, 4, 4 + n));
		new File(APP + "prefs").mkdirs();
		// Version 205 marks the data current, so a later run skips the download unless a test
		// lowers it, as the CRC test does with 204.
		Files.write(new File(APP + "prefs/gl_res_ver").toPath(), "205".getBytes());
	}

	static byte[] bytes(int n, long seed)
	{
		byte[] b = new byte[n];
		// The same n and seed always give the same bytes.
		new Random(seed).nextBytes(b);
		return b;
	}

	static void delete(File f)
	{
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children are deleted before their folder.
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				delete(k);
		f.delete();
	}
}
