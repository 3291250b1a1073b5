/*
 * Sends HTTP requests to the maker's server, each on a fresh thread, and lets the caller poll for
 * the result. A send method clears its done flag and starts a thread that runs request and then
 * sets that flag. The caller polls isWifiModeRequestDone or isUpdateCheckDone, then reads response
 * and getLastErrorCode. Both kinds of request write the same response field and the same static
 * code, so the values read belong to whichever request finished last.
 */
package com.solsatra.android.ANMP.game.GLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Client for the maker's server; each request runs on its own thread. */
public class XPlayer
{
    private static final String WIFI_MODE_URL = "http://confirmation.vendor.example/partners/android/wifi_mode.php";
    private static final int TIMEOUT_MS = 30000;
    /**
     * Set by sendWifiModeRequest, so getWHTTP returns the instance holding the wifi-mode answer;
     * it is null until the first such request.
     */
    private static XPlayer whttp;
    private static int lastErrorCode;
    
    /** The last answer's body, null when the request failed. */
    public String response;
    /**
     * volatile, so the polling thread sees the flag that the request thread sets.
     */
    private volatile boolean wifiModeDone;
    private volatile boolean updateCheckDone;
    
    public XPlayer(Device device)
    {
    }
    
    public static XPlayer getWHTTP()
    {
        return whttp;
    }
    
    /** 0 after an HTTP 200, else the HTTP status, or -1 when no answer came. */
    public static int getLastErrorCode()
    {
        return lastErrorCode;
    }
    
    /** Asks the server for the network mode (WIFI_ONLY, WIFI_3G or WIFI_3G_ORANGE_IL) for this game and device. */
    public void sendWifiModeRequest()
    {
        whttp = this;
        wifiModeDone = false;
        // The query carries the app's package name and the device id, each URL-encoded as UTF-8.
        final String url = WIFI_MODE_URL + "?game=" + URLEncoder.encode(SUtils.context.getPackageName(), StandardCharsets.UTF_8)
                + "&device=" + URLEncoder.encode(new String(Device.getDefaultId(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        new Thread(() -> {
            request(url, null);
            // Set only after request returns; because the flag is volatile, a poller that sees
            // true also sees the response and code written before it.
            wifiModeDone = true;
        }).start();
    }
    
    public boolean isWifiModeRequestDone()
    {
        return wifiModeDone;
    }
    
    public void sendUpdateCheck(final String url, final String postData)
    {
        updateCheckDone = false;
        new Thread(() -> {
            request(url, postData);
            updateCheckDone = true;
        }).start();
    }
    
    public boolean isUpdateCheckDone()
    {
        return updateCheckDone;
    }
    
    private void request(String url, String postData)
    {
        String body = null;
        int code;
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            // With post data the request is sent as a form POST; without it, HttpURLConnection
            // sends a GET.
            if (postData != null)
            {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream())
                {
                    out.write(postData.getBytes(StandardCharsets.UTF_8));
                }
            }
            code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK)
                body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            c.disconnect();
        }
        catch (IOException e)
        {
            // Any failure to connect, write or read is reported as -1, with response null.
            code = -1;
        }
        response = body;
        lastErrorCode = (code == HttpURLConnection.HTTP_OK) ? 0 : code;
    }
}
