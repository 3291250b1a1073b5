/*
 * Builds the installer's two events for Tracking.send(), each carrying the network mode and a flag
 * written as 1 or 0.
 */
package com.solsatra.android.ANMP.game.installer.utils;

/** The installer's tracking events, sent through Tracking. */
public class Tracker
{
    /** The installer was launched (first: on its first screen, else on the no-Wi-Fi question). */
    public static void launchInstallerTracker(int networkMode, boolean first)
    {
        // The parameters begin with & because send() appends them after its own query parameters.
        Tracking.send("launch_installer", "&mode=" + networkMode + "&first=" + (first ? 1 : 0));
    }
    
    /** The download finished (mobileData: over the mobile network). */
    public static void downloadFinishTracker(int networkMode, boolean mobileData)
    {
        Tracking.send("download_finished", "&mode=" + networkMode + "&mobile=" + (mobileData ? 1 : 0));
    }
}
