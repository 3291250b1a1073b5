/*
 * Fires tracking events as HTTP GET requests, each on a new thread, using the network operator
 * code that init() stores once.
 */
package com.solsatra.android.ANMP.game.installer.utils;

import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Sends tracking events to the maker's host, each an HTTP GET on its own thread; failures are ignored. */
public class Tracking
{
    private static final String TRACKING_URL = "http://confirmation.vendor.example/partners/android/tracking.php";
    /**
     * Stays empty when init() is not called or fails.
     */
    private static String operator = "";
    
    public static void init(TelephonyManager telephony)
    {
        try
        {
            // getNetworkOperator() gives the numeric MCC+MNC of the current network.
            String op = telephony.getNetworkOperator();
            operator = (op == null) ? "" : op;
        }
        catch (Exception e)
        {
        }
    }
    
    public static void onLaunchGame()
    {
        send("launch_game", "");
    }
    
    static void send(String event, String params)
    {
        // Only the operator is URL-encoded; event and params go into the query as given.
        final String url = TRACKING_URL + "?event=" + event + "&operator="
                + URLEncoder.encode(operator, StandardCharsets.UTF_8) + params;
        new Thread(() -> {
            try
            {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(30000);
                c.setReadTimeout(30000);
                // Reading the response code is what sends the request; the body is never read.
                c.getResponseCode();
                c.disconnect();
            }
            catch (Exception e)
            {
            }
        }).start();
    }
}
