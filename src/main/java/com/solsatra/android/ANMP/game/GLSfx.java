/*
 * Wraps one game sound so it can be loaded, played, stopped and unloaded through one of two back
 * ends. The first back end is the shared SoundPool, used for small clips. The second is a single
 * SoundChannel that holds a MediaPlayer. The constructor picks the back end once from the
 * SoundInfo tables indexed by soundId, and every later call branches on that choice. A sound
 * counts as loaded once load or loadAsync has set loadedId to something other than -1; play loads
 * on demand, and unload returns the object to its constructed state so it can be loaded again.
 * Every per-play array has one slot, so 0 is the only valid index.
 */
package com.solsatra.android.ANMP.game;

import android.media.MediaPlayer;
import android.media.SoundPool;

// --------------------------
// Game sound effect
// --------------------------

final class GLSfx {
    /**
     * Each array is sized 1 in the constructor. states takes the codes set by the methods below: 1
     * unloaded, 4 loaded, 8 played, 16 stopped. loops uses -1 for endless looping and 0 for a
     * single play.
     */
    int           soundId, loadedId, streamIds[], type, states[], loops[], priorities[];
    float         volumes[];
    /**
     * lastPlayTime is the clock value of the most recent play and is read by the throttle in play.
     */
    long          playTimes[], lastPlayTime;
    SoundPool     soundPool = null;
    SoundChannel  players[];
    private int      playCounter = 0;

    private SoundEngine engine = null;

    /**
     * A forceType of 0 or 1 bypasses the table lookup, while -1 lets SoundInfo decide. For
     * example, an 80 KB clip of priority 2000 gets type 0, and a 150 KB clip or one flagged
     * forceMediaPlayer gets type 1. forceSoundPool overrides both of those tests.
     */
    public GLSfx(int idx, SoundEngine se, int forceType) {
        engine = se;
        soundPool = engine.soundPool;
        soundId = idx;
        streamIds = new int[1];
        playTimes = new long[1];
        states = new int[1];
        loops = new int[1];
        volumes = new float[1];
        priorities = new int[1];
        streamIds[0] = -1;
        playTimes[0] = 0;
        states[0] = 1;
        loops[0] = 0;
        volumes[0] = 1.0f;
        priorities[0] = 0;

        // type 0 plays through the SoundPool, type 1 through a media player
        if( forceType != -1 )
            type = forceType;
        else if( SoundInfo.forceSoundPool[soundId] || ( SoundInfo.sizes[soundId] <= 100 * 1024
                && SoundInfo.priorities[soundId] <= 3000
                && !SoundInfo.forceMediaPlayer[soundId] ) )
            type = 0;
        else
            type = 1;
        // -1 marks the sound as not loaded; load, loadAsync, isLoaded and play all test for it.
        loadedId = -1;
    }

    public static void resume() {
        return;
    }

    /**
     * Runs synchronously and returns at once if the sound is already loaded. For SoundPool it
     * stores the sample id that load returns, taking the resource id when it is positive and
     * otherwise the file path. The media-player path builds one channel, and 1 is stored only as a
     * loaded marker.
     */
    public final void load() {
        if( loadedId != -1 ) {
            return;
        }

        if( type == 0 ) {
            if( SoundInfo.resourceIds[soundId] > 0 ) {
                loadedId = soundPool.load( Game.gameActivity, SoundInfo.resourceIds[soundId], 1 );

            } else {
                loadedId = soundPool.load( SoundInfo.filePaths[soundId], 1 );
            }
        } else {
            players = new SoundChannel[1];
            players[0] = new SoundChannel( soundId );
            SoundChannel channel = players[0];
            // A player is created only while the channel is in state 1. The resource path gets its
            // player from MediaPlayer.create and goes straight to 4. The file path is marked 2 and
            // registers the channel as prepared listener before preparing.
            if( channel.state == 1 ) {
                try {
                    if( SoundInfo.resourceIds[channel.soundId] > 0 ) {
                        channel.player = MediaPlayer.create( Game.gameActivity, SoundInfo.resourceIds[channel.soundId] );
                        channel.state = 4;
                    } else {
                        channel.state = 2;
                        channel.player = new MediaPlayer();
                        channel.player.setDataSource( SoundInfo.filePaths[channel.soundId] );
                        channel.player.setOnPreparedListener( channel );
                        channel.player.prepare();
                    }
                    channel.player.setOnCompletionListener( channel );
                    channel.player.setOnErrorListener( channel );
                } catch( Exception e ) {
                    // No usable player: the channel releases it and is back in state 1, so a play
                    // makes a new one.
                    channel.stop();
                }
            }
            loadedId = 1;
        }
        states[0] = 4;
    }

