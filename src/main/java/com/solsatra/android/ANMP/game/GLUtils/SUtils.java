/*
 * Keeps the application Context, which setContext must set before anything here, or in Device or
 * XPlayer, is used. Reads and writes whole text files and raw resources as UTF-8.
 */
package com.solsatra.android.ANMP.game.GLUtils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SUtils
{
    /**
     * Package-visible so that Device and XPlayer reach system services and the package name
     * through it.
     */
    static Context context;
    
    public static void setContext(Context c)
    {
        context = c;
    }
    
    /** The text of a raw resource. */
    public static String ReadFile(int resId)
    {
        // Returns null when the resource can't be read.
        try (InputStream in = context.getResources().openRawResource(resId))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    /** The text of a file, or null when it can't be read. */
    public static String ReadFile(String path)
    {
        try (InputStream in = new FileInputStream(path))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    /**
     * Overwrites the whole file with the text. An I/O failure is only printed, so the method
     * returns normally either way.
     */
    public static void WriteFile(String path, String text)
    {
        try (FileOutputStream out = new FileOutputStream(path))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
