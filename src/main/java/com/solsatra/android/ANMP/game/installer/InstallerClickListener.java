/*
 * Maps each installer button id to the next installer step, to finishing the installer, or to
 * starting a download. LayoutRunnable.listen sets the installer's clickListener on every button,
 * so this one switch serves every screen. Steps are shown through installer.showStep. download
 * records the mode, marks the download as started and puts the download screen up before entering
 * the download step.
 */
package com.solsatra.android.ANMP.game.installer;

import android.view.View;

import com.solsatra.android.ANMP.game.R;

// answers every button of the installer's screens
class InstallerClickListener implements View.OnClickListener
{
    private final GameInstaller installer;
    
    InstallerClickListener(GameInstaller installer)
    {
        this.installer = installer;
    }
    
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.bt_ly_download_files_no_wifi_question_yes:
                // A yes on the no-Wi-Fi question goes to searching for Wi-Fi; a no moves on to
                // confirming a mobile-data download.
                installer.showStep(installer.step_searching_for_wifi);
                break;
            
            case R.id.bt_ly_download_files_no_wifi_question_no:
                installer.showStep(installer.step_download_files_confirm_3g);
                break;
            
            case R.id.bt_ly_confirm_3g_yes:
                // Confirming mobile data starts the download in mode 0.
                download(0);
                break;
            
            case R.id.bt_ly_confirm_3g_no:
                installer.showStep(installer.step_download_files_no_wifi_question);
                break;
            
            case R.id.bt_ly_download_files_question_yes:
                // The mode follows the connection at the moment of the tap: a Wi-Fi connection
                // gives 1, anything else gives 0.
                download(installer.isWifiConnected() ? 1 : 0);
                break;
            
            case R.id.bt_ly_confirm_waiting_for_wifi_yes:
                installer.showStep(installer.step_waiting_for_wifi);
                break;
            
            // Every decline or cancel ends on the download-anytime screen, whose OK button
            // finishes the installer.
            case R.id.bt_ly_download_files_question_no:
            case R.id.bt_ly_confirm_waiting_for_wifi_no:
            case R.id.bt_ly_waiting_for_wifi_cancel:
            case R.id.bt_ly_searching_for_wifi_cancel:
                installer.showStep(installer.step_download_anytime);
                break;
            
            case R.id.bt_ly_sd_space_info_retry:
                // Retry on the space screen goes back to the file check rather than straight to
                // the download.
                installer.showStep(installer.step_checking_files);
                break;
            
            case R.id.bt_ly_no_data_connection_found_retry:
            case R.id.bt_ly_download_files_error_retry:
                // Both retries go straight back into the download step; if airplane mode is still
                // on, the receiver sends the installer back to the no-connection screen.
                installer.showStep(installer.step_download_procedure);
                break;
            
            case R.id.bt_ly_sd_space_info_exit:
            case R.id.bt_ly_no_data_connection_found_exit:
            case R.id.bt_ly_download_files_error_exit:
            case R.id.bt_ly_download_anytime_ok:
                installer.finish();
                break;
            
            case R.id.bt_ly_confirm_update_yes:
                installer.showStep(installer.step_installer_version_open_update_url_track);
                break;
            
            case R.id.bt_ly_retry_update_version_yes:
                installer.showStep(installer.step_installer_version_searching);
                break;
            
            case R.id.bt_ly_success_downloaded_ok:
            case R.id.bt_ly_confirm_update_no:
            case R.id.bt_ly_retry_update_version_no:
                installer.showStep(installer.step_checkUpdate); // then the game
                break;
            
            // Any button without a case does nothing.
            default:
                break;
        }
    }
    
    // downloadMode: 1 over Wi-Fi, 0 over mobile data
    private void download(int mode)
    {
        installer.downloadMode = mode;
        // A static flag on GameInstaller, so it is read through the class rather than through this
        // installer.
        GameInstaller.mbStartDownloaded = true;
        installer.showDownloadScreen();
        installer.showStep(installer.step_download_procedure);
    }
}