    /**
     * Same as load, except that a file-backed channel uses prepareAsync. The method therefore
     * returns while the channel is still in state 2, and readiness arrives later through the
     * channel's prepared listener.
     */
    public final void loadAsync() {
        if( loadedId != -1 ) {
            return;
        }

        if( type == 0 ) {
            if( SoundInfo.resourceIds[soundId] > 0 ) {
                loadedId = soundPool.load( Game.gameActivity, SoundInfo.resourceIds[soundId], 1 );

            } else {
                loadedId = soundPool.load( SoundInfo.filePaths[soundId], 1 );
            }
        } else {
            players = new SoundChannel[1];
            players[0] = new SoundChannel( soundId );
            SoundChannel channel = players[0];
            if( channel.state == 1 ) {
                try {
                    if( SoundInfo.resourceIds[channel.soundId] > 0 ) {
                        channel.player = MediaPlayer.create( Game.gameActivity, SoundInfo.resourceIds[channel.soundId] );
                        channel.state = 4;
                    } else {
                        channel.state = 2;
                        channel.player = new MediaPlayer();
                        channel.player.setDataSource( SoundInfo.filePaths[channel.soundId] );
                        channel.player.setOnPreparedListener( channel );
                        channel.player.prepareAsync();
                    }
                    channel.player.setOnCompletionListener( channel );
                    channel.player.setOnErrorListener( channel );
                } catch( Exception e ) {
                    // No usable player: the channel releases it and is back in state 1, so a play
                    // makes a new one.
                    channel.stop();
                }
            }
            loadedId = 1;
        }
        states[0] = 4;
    }

    /**
     * Reflects only loadedId, so an async media-player load reports true before preparation ends.
     */
    public final boolean isLoaded() {
        return( loadedId != -1 );
    }

    /**
     * On the media-player path, the result is 0 when there is no channel or when the channel state
     * has any bit of 0x55 set, such as 1, 4 or 16. States with none of those bits, such as 2 or 8,
     * give -1.
     */
    public final int getStatus() {
        if( type == 0 ) {
            playCounter++;
            playCounter %= 1;
            return playCounter;

        } else {
            if( players == null ) {
                return 0;
            }

            if( ( players[0].state & 0x55 ) != 0 ) {
                return 0;
            }

            return -1;
        }
    }

    /**
     * index must be 0. Volume and loop count are read from the slot arrays at call time.
     */
    final void play( int index ) {
        // a throttled sound that does not loop is not replayed within 950 ms
        if( loops[index] == 0 && SoundInfo.throttled[soundId] ) {
            // Example: a last play at 1000 with the clock now at 1500 gives 500, which is under
            // 950, so nothing plays; at 1950 the sound plays.
            if( GLMediaPlayer.currentTime - lastPlayTime < 950 ) {
                return;
            }
        }

        if( type == 0 ) {
            if( loadedId == -1 ) {
                load();
            }

            states[index] = 8;

            // Both channels use volumes[index], at priority 0 and rate 1.0. The returned stream id
            // is kept so stop can halt this stream.
            streamIds[index] = soundPool.play( loadedId, volumes[index], volumes[index], 0, loops[index],
                    1.0f );

            priorities[index] = SoundInfo.priorities[soundId];
            // The times are stamped only after a play is issued, so a throttled skip does not
            // extend the 950 ms window.
            lastPlayTime = playTimes[index] = GLMediaPlayer.currentTime;
        } else // software
        {
            if( players == null ) {
                load();
            }
            states[index] = 8;
            // Only loops == -1 makes the channel loop, so a positive loop count plays once on this
            // path. streamIds holds the slot index because there is no pool stream.
            players[index].playOrResume( volumes[index], loops[index] == -1 );
            streamIds[index] = index;
            lastPlayTime = playTimes[index] = GLMediaPlayer.currentTime;
        }
    }

    /**
     * Acts on slot 0 only. For SoundPool it stops the last stored stream id, which is -1 if the
     * sound was never played. The media-player path suspends the channel rather than stopping it,
     * so a later play can resume it.
     */
    public final void stop() {
        if( type == 0 ) {
            soundPool.stop( streamIds[0] );
            states[0] = 16;
            loops[0] = 0;
            playTimes[0] = 0;
        } else {
            if( players != null ) {
                players[0].suspend();
                states[0] = 16;
                loops[0] = 0;
                playTimes[0] = 0;
            }
        }
    }

    /**
     * Releases the back end and resets loadedId, state and loops to their constructor values, so a
     * later load or play starts afresh.
     */
    public final void unload() {
        if( type == 1 ) {
            if( players != null ) {
                players[0].stop();
                players[0] = null;
                players = null;
            }
        } else {
            soundPool.unload( loadedId );
        }
        loadedId = -1;
        states[0] = 1;
        loops[0] = 0;
    }
}
