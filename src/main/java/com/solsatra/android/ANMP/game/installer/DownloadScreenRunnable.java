/*
 * A LayoutRunnable fixed to the download layout and inflated with the application context.
 */
package com.solsatra.android.ANMP.game.installer;

import com.solsatra.android.ANMP.game.R;

// puts the download screen up
class DownloadScreenRunnable extends LayoutRunnable
{
    DownloadScreenRunnable(GameInstaller installer)
    {
        super(installer, R.layout.gi_layout_download_files, installer.getApplicationContext());
    }
}
