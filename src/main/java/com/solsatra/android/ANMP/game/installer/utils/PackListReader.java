/*
 * Reads a pack list file as UTF-8 into a vector of PackEntry objects, in file order.
 */
package com.solsatra.android.ANMP.game.installer.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/** Reads a pack list (pack.info, pack3D.info): one PackEntry a line, see PackEntry. */
public class PackListReader
{
    public PackListReader(Context context)
    {
    }
    
    public Vector<PackEntry> readPackList(String path) throws IOException
    {
        Vector<PackEntry> entries = new Vector<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)))
        {
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                // Blank and whitespace-only lines are skipped. Any other malformed line throws an
                // unchecked exception from PackEntry, which ends the whole read.
                if (line.trim().length() > 0)
                    entries.add(new PackEntry(line));
            }
        }
        return entries;
    }
}
