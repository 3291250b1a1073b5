/*
 * Wraps one MediaPlayer for a single sound and tracks it in a bit-flag state: 1 idle, 2 preparing,
 * 4 prepared, 8 playing, 16 suspended, 32 paused, 64 completed. A sound with a resource ID starts
 * at once; otherwise its file is prepared asynchronously, and onPrepared starts it if a start is
 * still pending. stop releases the player and returns to 1.
 */
package com.solsatra.android.ANMP.game;

import android.media.MediaPlayer;

final class SoundChannel
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
	MediaPlayer player;
	int soundId;
	/**
	 * When true, the player is released as soon as playback completes.
	 */
	boolean releaseOnComplete;
	int state;
	private boolean looping;
	private float volume;
	/**
	 * Set when a start is wanted while the file is still preparing; onPrepared starts playback
	 * only if it is still set.
	 */
	private boolean pendingStart;

	public SoundChannel(int soundId)
	{
		this.state = 1;
		this.looping = false;
		this.soundId = soundId;
		releaseOnComplete = false;
		pendingStart = false;
	}

	public final int play(float volume, boolean repeat)
	{
		// A channel that already has a player is restarted or resumed rather than rebuilt.
		if (state != 1)
		{
			return playOrResume(volume, repeat);
		}
		state = 2;
		this.volume = volume;
		looping = repeat;
		try
		{
			if (SoundInfo.resourceIds[soundId] > 0)
			{
				player = MediaPlayer.create(Game.gameActivity, SoundInfo.resourceIds[soundId]);
				player.setVolume(volume, volume);
				player.setLooping(looping);
				player.start();
				state = 8;
			}
			else
			{
				player = new MediaPlayer();
				player.setDataSource(SoundInfo.filePaths[soundId]);
				player.setOnPreparedListener(this);
				player.prepareAsync();
				pendingStart = true;
			}
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		catch (Exception ex1)
		{
			// No player could be made: what was made is released and the state is back to 1, so a
			// later play tries again.
			stop();
		}

		return 0;
	}

	public final void stop()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		pendingStart = false;
		state = 1;
	}

	public final void setVolume(float v)
	{
		if (player == null) {
			return;
		}
		volume = v;
		try
		{
			player.setVolume(volume, volume);
		}
		catch (Exception ex) {}
	}

	public final int playOrResume(float volume, boolean looping)
	{
		if (state == 1)
		{
			play(volume, looping);
		}
		else
		{
			this.volume = volume;
			this.looping = looping;
			if (state == 2)
			{
				pendingStart = true;
			}
			else if (state != 8)
			{
				player.setVolume(this.volume, this.volume);
				player.setLooping(this.looping);
				player.start();
				state = 8;
			}
		}
		return 0;
	}

	public final void pause()
	{
		if (state == 8)
		{
			player.pause();
			state = 32;
		}
		pendingStart = false;
	}

	public final void suspend()
	{
		// 0xEC covers states 4, 8, 32 and 64, so those become suspended. Idle (1) and preparing
		// (2) keep their state, though the pending start is dropped.
		if ((state & 0xEC) != 0)
		{
			if (state == 8) {
				player.pause();
			}
			state = 16;
		}
		pendingStart = false;
	}

	public final void resume()
	{
		if (state == 16)
		{
			player.setVolume(volume, volume);
			player.setLooping(looping);
			if (state != 8)
			{
				player.start();
				state = 8;
			}
		}
	}

	public final boolean isPlaying()
	{
		if (player == null) {
			return false;
		}
		// Playing (8), or preparing (2) with a start pending, counts as playing before MediaPlayer
		// is asked.
		if (((state & 0x8) != 0) || (((state & 0x2) != 0) && (pendingStart))) {
			return true;
		}
		return player.isPlaying();
	}

	public final void onCompletion(MediaPlayer mp)
	{
		// The player stays allocated unless releaseOnComplete is set, so playOrResume can start it
		// again from state 64.
		state = 64;
		if (releaseOnComplete) {
			stop();
		}
	}

	public final boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning true keeps MediaPlayer from also calling onCompletion. The player is released, and
		// the next play builds a new one.
		stop();

		state = 1;
		pendingStart = false;

		return true;
	}

	public final void onPrepared(MediaPlayer mp)
	{
		if (pendingStart)
		{
			try
			{
				mp.setVolume(volume, volume);
				mp.setLooping(looping);
				mp.start();
				state = 8;
			}
			catch (Exception localException) {}
			pendingStart = false;
		}
		else
		{
			// Prepared with no start pending, e.g. after pause or suspend during preparation; a
			// later playOrResume starts it from state 4.
			state = 4;
		}
	}
}
