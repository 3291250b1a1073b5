/*
 * Parallel static arrays of 1024 entries, indexed by sound id. SoundEngine sizes its per-channel
 * sound tables from filePaths.length.
 */
package com.solsatra.android.ANMP.game;

// --------------------------
// Each sound's row, by sound id. GLMediaPlayer.SetSound fills filePaths, sizes and priorities from
// the sound's soundinfo.bin line; no sound ships as a resource, and nothing sets the flags, so
// those stay 0 and false.
// --------------------------

final class SoundInfo {
    /**
     * Sound ids must be below COUNT, because a larger id is out of range for every array here.
     */
    private static final int COUNT = 1024;

    static String  filePaths[] = new String[COUNT];
    static int     resourceIds[] = new int[COUNT], sizes[] = new int[COUNT], priorities[] = new int[COUNT];
    static boolean forceSoundPool[] = new boolean[COUNT], forceMediaPlayer[] = new boolean[COUNT],
            throttled[] = new boolean[COUNT];
}
