/*
 * Sets one view of the screen the installer shows at run time to visible or gone, doing nothing if
 * that screen lacks the view.
 */
package com.solsatra.android.ANMP.game.installer;

import android.view.View;

// shows (or hides) one view of the installer's current screen
class ShowLayoutRunnable implements Runnable
{
    private final GameInstaller installer;
    private final int viewId;
    private final boolean visible;
    
    ShowLayoutRunnable(GameInstaller installer, int viewId, boolean visible)
    {
        this.installer = installer;
        this.viewId = viewId;
        this.visible = visible;
    }
    
    public void run()
    {
        // the screen may have changed since this was posted
        View view = installer.findViewById(viewId);
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
