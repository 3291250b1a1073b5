/*
 * Owns the six sound engines and the 20 ms daemon timer that drives them. init builds everything
 * once. SetSound records a sound's path, size and priority in SoundInfo. PlaySound and StopSound
 * only queue requests on an engine, and the next timer pass carries them out through MixerTask.
 * suspend stops every channel; destroy cancels the timer and releases the engines, so a later init
 * starts over.
 */
package com.solsatra.android.ANMP.game;

import android.os.SystemClock;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

// --------------------------
// The game's sound: six engines, each with a SoundPool and its channels, driven by a mixer pass
// (MixerTask) every 20 ms. The engine makes its sounds known, then asks to play and stop them.
// --------------------------

final class GLMediaPlayer extends TimerTask {
    static SoundEngine      engines[];
    static volatile boolean isMixing = false;
    static long             currentTime;

    private static Timer     timer;
    private static MixerTask mixer = new MixerTask();

    // One mixer pass; the timer runs one at a time, and isMixing tells MixerTask a pass is on.
    public void run() {
        // While isMixing is still true, this tick does nothing, so a new pass only starts once the
        // flag has been cleared.
        if( isMixing ) {
            return;
        }
        isMixing = true;
        // The clock is stamped once, before the pass starts, so the whole pass sees one time
        // value.
        currentTime = SystemClock.uptimeMillis();
        mixer.run();
    }

    // Called each time the GL surface is created; the engines made the first time stay.
    public static void init() {
        if( engines != null ) {
            return;
        }
        SoundBinFile.load();
        engines = new SoundEngine[6];
        for( int i = 0; i < 6; i++ ) {
            engines[i] = new SoundEngine( 8 );
        }
        // A daemon timer does not keep the process alive; a delay of 0 and a period of 20 make the
        // first pass run at once and later ones about fifty times a second.
        timer = new Timer( true );
        timer.schedule( new GLMediaPlayer(), 0, 20 );
    }

    // Focus can go before the first surface is created, with no engines yet.
    public static void suspend() {
        if( engines == null ) {
            return;
        }
        for( int i = 0; i < engines.length; i++ ) {
            engines[i].stopAll();
        }
    }

    public static void destroy() {
        if( engines == null ) {
            return;
        }
        timer.cancel();
        // Reset so that the first tick after a later init is not skipped by a flag left true by a
        // cancelled pass.
        isMixing = false;
        for( int i = 0; i < engines.length; i++ ) {
            engines[i].release();
        }
        // Setting engines to null lets the next init build fresh engines and a new timer.
        engines = null;
    }

    // For the engine: the sound id plays the file fileName in the game's data folder, with the size
    // and priority of its soundinfo.bin line. Without the file or the line it stays unknown.
    public static void SetSound( int soundId, String fileName ) {
        String path = "/sdcard/solsatra/games/GloftR6HP/" + fileName;
        SoundEntry entry = SoundBinFile.getData( fileName );
        if( entry == null || !new File( path ).exists() ) {
            return;
        }
        SoundInfo.filePaths[soundId] = path;
        SoundInfo.sizes[soundId] = entry.size;
        SoundInfo.priorities[soundId] = entry.priority;
    }

    // For the engine: volume from 0 to 1; loops as SoundPool takes them: 0 plays once, -1 repeats
    // until the channel is stopped.
    public static void PlaySound( int engine, int channel, int soundId, float volume, int loops ) {
        // engine must be 0 to 5 and channel 0 to 7, the sizes init gives; the request waits in the
        // engine until the next pass.
        engines[engine].requestPlay( channel, soundId, volume, loops );
    }

    public static void StopSound( int engine, int channel ) {
        engines[engine].requestStop( channel );
    }
}
