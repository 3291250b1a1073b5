/*
 * Adds nothing to ShowLayoutRunnable but its own type; run() is inherited unchanged.
 */
package com.solsatra.android.ANMP.game.installer;

// shows or hides the spinner of the installer's current screen
class WaitingBarRunnable extends ShowLayoutRunnable
{
    WaitingBarRunnable(GameInstaller installer, int viewId, boolean visible)
    {
        super(installer, viewId, visible);
    }
}
