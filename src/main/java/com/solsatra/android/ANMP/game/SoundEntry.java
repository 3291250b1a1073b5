/*
 * Only the size and priority are kept on the object; GLMediaPlayer.SetSound copies them into
 * SoundInfo.
 */
package com.solsatra.android.ANMP.game;

// --------------------------
// One line of soundinfo.bin: a sound's file name, its size in bytes and its priority. The name is
// the key SoundBinFile files the entry under.
// --------------------------

final class SoundEntry {
    int size, priority;

    SoundEntry( String name, int size, int priority ) {
        this.size = size;
        this.priority = priority;
    }
}
