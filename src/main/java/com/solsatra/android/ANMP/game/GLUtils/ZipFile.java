/*
 * Unpacks downloaded zip archives with ZipInputStream. unZip pulls one named file out of a pack
 * entry's zip and checks its size against the entry; extract writes out every entry of an archive
 * under a folder.
 */
package com.solsatra.android.ANMP.game.GLUtils;

import com.solsatra.android.ANMP.game.installer.utils.PackEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFile
{
    /**
     * Writes the entry's file, held in its downloaded zip under installDir, beside the zip and deletes the
     * zip; true when the file has the entry's size.
     */
    public static boolean unZip(PackEntry entry, String installDir)
    {
        // The zip and the file taken from it both sit in the entry's own folder under installDir.
        File folder = new File(installDir, entry.folder());
        File zip = new File(folder, entry.getZipName());
        File file = new File(folder, entry.getFileName());
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
        {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
            {
                // Only entries whose name matches the expected file name are copied; others are
                // skipped, and if several match, the last one copied wins.
                if (e.getName().equals(entry.getFileName()))
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The zip is deleted on failure as well, so a retry has to fetch it again.
            zip.delete();
            return false;
        }
        zip.delete();
        // The size comparison is the only test of success. If the zip held no matching name, the
        // file is never written here, and the result depends on what was already at that path.
        return file.length() == entry.getFileSize();
    }
    
    /** Writes every file of the zip under destDir. */
    public static void extract(String zip, String destDir) throws IOException
    {
        // An I/O error goes to the caller, and files written before the error stay on disk.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
        {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
            {
                File f = new File(destDir, e.getName());
                if (e.isDirectory())
                {
                    f.mkdirs();
                    continue;
                }
                // An archive may list files without their directory entries, so each file's parent
                // folders are created first.
                f.getParentFile().mkdirs();
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
