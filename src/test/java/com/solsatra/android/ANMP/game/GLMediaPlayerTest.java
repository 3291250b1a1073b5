/*
 * Tests GLMediaPlayer under Robolectric. setUp writes a soundinfo.bin and one-byte sound files and
 * gives long.ogg and loud.ogg a 60-second duration in ShadowMediaPlayer. It then binds sound ids 0
 * to 6 to short, long, loud, nofile, noline, bad and dup. Tests ask for plays and stops, then poll
 * with until(), which runs the main looper, for SoundPool plays or MediaPlayer states. tearDown
 * destroys the player and removes the files and the folders setUp made.
 */
package com.solsatra.android.ANMP.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

// The engine's calls: SetSound(id, file), PlaySound(engine, channel, id, volume, loops), StopSound.
@RunWith(RobolectricTestRunner.class)
public class GLMediaPlayerTest {
	static final String DIR = "/sdcard/solsatra/games/GloftR6HP/";
	static final String[] FILES = {"soundinfo.bin", "short.ogg", "long.ogg", "loud.ogg", "noline.ogg", "dup.ogg"};
	File top;

	@Before
	public void setUp() throws Exception {
		// Ends at the highest folder on the way to DIR that does not exist yet, or at DIR itself
		// when it exists, so tearDown removes only folders made here.
		for (top = new File(DIR); !top.getParentFile().exists(); top = top.getParentFile()) {}
		new File(DIR).mkdirs();
		for (String name : FILES) {
			try (FileWriter w = new FileWriter(DIR + name)) {
				// Each line is name, size, priority. bad.ogg has an unreadable size, nofile.ogg
				// gets no file, noline.ogg gets no line, and dup.ogg gets two lines.
				w.write(name.endsWith(".bin") ? "short.ogg 102400 3000\nlong.ogg 102401 3000\nloud.ogg 1 3001\n"
						+ "nofile.ogg 1 1\nbad.ogg x 1\ndup.ogg 5 1\ndup.ogg 7 2\n" : "x");
			}
		}
		for (String name : new String[] {"long.ogg", "loud.ogg"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DIR + name), new ShadowMediaPlayer.MediaInfo(60000, 0));
		GLMediaPlayer.init();
		String[] sounds = {"short.ogg", "long.ogg", "loud.ogg", "nofile.ogg", "noline.ogg", "bad.ogg", "dup.ogg"};
		for (int id = 0; id < sounds.length; id++)
			GLMediaPlayer.SetSound(id, sounds[id]);
	}

	@After
	public void tearDown() {
		GLMediaPlayer.destroy();
		// SoundInfo's arrays are static and would otherwise carry paths into the next test.
		Arrays.fill(SoundInfo.filePaths, null);
		for (String name : FILES)
			new File(DIR + name).delete();
		// delete() fails on a folder that is not empty, which stops the walk before any folder
		// setUp did not make.
		for (File f = new File(DIR); f.delete() && !f.equals(top); f = f.getParentFile()) {}
	}

	static boolean until(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 3 seconds, every 10 ms, running the main looper's pending work so
		// results posted there can arrive.
		for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	static boolean poolPlayed(int engine, String name) {
		return shadowOf(GLMediaPlayer.engines[engine].soundPool).wasPathPlayed(DIR + name);
	}

	static MediaPlayer player(int engine, int channel) {
		GLSfx sfx = GLMediaPlayer.engines[engine].channels[channel];
		// Null when the channel never got a GLSfx or has no MediaPlayers, as for SoundPool sounds.
		return sfx == null || sfx.players == null ? null : sfx.players[0].player;
	}

	static boolean playing(int engine, int channel) {
		return player(engine, channel) != null && player(engine, channel).isPlaying();
	}

	@Test
	public void shortSoundPlaysThroughSoundPool() throws Exception {
		// Engine 1, channel 0, sound 0 (short.ogg) at volume 0.5, played once.
		GLMediaPlayer.PlaySound(1, 0, 0, 0.5f, 0);
		assertTrue(until(() -> poolPlayed(1, "short.ogg")));
		assertEquals(0.5f, shadowOf(GLMediaPlayer.engines[1].soundPool).getPathPlaybacks(DIR + "short.ogg").get(0).leftVolume, 0);
		assertNull(player(1, 0));
	}

	@Test
	public void longSoundPlaysThroughMediaPlayer() throws Exception {
		// Sound 1 is long.ogg, whose 60-second duration and 102401-byte size send it to a
		// MediaPlayer; 0 loops means no looping.
		GLMediaPlayer.PlaySound(0, 2, 1, 1f, 0);
		assertTrue(until(() -> playing(0, 2)));
		assertFalse(player(0, 2).isLooping());
	}

	@Test
	public void loopingSoundRepeatsUntilItsChannelIsStopped() throws Exception {
		// A loop count of -1 is expected to give a looping MediaPlayer.
		GLMediaPlayer.PlaySound(2, 1, 1, 1f, -1);
		assertTrue(until(() -> playing(2, 1)));
		assertTrue(player(2, 1).isLooping());
		GLMediaPlayer.StopSound(2, 1);
		assertTrue(until(() -> !playing(2, 1)));
	}

	@Test
	public void losingFocusStopsTheSounds() throws Exception {
		GLMediaPlayer.PlaySound(3, 0, 1, 1f, -1);
		assertTrue(until(() -> playing(3, 0)));
		Class.forName(Game.class.getName()); // its static block loads the engine, as in the game
		new GameGLSurfaceView(Robolectric.buildActivity(Activity.class).setup().get()).onWindowFocusChanged(false);
		// These statics stay set after the focus loss; clearing them lets later tests start
		// unpaused.
		GameGLSurfaceView.suspended = GameGLSurfaceView.pendingPause = false;
		assertFalse(playing(3, 0));
	}

	@Test
	public void exitReleasesTheSounds() throws Exception {
		GLMediaPlayer.PlaySound(0, 0, 1, 1f, 0);
		assertTrue(until(() -> playing(0, 0)));
		MediaPlayer mp = player(0, 0);
		GLMediaPlayer.destroy();
		// END is the state of a released MediaPlayer.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertNull(GLMediaPlayer.engines);
	}

	@Test
	public void aPlayerThatCannotBeMadeIsReleasedAndTheNextPlayMakesANewOne() throws Exception {
		// long.ogg cannot be opened at first, and can later
		ShadowMediaPlayer.addException(DataSource.toDataSource(DIR + "long.ogg"), new IOException("unreadable"));
		GLMediaPlayer.PlaySound(0, 0, 1, 1f, 0);
		new MixerTask().run(); // a pass: the play is done when it returns
		assertNull(player(0, 0));
		// resetStaticState also drops the registered media info, so it is registered again.
		ShadowMediaPlayer.resetStaticState();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DIR + "long.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		GLMediaPlayer.PlaySound(0, 0, 1, 1f, 0);
		assertTrue(until(() -> playing(0, 0)));
	}

	// Robolectric's SoundPool gives every play stream 1: this one numbers the streams and keeps those not stopped.
	@Implements(SoundPool.class)
	public static class StreamPool extends ShadowSoundPool {
		/**
		 * volatile and a concurrent set let the test thread read what plays record.
		 */
		static volatile int streams;
		static final Set<Integer> playing = ConcurrentHashMap.newKeySet();

		/**
		 * Applies only when Robolectric runs SDK 34 or later.
		 */
		@Implementation(minSdk = 34)
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
			playing.add(++streams);
			return streams;
		}

		@Implementation
		protected void stop(int streamId) {
			playing.remove(streamId);
		}
	}

