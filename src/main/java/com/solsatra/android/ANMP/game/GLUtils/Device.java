/*
 * Works out the device id once and caches it as a string. getDefaultId runs init on first use and
 * returns the id's UTF-8 bytes. SUtils.context must be set before either method runs.
 */
package com.solsatra.android.ANMP.game.GLUtils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;

/** This device's id: the IMEI where the phone gives one, else Settings.Secure.ANDROID_ID. */
public class Device
{
    private static String id;
    
    public static void init()
    {
        id = null;
        // getDeviceId can throw, for example without the phone permission; that case is treated as
        // having no IMEI.
        try
        {
            id = ((TelephonyManager) SUtils.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        catch (Exception e)
        {
        }
        if (id == null || id.length() == 0)
            id = Settings.Secure.getString(SUtils.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Keeps the cached id non-null, so getDefaultId's getBytes always works and an empty id
        // does not make init run again.
        if (id == null)
            id = "";
    }
    
    public static byte[] getDefaultId()
    {
        if (id == null)
            init();
        return id.getBytes(StandardCharsets.UTF_8);
    }
}
