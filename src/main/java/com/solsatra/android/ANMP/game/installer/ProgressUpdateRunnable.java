/*
 * Refreshes the installer's progress bar and its text, using the installer's current layout, entry
 * list, required size and progress count. It does nothing once the bar is gone. On the verify
 * screen the scale is the number of pack entries; otherwise it is the required size in KB.
 */
package com.solsatra.android.ANMP.game.installer;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsatra.android.ANMP.game.R;

// shows the progress of the download (KB) or of the verification (files)
class ProgressUpdateRunnable implements Runnable
{
    private final GameInstaller installer;
    
    ProgressUpdateRunnable(GameInstaller installer)
    {
        this.installer = installer;
    }
    
    public void run()
    {
        ProgressBar bar = (ProgressBar) installer.findViewById(R.id.ProgressBar01);
        if (bar == null)
            return; // the screen has changed since this was posted
        
        int total;
        int resId;
        if (installer.lastLayoutId == R.layout.gi_layout_verifying_files)
        {
            total = installer.packEntries.size();
            resId = R.string.gi_progress_files;
        }
        else
        {
            // Shifting right by 10 divides by 1024, so 5242880 becomes 5120.
            total = GameInstaller.m_iRealRequiredSize >> 10;
            resId = R.string.gi_progress_kb;
        }
        bar.setMax(total);
        // The same progressKb field is the count in both modes: files checked on the verify
        // screen, KB otherwise. The text reads like "300 / 5120".
        bar.setProgress(installer.progressKb);
        ((TextView) installer.findViewById(R.id.ProgressText01))
                .setText(installer.getFormattedString(resId, null, installer.progressKb + " / " + total));
    }
}
