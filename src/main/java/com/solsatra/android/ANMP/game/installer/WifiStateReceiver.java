/*
 * Listens for network state broadcasts. Only while the installer waits for Wi-Fi and Wi-Fi is
 * connected, it unregisters itself and moves the installer to its download step.
 */
package com.solsatra.android.ANMP.game.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

// goes on to the download once Wi-Fi connects while the installer waits for it
class WifiStateReceiver extends BroadcastReceiver
{
    private final GameInstaller installer;
    
    WifiStateReceiver(GameInstaller installer)
    {
        this.installer = installer;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) && installer.waitingForWifi
            && installer.isWifiConnected())
        {
            // Unregistering before the step change keeps later broadcasts from starting the
            // download step a second time; the flag is cleared along with it.
            installer.wifiReceiverNeeded = false;
            installer.unregisterReceiver(this);
            installer.showStep(installer.step_download_procedure);
        }
    }
}
