/*
 * Holds one parsed pack list line: where a game file goes, its size and CRC-32, and the name, size
 * and position of its zip in the pack.
 */
package com.solsatra.android.ANMP.game.installer.utils;

/** One entry of a pack list (pack.info): a file of the game's data and where its zip lies in the pack. */
public class PackEntry
{
    private final String path;
    private final String fileName;
    private final int fileSize;
    private final long crc;
    private final String zipName;
    private final int zipSize;
    private final int packOffset;
    
    /** Reads one pack list line: folder|file name|file size|CRC-32|zip name|zip size|pack offset. */
    PackEntry(String line)
    {
        // A line with fewer than seven fields throws ArrayIndexOutOfBoundsException, and a
        // non-numeric size, CRC or offset throws NumberFormatException. An example line is
        // .\data\video|intro.mp4|2048|3054198|intro.zip|1024|4096.
        String[] f = line.split("\\|");
        path = f[0];
        fileName = f[1];
        fileSize = Integer.parseInt(f[2]);
        crc = Long.parseLong(f[3]);
        zipName = f[4];
        zipSize = Integer.parseInt(f[5]);
        packOffset = Integer.parseInt(f[6]);
    }
    
    /** The entry's folder as the pack names it, Windows style such as .\data\video. */
    public String fullPath()
    {
        return path;
    }
    
    /** The folder below the install folder, such as data/video. */
    public String folder()
    {
        // Trace for .\data\video: the first replace finds no .\\ pair, the second drops .\ to give
        // data\video, and the last gives data/video.
        return path.replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
    }
    
    public String getFileName()
    {
        return fileName;
    }
    
    public int getFileSize()
    {
        return fileSize;
    }
    
    public long getCrc()
    {
        return crc;
    }
    
    public String getZipName()
    {
        return zipName;
    }
    
    public int getZipSize()
    {
        return zipSize;
    }
    
    public int getPackOffset()
    {
        return packOffset;
    }
}
