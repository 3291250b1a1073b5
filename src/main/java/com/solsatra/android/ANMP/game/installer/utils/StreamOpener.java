/*
 * Opens HTTP GET streams with 30-second connect and read timeouts, either for a whole resource or
 * for an inclusive byte range. It keeps the latest connection so abort() can disconnect it from
 * another thread.
 */
package com.solsatra.android.ANMP.game.installer.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens the data server's resources by HTTP GET; abort() ends the connection under way. */
public class StreamOpener
{
    private static final int TIMEOUT_MS = 30000;
    private HttpURLConnection connection;
    
    /** The whole resource; a 404 raises FileNotFoundException. */
    public InputStream open(String url) throws IOException
    {
        return connect(url, null);
    }
    
    /** length bytes from base + offset, by a Range request. */
    public InputStream openRange(String url, long offset, long base, long length) throws IOException
    {
        long from = base + offset;
        // HTTP ranges include both ends: base 1000, offset 2048 and length 500 give
        // bytes=3048-3547.
        return connect(url, "bytes=" + from + "-" + (from + length - 1));
    }
    
    private InputStream connect(String url, String range) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        if (range != null)
            c.setRequestProperty("Range", range);
        // The connection is stored before getInputStream(), which can block, so abort() reaches a
        // connection that is still being set up.
        connection = c;
        InputStream in = c.getInputStream();
        // A server that ignores Range answers 200 with the whole resource. Requiring 206 keeps
        // those bytes from being read as the requested slice.
        if (range != null && c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
            throw new IOException("no range answered: " + c.getResponseCode());
        return in;
    }
    
    public void abort()
    {
        HttpURLConnection c = connection;
        connection = null;
        if (c != null)
            c.disconnect();
    }
}
