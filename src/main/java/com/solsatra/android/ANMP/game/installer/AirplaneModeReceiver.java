/*
 * Updates the installer's airplaneOn flag on each airplane-mode broadcast. If airplane mode turns
 * on while the download step is running, the installer switches to the no-connection screen.
 */
package com.solsatra.android.ANMP.game.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// follows airplane mode; turned on during the download, the connection is gone
class AirplaneModeReceiver extends BroadcastReceiver
{
    private final GameInstaller installer;
    
    AirplaneModeReceiver(GameInstaller installer)
    {
        this.installer = installer;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The state extra is true when airplane mode turns on; if the extra is missing, the mode
        // counts as off.
        installer.airplaneOn = intent.getBooleanExtra("state", false);
        if (installer.airplaneOn && installer.phase == installer.step_download_procedure)
            installer.showStep(installer.step_download_files_no_data_connection);
    }
}
