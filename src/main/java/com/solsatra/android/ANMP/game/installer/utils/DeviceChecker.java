/*
 * Loads five device lists from string array resources in init() and answers whether a device,
 * given as manufacturer and model, is in one of them. Every query joins "manufacturer model" and
 * compares it to each entry. init() must run first, since before it the lists are null and a query
 * throws. A device may be found in any number of lists, each answered on its own.
 */
package com.solsatra.android.ANMP.game.installer.utils;

import android.content.Context;
import android.content.res.Resources;

import com.solsatra.android.ANMP.game.R;

/** Device lists ("manufacturer model", res/values/arrays_devices.xml): GPU tiers and texture formats. */
public class DeviceChecker
{
    private String[] tier1;
    private String[] tier2;
    private String[] tier3;
    private String[] dxt;
    private String[] atc;
    
    public void init(Context context)
    {
        Resources res = context.getResources();
        tier1 = res.getStringArray(R.array.gpu_tier1_devices);
        tier2 = res.getStringArray(R.array.gpu_tier2_devices);
        tier3 = res.getStringArray(R.array.gpu_tier3_devices);
        dxt = res.getStringArray(R.array.dxt_devices);
        atc = res.getStringArray(R.array.atc_devices);
    }
    
    public boolean isGpuTier1(String manufacturer, String model)
    {
        return listed(tier1, manufacturer, model);
    }
    
    public boolean isGpuTier2(String manufacturer, String model)
    {
        return listed(tier2, manufacturer, model);
    }
    
    public boolean isGpuTier3(String manufacturer, String model)
    {
        return listed(tier3, manufacturer, model);
    }
    
    public boolean isDxtDevice(String manufacturer, String model)
    {
        return listed(dxt, manufacturer, model);
    }
    
    public boolean isAtcDevice(String manufacturer, String model)
    {
        return listed(atc, manufacturer, model);
    }
    
    /**
     * The match is exact but ignores case. Manufacturer "Maker" and model "X1" match an entry
     * "maker x1" but not "maker" or "maker x1 pro". A null argument joins as the text "null".
     */
    private static boolean listed(String[] list, String manufacturer, String model)
    {
        String device = manufacturer + " " + model;
        for (String s : list)
        {
            if (s.equalsIgnoreCase(device))
                return true;
        }
        return false;
    }
}
