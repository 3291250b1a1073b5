/*
 * Downloads and unzips pack entries one after another on a background thread while the caller
 * polls. start() snapshots the entry list and resets the state. The thread stores its outcome in
 * result under lock and notifies. update() waits briefly on the same lock, then copies the outcome
 * into finished and failed. getDownloadedSize() can be read at any time for progress.
 */
package com.solsatra.android.ANMP.game.installer.utils;

import com.solsatra.android.ANMP.game.GLUtils.ZipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Downloads pack entries on a background thread: each entry's zip by a Range request on the pack at
 * dataOffset + its pack offset, into dir + its folder, then unzips it.
 */
public class PackDownloader
{
    /**
     * Start of the entries' data within the pack; each entry's own offset is added to it.
     */
    public long dataOffset;
    /** Every entry installed; set by update(). */
    public boolean finished;
    /** An entry could not be downloaded or unzipped; set by update(). */
    public boolean failed;
    private final String url;
    private final String dir;
    private Vector<PackEntry> entries;
    private final StreamOpener opener = new StreamOpener();
    private final Object lock = new Object();
    private volatile long downloaded;
    private int result; // 0 under way, 1 done, -1 failed
    
    public PackDownloader(String url, String dir, Vector<PackEntry> entries)
    {
        this.url = url;
        this.dir = dir;
        this.entries = entries;
    }
    
    public void setEntries(Vector<PackEntry> entries)
    {
        this.entries = entries;
    }
    
    public void start()
    {
        // Copying the list keeps a later setEntries() from changing the entries the running thread
        // walks through.
        final Vector<PackEntry> list = new Vector<>(entries);
        finished = false;
        failed = false;
        downloaded = 0;
        result = 0;
        new Thread(() -> {
            // The outcome is written under the lock and waiters are woken, so an update() blocked
            // in wait returns at once instead of after its timeout.
            int r = download(list) ? 1 : -1;
            synchronized (lock)
            {
                result = r;
                lock.notifyAll();
            }
        }).start();
    }
    
    private boolean download(Vector<PackEntry> list)
    {
        byte[] buffer = new byte[65536];
        // Entries go in list order, and the first failure stops the loop; entries already unzipped
        // stay on disk.
        for (PackEntry entry : list)
        {
            File zip = new File(new File(dir, entry.folder()), entry.getZipName());
            // Creates dir plus the entry's folder, such as dir/data/video, before the zip is
            // written into it.
            zip.getParentFile().mkdirs();
            try (InputStream in = opener.openRange(url, entry.getPackOffset(), dataOffset, entry.getZipSize());
                    OutputStream out = new FileOutputStream(zip))
            {
                for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                {
                    out.write(buffer, 0, n);
                    // Counts bytes of zip data across all entries since start();
                    // getDownloadedSize() reports this total.
                    downloaded += n;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A partly written zip is removed so it is not left behind after a failed
                // transfer.
                zip.delete();
                return false;
            }
            if (!ZipFile.unZip(entry, dir))
                return false;
        }
        return true;
    }
    
    /** Waits a little for the download's progress, then publishes finished and failed. */
    public void update()
    {
        synchronized (lock)
        {
            if (result == 0)
            {
                try
                {
                    // Waits at most 100 ms, and only while the download is under way, so a polling
                    // caller neither spins nor blocks for long.
                    lock.wait(100);
                }
                catch (InterruptedException e)
                {
                }
            }
            // finished and failed change only here and in start(), so a caller sees the outcome
            // only after calling update().
            finished = result > 0;
            failed = result < 0;
        }
    }
    
    public long getDownloadedSize()
    {
        return downloaded;
    }
}
