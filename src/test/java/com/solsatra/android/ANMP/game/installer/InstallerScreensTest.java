/*
 * Tests that walk GameInstaller's screens by clicking their buttons, using InstallerTestBase for
 * the server, card, network and waiting. The network and the QA mode file are set before
 * startInstaller so the first screen already reflects them, and several tests change the network
 * or card space mid-run, then press retry or resume to see the installer move on. gameStarts
 * checks the end state shared by the happy paths: sbStarted set, the installer finishing and an
 * intent started for Game.
 */
package com.solsatra.android.ANMP.game.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsatra.android.ANMP.game.R;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The installer's screens and buttons, run as a person goes through them. */
public class InstallerScreensTest extends InstallerTestBase
{
	private String text(int viewId)
	{
		return ((TextView) installer.findViewById(viewId)).getText().toString();
	}

	private void gameStarts() throws Exception
	{
		assertTrue(waitFor(() -> GameInstaller.sbStarted && installer.isFinishing(), 20000));
		assertTrue(shadowOf(installer).getNextStartedActivity().getComponent().getClassName().endsWith(".Game"));
	}

	/**
	 * Writes the given QA mode, leaves only mobile data connected and waits for the no-Wi-Fi
	 * question.
	 */
	private void noWifi(String mode) throws Exception
	{
		Files.write(new File("/sdcard/qaWifiOnlyMode.txt").toPath(), mode.getBytes());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		startInstaller();
		waitForLayout(R.layout.gi_layout_download_files_no_wifi_question);
	}

	@Test
	public void firstInstall() throws Exception
	{
		// Twenty 60000-byte files plus the base pack come to about 1.35 million bytes, shown below
		// as 2 MB, so the size rounds up to whole megabytes.
		for (int i = 0; i < 20; i++)
			put("pvrt/data/f" + i + ".bin", bytes(60000, i));
		startInstaller();
		waitForLayout(R.layout.gi_layout_logo);
		waitForLayout(R.layout.gi_layout_download_files_question);
		assertEquals("The game needs to download 2 MB of data. Download now?", text(R.id.tv_ly_download_files_question));
		click(R.id.bt_ly_download_files_question_yes);
		ProgressBar bar = (ProgressBar) installer.findViewById(R.id.ProgressBar01);
		// Progress is sampled on every poll until success, to prove at least one value strictly
		// between 0 and the maximum was shown.
		TreeSet<Integer> seen = new TreeSet<>();
		assertTrue(waitFor(() -> {
			seen.add(bar.getProgress());
			return installer.lastLayoutId == R.layout.gi_layout_success_downloaded;
		}, 20000));
		// The bar's maximum is the required size in kilobytes, the byte count shifted right by 10.
		assertEquals(GameInstaller.m_iRealRequiredSize >> 10, bar.getMax());
		assertTrue("progress seen " + seen, seen.higher(0) != null && seen.higher(0) < bar.getMax());
		click(R.id.bt_ly_success_downloaded_ok);
		gameStarts();
	}

	@Test
	public void noWifiInWifiOnlyModeOpensWifiSettings() throws Exception
	{
		noWifi("WIFI_ONLY");
		// In Wi-Fi-only mode the "no" button, which elsewhere leads on to mobile data, is hidden.
		assertEquals(View.GONE, installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no).getVisibility());
		click(R.id.bt_ly_download_files_no_wifi_question_yes);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(installer).getNextStartedActivity().getAction());
		// Pausing and resuming with Wi-Fi now connected returns to the download question, so the
		// network is checked again on resume.
		controller.pause();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		controller.resume();
		waitForLayout(R.layout.gi_layout_download_files_question);
	}

	@Test
	public void noWifiWithMobileDataAllowedDownloadsOverMobile() throws Exception
	{
		noWifi("WIFI_3G");
		View no = installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no);
		// The button is not necessarily visible at once, so the test waits for it.
		assertTrue(waitFor(() -> no.getVisibility() == View.VISIBLE, 5000));
		click(R.id.bt_ly_download_files_no_wifi_question_no);
		waitForLayout(R.layout.gi_layout_confirm_3g);
		click(R.id.bt_ly_confirm_3g_yes);
		waitForLayout(R.layout.gi_layout_download_files_question);
		click(R.id.bt_ly_download_files_question_yes);
		waitForLayout(R.layout.gi_layout_success_downloaded);
		// Confirming mobile data leaves downloadMode at 0 and y.bin fully downloaded.
		assertEquals(0, installer.downloadMode);
		assertEquals(150000, new File(SD + "data/y.bin").length());
	}

	@Test
	public void waitingForWifiGoesOnWhenWifiConnects() throws Exception
	{
		noWifi("WIFI_ONLY");
		installer.showStep(8); // step_confirm_waiting_for_wifi, where the search for Wi-Fi gives up
		click(R.id.bt_ly_confirm_waiting_for_wifi_yes);
		assertEquals(R.layout.gi_layout_waiting_for_wifi, installer.lastLayoutId);
		// A state-change broadcast while still on mobile data leaves the waiting screen up; only
		// once Wi-Fi is connected does the same broadcast go on, and the receiver is then
		// unregistered.
		installer.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		waitFor(() -> false, 300);
		assertEquals(R.layout.gi_layout_waiting_for_wifi, installer.lastLayoutId);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		installer.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		waitForLayout(R.layout.gi_layout_download_files_question);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.getBroadcastReceiver() instanceof WifiStateReceiver));
	}

	@Test
	public void notEnoughSpaceThenRetry() throws Exception
	{
		// 100000 blocks with none free gives 0 MB free; re-registering with free blocks lets retry
		// move on.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		startInstaller();
		waitForLayout(R.layout.gi_layout_sd_space_info);
		// The pack's 153000 bytes are shown as 1 MB, again rounded up.
		assertEquals("Space needed: 1 MB", text(R.id.tv_ly_sd_space_info_needed));
		assertEquals("Free space: 0 MB", text(R.id.tv_ly_sd_space_info_free));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		click(R.id.bt_ly_sd_space_info_retry);
		waitForLayout(R.layout.gi_layout_download_files_question);
	}

	@Test
	public void decliningTheDownloadClosesTheInstaller() throws Exception
	{
		startInstaller();
		waitForLayout(R.layout.gi_layout_download_files_question);
		click(R.id.bt_ly_download_files_question_no);
		waitForLayout(R.layout.gi_layout_download_anytime);
		click(R.id.bt_ly_download_anytime_ok);
		// The installer finishes and, after its thread has had a moment, has not started the game.
		assertTrue(installer.isFinishing());
		waitFor(() -> false, 300);
		assertFalse(GameInstaller.sbStarted);
	}

	@Test
	public void decliningTheUpdateGoesOnToTheGame() throws Exception
	{
		install();
		// An install time of 1000 seconds is far older than a week, forcing the update check; an
		// answer on a single line still gives the offer.
		Files.write(new File(SD + "InsTime").toPath(), "1000/".getBytes());
		put("partners/android/update_check.php", "VERSION_AVAILABLE: 9.9.9 DOWNLOAD_URL: http://update.vendor.example/g.apk".getBytes());
		startInstaller();
		waitForLayout(R.layout.gi_layout_confirm_update);
		click(R.id.bt_ly_confirm_update_no);
		gameStarts();
	}
}
