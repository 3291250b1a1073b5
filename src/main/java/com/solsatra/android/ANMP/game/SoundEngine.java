/*
 * Buffers play and stop requests per channel from the engine thread and applies them on the mixer
 * thread. Every method is synchronized on the engine, so neither thread sees a half-written
 * request. requestPlay records the id, volume and loops; update turns each pending play into a
 * GLSfx play on that channel, creating one GLSfx per channel and sound id when first needed.
 * stopAll and release serve GLMediaPlayer's suspend and destroy.
 */
package com.solsatra.android.ANMP.game;

import android.media.AudioManager;
import android.media.SoundPool;

// --------------------------
// One of GLMediaPlayer's engines: a SoundPool and the channels the engine plays sounds on. The
// engine's thread asks; MixerTask carries it out on its next pass. No engine call sets layers.
// --------------------------

final class SoundEngine {
    SoundPool soundPool;
    int       channelCount, currentLayer;
    GLSfx     channels[], layerChannels[][];
    /**
     * stopRequested is read outside this class; requestStop sets it, and nothing here clears it.
     */
    boolean   stopRequested[], hasLayers;

    private GLSfx   sounds[][];
    private boolean playRequested[];
    private int     requestedIds[], requestedLoops[];
    private float   requestedVolumes[];

    SoundEngine( int channelCount ) {
        this.channelCount = channelCount;
        // maxStreams equals the channel count, so the pool can sound every channel at once.
        soundPool = new SoundPool( channelCount, AudioManager.STREAM_MUSIC, 0 );
        channels = new GLSfx[channelCount];
        // One slot per channel and sound id, 8 by 1024 for GLMediaPlayer's engines, filled only
        // when a sound first plays.
        sounds = new GLSfx[channelCount][SoundInfo.filePaths.length];
        stopRequested = new boolean[channelCount];
        playRequested = new boolean[channelCount];
        requestedIds = new int[channelCount];
        requestedLoops = new int[channelCount];
        requestedVolumes = new float[channelCount];
    }

    /**
     * A second request before the next pass overwrites the first, so only the last one plays.
     */
    synchronized void requestPlay( int channel, int soundId, float volume, int loops ) {
        playRequested[channel] = true;
        requestedIds[channel] = soundId;
        requestedVolumes[channel] = volume;
        requestedLoops[channel] = loops;
    }

    // A channel that never played has no GLSfx for MixerTask to stop.
    synchronized void requestStop( int channel ) {
        // Clearing the pending play means a play followed by a stop in the same 20 ms plays
        // nothing.
        playRequested[channel] = false;
        if( channels[channel] != null ) {
            stopRequested[channel] = true;
        }
    }

    // Called first on each mixer pass: plays what was asked since the last pass. A sound the engine
    // never made known plays nothing; a play on a channel stops what the channel played before. Each
    // channel has its own GLSfx of a sound, so each stop reaches the stream its own channel started.
    synchronized void update() {
        for( int i = 0; i < channelCount; i++ ) {
            if( !playRequested[i] ) {
                continue;
            }
            playRequested[i] = false;
            int id = requestedIds[i];
            // For example, id 5 with no SetSound call has a null path, so its request is dropped
            // without a sound.
            if( SoundInfo.filePaths[id] == null ) {
                continue;
            }
            if( sounds[i][id] == null ) {
                sounds[i][id] = new GLSfx( id, this, -1 );
            }
            // The channel's previous GLSfx is stopped before the new one plays, even when both are
            // the same object.
            if( channels[i] != null ) {
                channels[i].stop();
            }
            channels[i] = sounds[i][id];
            // Slot 0 of volumes and loops is filled, the slot that play(0) is given.
            channels[i].volumes[0] = requestedVolumes[i];
            channels[i].loops[0] = requestedLoops[i];
            channels[i].play( 0 );
        }
    }

    synchronized void stopAll() {
        for( int i = 0; i < channelCount; i++ ) {
            // Pending plays are dropped as well, so nothing starts on the pass after a suspend.
            playRequested[i] = false;
            if( channels[i] != null ) {
                channels[i].stop();
            }
        }
    }

    synchronized void release() {
        for( int i = 0; i < channelCount; i++ ) {
            for( int id = 0; id < sounds[i].length; id++ ) {
                if( sounds[i][id] != null ) {
                    // Every GLSfx is unloaded before the pool itself is released.
                    sounds[i][id].unload();
                }
            }
        }
        soundPool.release();
    }
}
