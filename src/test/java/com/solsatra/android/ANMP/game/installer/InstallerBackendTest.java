/*
 * Robolectric tests of the installer's download path and of its helper classes, run against the
 * local data server set up by InstallerTestBase. Whole-installer tests start GameInstaller, wait
 * for a layout, press its buttons and then check the files written, the static counters on
 * GameInstaller and the started intent; the remaining tests call StreamOpener, PackListReader,
 * ZipFile.unZip, CRC and DeviceChecker directly. The served pack holds data/video/x.bin (3000
 * bytes, seed 1) and data/y.bin (150000 bytes, seed 2), and install() gives the finished-install
 * state that the update and version tests begin from.
 */
package com.solsatra.android.ANMP.game.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solsatra.android.ANMP.game.R;
import com.solsatra.android.ANMP.game.installer.utils.CRC;
import com.solsatra.android.ANMP.game.installer.utils.DeviceChecker;
import com.solsatra.android.ANMP.game.installer.utils.PackEntry;
import com.solsatra.android.ANMP.game.installer.utils.PackListReader;
import com.solsatra.android.ANMP.game.installer.utils.StreamOpener;
import com.solsatra.android.ANMP.game.GLUtils.ZipFile;

import dataserver.DataServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InstallerBackendTest extends InstallerTestBase
{
	/**
	 * The pack's address on the local server; its stream starts with a four-byte length, then the
	 * pack list, then each file's compressed data at the offset the list gives past that header.
	 */
	static final String URL = "http://127.0.0.1:18080/pvrt";

	@Test
	public void firstInstallDownloadsEveryFileAndStartsTheGame() throws Exception
	{
		startInstaller();
		waitForLayout(R.layout.gi_layout_download_files_question);
		click(R.id.bt_ly_download_files_question_yes);
		waitForLayout(R.layout.gi_layout_success_downloaded);
		// More than 150000 bytes shows both files were fetched; progressKb is that byte count
		// shifted right by 10, that is, in whole kilobytes.
		assertTrue(GameInstaller.m_iDownloadedSize > 150000);
		assertEquals(GameInstaller.m_iDownloadedSize >> 10, installer.progressKb);
		assertArrayEquals(bytes(3000, 1), read(SD + "data/video/x.bin"));
		assertArrayEquals(bytes(150000, 2), read(SD + "data/y.bin"));
		// The downloaded .zip is deleted once it has been unpacked.
		assertFalse(new File(SD + "data/y.bin.zip").exists());
		click(R.id.bt_ly_success_downloaded_ok);
		// The success screen's OK button starts Game.
		assertEquals("com.solsatra.android.ANMP.game.Game", started().getComponent().getClassName());
	}

	@Test
	public void brokenDownloadShowsErrorAndRetryFetchesWhatIsMissing() throws Exception
	{
		// x.bin is already present and correct, so the retry should need to fetch only y.bin.
		new File(SD + "data/video").mkdirs();
		Files.write(new File(SD + "data/video/x.bin").toPath(), bytes(3000, 1));
		startInstaller();
		waitForLayout(R.layout.gi_layout_download_files_question);
		// Stopping the server makes the download fail, which leads to the error screen.
		server.stop(0);
		click(R.id.bt_ly_download_files_question_yes);
		waitForLayout(R.layout.gi_layout_download_files_error);
		server = DataServer.start(18080, dir);
		click(R.id.bt_ly_download_files_error_retry);
		waitForLayout(R.layout.gi_layout_download_files_question);
		click(R.id.bt_ly_download_files_question_yes);
		waitForLayout(R.layout.gi_layout_success_downloaded);
		// The bound leaves room for y.bin's compressed size but not for x.bin's 3000 bytes on top,
		// so x.bin was not fetched again.
		assertTrue(GameInstaller.m_iDownloadedSize < 151000);
		assertArrayEquals(bytes(150000, 2), read(SD + "data/y.bin"));
	}

	@Test
	public void newDataVersionDownloadsOnlyFilesFailingTheirCrc() throws Exception
	{
		install();
		// A stored version below the 205 that install() writes makes the installer treat the data
		// as outdated and check each file's CRC.
		Files.write(new File(APP + "prefs/gl_res_ver").toPath(), "204".getBytes());
		byte[] damaged = bytes(150000, 2);
		// Flipping one bit makes y.bin's CRC fail while x.bin still passes.
		damaged[7] ^= 1;
		Files.write(new File(SD + "data/y.bin").toPath(), damaged);
		// An old modification time on x.bin shows afterwards that the file was not rewritten.
		new File(SD + "data/video/x.bin").setLastModified(1000000L);
		startInstaller();
		waitForLayout(R.layout.gi_layout_download_files_question);
		click(R.id.bt_ly_download_files_question_yes);
		waitForLayout(R.layout.gi_layout_success_downloaded);
		assertArrayEquals(bytes(150000, 2), read(SD + "data/y.bin"));
		assertEquals(1000000L, new File(SD + "data/video/x.bin").lastModified());
		assertEquals("205", new String(read(APP + "prefs/gl_res_ver")));
	}

	@Test
	public void networkModeFromQaFileElseServerElseWifiOnly() throws Exception
	{
		// The card's QA file wins over the server's answer: the QA value gives 2, the server's
		// value alone gives 0, and with neither the mode defaults to 1.
		put("partners/android/wifi_mode.php", "WIFI_3G".getBytes());
		Files.write(new File("/sdcard/qaWifiOnlyMode.txt").toPath(), "WIFI_3G_ORANGE_IL\n".getBytes());
		assertEquals(2, networkModeOfARun());
		new File("/sdcard/qaWifiOnlyMode.txt").delete();
		assertEquals(0, networkModeOfARun());
		new File(dir, "partners/android/wifi_mode.php").delete();
		assertEquals(1, networkModeOfARun());
	}

	/**
	 * Runs the installer only until it has read the network mode, then stops it so the next run
	 * starts fresh.
	 */
	int networkModeOfARun() throws Exception
	{
		startInstaller();
		assertTrue(waitFor(() -> installer.phase == 3, 10000)); // step_installer_logo, after reading the mode
		int mode = installer.networkMode;
		stopInstaller();
		return mode;
	}

	@Test
	public void weeklyUpdateCheckOffersNewerVersionAndOpensItsUrl() throws Exception
	{
		// The answer is two lines, the newer version and the address to open.
		put("partners/android/update_check.php",
				"VERSION_AVAILABLE: 1.0.1\nDOWNLOAD_URL: http://update.vendor.example/game.apk".getBytes());
		install();
		// Read before the run so only tunnels opened by this update check are counted.
		int tunnels = DataServer.tunnels;
		updateCheckRun(R.layout.gi_layout_confirm_update);
		assertTrue(DataServer.tunnels > tunnels); // the serial key and the answer went over HTTPS
		click(R.id.bt_ly_confirm_update_yes);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://update.vendor.example/game.apk", view.getDataString());
	}

	@Test
	public void updateCheckSameVersionOrNoLiveReleaseGoesOnAndNoAnswerOffersRetry() throws Exception
	{
		install();
		// An equal version and a "No live release" answer both go on to the success screen; a
		// missing script gives no answer and the retry screen.
		put("partners/android/update_check.php", "VERSION_AVAILABLE: 1.0.0\nDOWNLOAD_URL: http://x".getBytes());
		updateCheckRun(R.layout.gi_layout_success_downloaded);
		put("partners/android/update_check.php", "Error: No live release".getBytes());
		updateCheckRun(R.layout.gi_layout_success_downloaded);
		new File(dir, "partners/android/update_check.php").delete();
		updateCheckRun(R.layout.gi_layout_retry_update_version);
	}

	/**
	 * Restarts the installer with an install time more than a week old, which makes it run the
	 * weekly update check, then waits for the given layout.
	 */
	void updateCheckRun(int layout) throws Exception
	{
		stopInstaller();
		// InsTime holds seconds since the epoch followed by a slash; 8 days back is now minus
		// 691200 seconds, past the weekly interval.
		Files.write(new File(SD + "InsTime").toPath(), (System.currentTimeMillis() / 1000 - 8 * 86400 + "/").getBytes());
		startInstaller();
		// with no download, only the update check shows these screens
		waitForLayout(layout);
	}

	@Test
	public void pack3dExtractsListedMissingFilesFrom3dZip() throws Exception
	{
		// Builds in memory a zip holding 3d/m.bin, served next to a pack3D.info line whose
		// '|'-separated fields name the folder, m.bin, its 500-byte size and 3d.zip, ended by
		// CRLF.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip))
		{
			z.putNextEntry(new ZipEntry("3d/m.bin"));
			z.write(bytes(500, 3));
		}
		put("pvrt/data/3d.zip", zip.toByteArray());
		put("pvrt/data/pack3D.info", ".\\data\\3d|m.bin|500|0|3d.zip|0|0\r\n".getBytes());
		// After install() no download is pending, so the installer goes straight to the game; by
		// the time Game starts, the listed missing file has been extracted from 3d.zip.
		install();
		startInstaller();
		started();
		assertArrayEquals(bytes(500, 3), read(SD + "data/3d/m.bin"));
	}

	@Test
	public void packListRangedDownloadAndUnzip() throws Exception
	{
		// Reads the header by hand: a big-endian four-byte length, then that many bytes of pack
		// list, saved to a file because PackListReader reads from a path.
		DataInputStream in = new DataInputStream(new StreamOpener().open(URL));
		byte[] info = new byte[in.readInt()];
		in.readFully(info);
		File list = new File(dir, "pack.info");
		Files.write(list.toPath(), info);
		Vector<PackEntry> entries = new PackListReader(null).readPackList(list.getPath());
		assertEquals(2, entries.size());
		PackEntry x = entries.get(0);
		// Paths use backslashes and begin with ".\", so substring(2) and the replace below turn
		// them into a folder under out/.
		assertEquals(".\\data\\video", x.fullPath());
		assertEquals("x.bin", x.getFileName());
		assertEquals(3000, x.getFileSize());
		for (PackEntry e : entries)
		{
			File folder = new File(dir, "out/" + e.fullPath().substring(2).replace('\\', '/'));
			folder.mkdirs();
			Files.write(new File(folder, e.getZipName()).toPath(),
					new StreamOpener().openRange(URL, e.getPackOffset(), info.length + 4, e.getZipSize()).readAllBytes());
			// unZip extracts beside the zip and deletes it, as the later check on x.bin.zip shows.
			assertTrue(ZipFile.unZip(e, dir + "/out/"));
			assertTrue(CRC.isValidChecksum(new File(folder, e.getFileName()).getPath(), e.getCrc()));
		}
		assertArrayEquals(bytes(3000, 1), read(dir + "/out/data/video/x.bin"));
		assertFalse(new File(dir, "out/data/video/x.bin.zip").exists());
		// A missing list file and a missing URL both throw instead of giving an empty result.
		assertThrows(IOException.class, () -> new PackListReader(null).readPackList(dir + "/none.info"));
		assertThrows(FileNotFoundException.class, () -> new StreamOpener().open(URL + "/none"));
	}

	@Test
	public void crcMismatchAndUnreadableFileFail() throws Exception
	{
		File f = put("f.bin", "abc".getBytes());
		// The value matching the three bytes "abc" passes and the same value plus one fails; an
		// unreadable file fails instead of throwing.
		assertTrue(CRC.isValidChecksum(f.getPath(), 0x352441C2L));
		assertFalse(CRC.isValidChecksum(f.getPath(), 0x352441C3L));
		assertFalse(CRC.isValidChecksum(dir + "/none", 0L));
	}

	@Test
	public void deviceListsIgnoreCase() throws Exception
	{
		// init loads the device lists through the application; matches ignore case in both maker
		// and model, and the default Robolectric device is in no tier.
		DeviceChecker c = new DeviceChecker();
		c.init(RuntimeEnvironment.getApplication());
		assertTrue(c.isDxtDevice("Motorola", "mz604"));
		assertTrue(c.isAtcDevice("HTC", "Desire HD"));
		assertTrue(c.isGpuTier3("samsung", "GT-I9100"));
		assertTrue(c.isGpuTier2("samsung", "GT-I9000"));
		assertTrue(c.isGpuTier1("samsung", "GT-S5570"));
		assertFalse(c.isDxtDevice("samsung", "GT-I9000"));
		assertFalse(c.isGpuTier1("robolectric", "robolectric"));
	}

	/**
	 * Waits up to 20 seconds for the installer to record a started activity, then pops it.
	 */
	Intent started() throws Exception
	{
		assertTrue(waitFor(() -> shadowOf(installer).peekNextStartedActivity() != null, 20000));
		return shadowOf(installer).getNextStartedActivity();
	}

	static byte[] read(String path) throws Exception
	{
		return Files.readAllBytes(new File(path).toPath());
	}
}