	@Test
	@Config(shadows = StreamPool.class)
	public void eachPlayOfALoopingSoundIsStoppedByItsOwnChannel() throws Exception {
		// the same looping sound replayed on channel 0 and played on channel 1 of one engine
		StreamPool.streams = 0;
		StreamPool.playing.clear();
		GLMediaPlayer.PlaySound(0, 0, 0, 0.5f, -1);
		assertTrue(until(() -> StreamPool.playing.size() == 1));
		GLMediaPlayer.PlaySound(0, 0, 0, 0.5f, -1);
		GLMediaPlayer.PlaySound(0, 1, 0, 0.5f, -1);
		// Three plays make streams 1, 2 and 3. The replay on channel 0 is expected to stop stream
		// 1, leaving 2 and 3.
		assertTrue(until(() -> StreamPool.streams == 3));
		assertEquals(2, StreamPool.playing.size());
		GLMediaPlayer.StopSound(0, 0);
		assertTrue(until(() -> StreamPool.playing.size() == 1));
		// Stream 3, channel 1's, is the one left.
		assertEquals(Set.of(GLMediaPlayer.engines[0].channels[1].streamIds[0]), StreamPool.playing);
		GLMediaPlayer.suspend();
		// suspend() is expected to stop every stream at once, with no polling.
		assertEquals(Set.of(), StreamPool.playing);
	}

	@Test
	public void soundWithoutFileOrLinePlaysNothing() throws Exception {
		GLMediaPlayer.PlaySound(0, 0, 3, 1f, 0);
		GLMediaPlayer.PlaySound(0, 1, 4, 1f, 0);
		// short.ogg on channel 2 serves as a marker, so waiting for it gives the two earlier
		// requests time to be handled.
		GLMediaPlayer.PlaySound(0, 2, 0, 1f, 0);
		assertTrue(until(() -> poolPlayed(0, "short.ogg")));
		assertNull(GLMediaPlayer.engines[0].channels[0]);
		assertNull(GLMediaPlayer.engines[0].channels[1]);
	}

	@Test
	public void soundPoolUpTo100KBAndPriority3000ElseMediaPlayer() {
		SoundEngine se = GLMediaPlayer.engines[0];
		// The sizes and priorities come from soundinfo.bin. 102400 bytes at priority 3000 is type
		// 0 (SoundPool); 102401 bytes, or priority 3001, is type 1 (MediaPlayer).
		assertEquals(0, new GLSfx(0, se, -1).type);
		assertEquals(1, new GLSfx(1, se, -1).type);
		assertEquals(1, new GLSfx(2, se, -1).type);
	}

	@Test
	public void stopRequests() throws Exception {
		// a stop on a channel that never played breaks no pass; a stop cancels a play asked before
		// the same pass (the engine's lock keeps a pass from coming between the two)
		GLMediaPlayer.StopSound(0, 3);
		synchronized (GLMediaPlayer.engines[0]) {
			GLMediaPlayer.PlaySound(0, 4, 0, 1f, 0);
			GLMediaPlayer.StopSound(0, 4);
		}
		// loud.ogg plays on two engines; once both are playing, the passes have run, and the
		// cancelled short.ogg must not have been played.
		GLMediaPlayer.PlaySound(0, 5, 2, 1f, 0);
		GLMediaPlayer.PlaySound(1, 0, 2, 1f, 0);
		assertTrue(until(() -> playing(0, 5) && playing(1, 0)));
		assertFalse(poolPlayed(0, "short.ogg"));
	}

	@Test
	public void soundInfoLines() {
		// a line that does not parse is skipped; a repeated name replaces the earlier line
		assertNull(SoundInfo.filePaths[5]);
		assertEquals(DIR + "dup.ogg", SoundInfo.filePaths[6]);
		assertEquals(7, SoundInfo.sizes[6]);
		assertEquals(2, SoundInfo.priorities[6]);
	}
}
