/*
 * Computes a file's CRC-32 in 64 KB reads and compares it with an expected value.
 */
package com.solsatra.android.ANMP.game.installer.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CRC
{
    /** Whether the file's CRC-32 equals crc; false when it can't be read. */
    public static boolean isValidChecksum(String file, long crc)
    {
        CRC32 c = new CRC32();
        try (InputStream in = new FileInputStream(file))
        {
            byte[] buffer = new byte[65536];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                c.update(buffer, 0, n);
        }
        catch (IOException e)
        {
            // A missing or unreadable file counts as a mismatch.
            return false;
        }
        // getValue() lies in 0..4294967295, so a negative crc never matches.
        return c.getValue() == crc;
    }
}
