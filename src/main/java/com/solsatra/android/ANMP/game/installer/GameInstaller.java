/*
 * Runs the installer screen that checks, downloads and unpacks the game's data pack under
 * installDir, then starts the game activity. A worker thread started in onStart loops in run(),
 * dispatching on phase (the current screen step) and state (the sub-step inside it). showStep
 * switches phase, records previousPhase and resets state to STATE_NONE, so the loop picks a fresh
 * starting state for the new step. The download step hands off to runStateMachine, which reads the
 * pack header and list from the data server, computes status flags and missing entries, and then
 * fetches them entry by entry or through PackDownloader. View changes are posted to the UI thread
 * as runnables, while phase, state, hasFocus and the wifi flags are shared between that thread,
 * lifecycle callbacks, receivers and the worker.
 */
package com.solsatra.android.ANMP.game.installer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.solsatra.android.ANMP.game.R;
import com.solsatra.android.ANMP.game.GLUtils.Device;
import com.solsatra.android.ANMP.game.GLUtils.SUtils;
import com.solsatra.android.ANMP.game.GLUtils.XPlayer;
import com.solsatra.android.ANMP.game.GLUtils.ZipFile;
import com.solsatra.android.ANMP.game.installer.utils.CRC;
import com.solsatra.android.ANMP.game.installer.utils.DeviceChecker;
import com.solsatra.android.ANMP.game.installer.utils.PackDownloader;
import com.solsatra.android.ANMP.game.installer.utils.PackEntry;
import com.solsatra.android.ANMP.game.installer.utils.PackListReader;
import com.solsatra.android.ANMP.game.installer.utils.StreamOpener;
import com.solsatra.android.ANMP.game.installer.utils.Tracker;
import com.solsatra.android.ANMP.game.installer.utils.Tracking;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The activity is also the Runnable for its own worker thread: lifecycle callbacks and receivers
 * only flip fields, and run() polls those fields on every pass of its loop.
 */
public class GameInstaller extends Activity implements Runnable
{
    /**
     * Filled in onCreate from the telephony service and handed to Tracking.init; it is static so
     * other classes can reach it without an instance.
     */
    public static TelephonyManager mDeviceInfo;
    /**
     * Byte count reported by PackDownloader, refreshed on every pass of the pack progress state
     * and shifted down into progressKb.
     */
    public static int m_iDownloadedSize;
    /**
     * Sum of the zip sizes of the entries still missing, rebuilt by collectMissingEntries and
     * copied into totalBytes just before a pack download starts.
     */
    public static int m_iRealRequiredSize;
    /**
     * Static so a later download pass reuses the same downloader and only swaps in the new missing
     * list.
     */
    public static PackDownloader m_pDownloader;
    /**
     * While true, a switch to step_checkUpdate is turned into step_pack_3d; extractPack3d clears
     * it, so that diversion happens at most once per process.
     */
    public static boolean needCheck3DZip = true;
    public static boolean sbStarted = false;
    /**
     * Holds the opposite of window focus; after the main loop, run() waits for it to go false
     * before it starts the game.
     */
    public static boolean s_isPauseGame = false;
    public static GameInstaller m_sInstance = null;
    /**
     * Pack offset that the open range stream is positioned at; downloadEntry compares the next
     * entry's offset with it to decide whether the stream can keep reading or must be reopened.
     */
    static long slLastIndex = 0L;
    /**
     * When set, the success step sends the finish tracker and posts the OK button once, then
     * clears it.
     */
    public static boolean mbStartDownloaded = false;
    
    /**
     * Chosen in onCreate from one labelled line of the raw data resource, picked by which
     * DeviceChecker test the device passes.
     */
    private String dataServerUrl;
    private AssetManager assetManager;
    private String currentFileName;
    /**
     * Phase that was current before the last showStep; the download step reads it to tell whether
     * it was entered from the download question.
     */
    private volatile int previousPhase;
    /**
     * Full pack list parsed from the pack info file by loadPackInfo; null when nothing was loaded
     * or parsing threw.
     */
    Vector<PackEntry> packEntries;
    /**
     * Replaced by a new empty list on every showLayout and handed out through getPendingList.
     */
    private ArrayList pendingList;
    private ConnectivityManager connectivityManager;
    /**
     * Server stream: its first readInt is the pack info length, then come that many bytes of pack
     * info, then the entry data that range requests address.
     */
    private DataInputStream dataStream;
    private String deviceModelName;
    private Device device;
    private XPlayer player;
    private PackListReader packListReader;
    private DeviceChecker deviceChecker;
    StreamOpener streamOpener;
    /**
     * Sub-step inside the current phase, one of the STATE_ values; volatile because showStep
     * writes it from both the UI thread (onResume) and the worker.
     */
    public volatile int state;
    public int pendingFlag;
    /**
     * Current step, one of the step_ values; run() leaves its loop once this becomes
     * step_checkUpdate.
     */
    public volatile int phase;
    WifiManager wifiManager;
    WifiManager.WifiLock wifiLock;
    
    /**
     * savePackInfo writes the downloaded pack list here and loadPackInfo parses it; onCreate
     * deletes the file when the stored resource version is stale, which forces a new download.
     */
    private final String packInfoPath = "/data/data/com.solsatra.android.ANMP.game/pack.info";
    private boolean autoStart = false;
    int retryCount = 0;
    private final boolean logEnabled = false;
    private final boolean debugMode = false;
    private final boolean startWifiConfig = true;
    private int maxRetries = 7;
    
    /**
     * Network modes: Any allows mobile data, WifiOnly sends the user to the system wifi settings,
     * and Orange is handled like Any in the question and searching steps.
     */
    private final int netModeAny = 0;
    private final int netModeWifiOnly = 1;
    private final int netModeOrange = 2;
    /**
     * Starts as wifi-only; readNetworkMode sets the real value when the logo step is shown.
     */
    int networkMode = netModeWifiOnly;
    /**
     * True while the system wifi settings screen opened by step_searching_for_wifi is up; onResume
     * and the searching step both check it, so the download starts once wifi connects.
     */
    private boolean waitingForWifiSettings = false;
    /**
     * Largest block read in one go (128 KiB); it bounds both the pack info copy and each chunk
     * written by downloadEntry.
     */
    private final int bufferSize = 131072;
    /**
     * Id cleared by cancelNotification.
     */
    private final int notificationId = 7176;
    private final boolean offlineOnly = false;
    private final String gameClassName = "com.solsatra.android.ANMP.game.Game";
    /**
     * Ends with a separator because entry paths are built as installDir + folder + "/" + name.
     */
    String installDir = "/sdcard/solsatra/games/GloftR6HP/";
    /**
     * Entries that failed needsDownload, kept in pack list order; entryIndex and the downloaders
     * index into it.
     */
    Vector<PackEntry> missingEntries = new Vector<>();
    /**
     * Bytes needed: unpacked sizes of the missing files plus the largest zip, which leaves room
     * for one archive next to its output; runStateMachine later overwrites it with
     * m_iRealRequiredSize.
     */
    private int totalBytes = 0;
    int freeSpaceMb = 0;
    int requiredSpaceMb = 0;
    private boolean checkingOnly = false;
    
    /**
     * Outcome codes kept in result; only RESULT_OK at the end of run() lets the game start.
     */
    private final int RESULT_OK = 0;
    private final int RESULT_RETRY = -1;
    private final int RESULT_MISSING_FILE = -2;
    private final int RESULT_SD_ERROR = -3;
    private final int RESULT_ENTRY_FAILED = -4;
    private final int RESULT_ENTRY_PENDING = -5;
    int result = 0;
    
    private boolean threadStarted = false;
    private boolean finished = false;
    /**
     * The logo stays for at least startDelayMs before routing on; the waiting-for-wifi screen
     * moves the task to the back after idleTimeoutMs of focus.
     */
    private final int startDelayMs = 3000;
    private final int idleTimeoutMs = 30000;
    private long startTime = 0L;
    private long lastFocusTime = 0L;
    
    /**
     * Values of phase. step_checkUpdate ends the main loop, and step_pack_3d lies far outside the
     * range of the other steps.
     */
    private final int step_installer_begin = 0;
    private final int step_licenseInfo = 1;
    final int step_checking_files = 2;
    private final int step_installer_logo = 3;
    private final int step_sdcard_space = 4;
    final int step_download_files_no_wifi_question = 5;
    final int step_searching_for_wifi = 6;
    final int step_waiting_for_wifi = 7;
    private final int step_confirm_waiting_for_wifi = 8;
    private final int step_download_files_question = 9;
    final int step_download_files_confirm_3g = 10;
    final int step_download_files_no_data_connection = 11;
    final int step_download_procedure = 12;
    private final int step_success_downloaded = 13;
    private final int step_download_files_error = 14;
    final int step_download_anytime = 19;
    private final int step_verifying_files = 20;
    final int step_checkUpdate = 21;
    private final int step_installer_version_check = 23;
    final int step_installer_version_searching = 24;
    private final int step_installer_version_searching_track = 25;
    private final int step_installer_version_confirm_update_track = 26;
    private final int step_installer_version_confirm_update = 27;
    private final int step_installer_version_retry_update = 28;
    private final int step_installer_version_up_to_date = 29;
    final int step_installer_version_open_update_url_track = 30;
    private final int step_NotInit = 31;
    private final int step_pack_3d = 1001;
    
    /**
     * Values of state. STATE_NONE is written by every showStep and tells run() to pick a starting
     * state for the new phase.
     */
    private final int STATE_NONE = -1;
    private final int STATE_BEGIN = 0;
    private final int STATE_DEFAULT = 1;
    private final int STATE_OPENING_DL_SVR = 2;
    private final int STATE_READING_PACK_INFO = 3;
    private final int STATE_DOWNLOADING_ENTRY = 4;
    private final int STATE_CONNECTING = 5;
    private final int STATE_DOWNLOADING_PACK = 6;
    private final int STATE_DOWNLOADING_PACK_PROGRESS = 7;
    private final int STATE_READY = 8;
    private final int STATE_DOWNLOAD_DONE = 9;
    private final int STATE_ZIP_CHECK = 10;
    
    private int totalEntries = 0;
    
    /**
     * Indices into statusFlags.
     */
    private final int STATUS_SD_CARD = 0;
    private final int STATUS_FREE_SPACE = 1;
    private final int STATUS_PACK_FILES = 2;
    private final int STATUS_RES_VER = 3;
    
    private final int RES_DOWNLOAD_FINISHED = 0;
    private final int RES_DATA_MODIFYED = 1;
    private final int RES_DOWNLOAD_ERROR = 2;
    private final int RES_INSTALL_SDCARD_ERROR = 3;
    
    /**
     * Each flag is 1 when its condition needs handling (no SD card, too little space, files
     * missing, stored version stale) and 0 when it is fine; isStatusOk tests for 1.
     */
    private int[] statusFlags = { 0, 0, 0, 0 };
    /**
     * Starts at -1; connectWifi sets 1 once wifi joins, processEntry compares it with the live
     * wifi state to detect a switch, and the finish tracker reports whether it is 0.
     */
    int downloadMode = -1;
    /**
     * Set when connectWifi brought wifi up; after the loop, run() switches wifi off again when it
     * is set.
     */
    private boolean wifiEnabledByUs = false;
    public boolean wifiWasOff = false;
    private FileOutputStream outStream = null;
    /**
     * Bytes of the current entry still to read; zero outside an entry.
     */
    private int remainingBytes = 0;
    /**
     * Leftover below 1024 bytes carried from chunk to chunk, so progressKb counts whole kilobytes
     * without losing the remainder.
     */
    private int entryBytesDone = 0;
    private PackEntry currentEntry = null;
    private int currentEntrySize = 0;
    private boolean stepRunning = false;
    private boolean updateChecked = false;
    public boolean updateCheckEnabled = true;
    private int downloadRetries = 0;
    /**
     * Step counter for connectWifi's sequence; a step decrements it so the shared increment at the
     * end repeats that same step.
     */
    private int wifiStep = 0;
    /**
     * Number of one-second waits spent in connectWifi steps 3 and 4, compared against
     * maxWaitCount.
     */
    private int i_WaitDlg = 0;
    private int maxWaitCount = 30;
    /**
     * Kilobytes fetched during download; during verification it holds the index of the entry being
     * checked.
     */
    int progressKb = 0;
    private NetworkInfo activeNetwork = null;
    private boolean versionChecking = false;
    boolean airplaneOn = false;
    private final int netTypeNone = 0;
    private final int netTypeWifi = 1;
    private final int netTypeMobile = 2;
    private boolean paused = false;
    private boolean hasFocus = false;
    private BroadcastReceiver wifiReceiver = null;
    private BroadcastReceiver airplaneModeReceiver = null;
    public boolean waitingForWifi = false;
    private boolean gameStarting = false;
    public boolean wifiReceiverNeeded = true;
    private int pendingLayout = 0;
    int lastLayoutId = 0;
    int layoutIndex = 0;
    public View.OnClickListener clickListener = new InstallerClickListener(this);
    /**
     * Length from the stream's 4-byte header, so entry data in the pack begins at packSize + 4.
     */
    private int packSize = 0;
    /**
     * Index into missingEntries of the entry being fetched in entry-by-entry mode.
     */
    public int entryIndex = 0;
    
    /**
     * SUtils gets this activity before any lifecycle call, so the SUtils reads that onCreate
     * makes, such as the raw data resource, come after it.
     */
    public GameInstaller()
    {
        SUtils.setContext(this);
    }
    
    /**
     * Ends the whole process with killProcess above SDK 7 and System.exit otherwise, the same
     * branch onDestroy uses.
     */
    private static void Exit()
    {
        if (Build.VERSION.SDK_INT > 7)
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        else
        {
            System.exit(0);
        }
    }
    
    /**
     * Pulls five characters of version text from an update-check response, keeping the default
     * when any step throws, for example when a token is absent.
     */
    private static String GetCurrentVersion(String psDownloadInfo)
    {
        String sLatest = "3.1.4";
        
        try
        {
            // Only the text before the URL label is searched. For a response like
            // "VERSION_AVAILABLE: 1.2.3 DOWNLOAD_URL ..." the part after the version label is ":
            // 1.2.3 " and substring(2, 7) gives "1.2.3".
            String[] data = psDownloadInfo.split("DOWNLOAD_URL");
            
            String[] data2 = data[0].split("VERSION_AVAILABLE");
            
            sLatest = data2[1].substring(2, 7);
            
        }
        catch (Exception e)
        {
        }
        return sLatest;
    }
    
    /**
     * Returns everything from the first "http" to the end. With no such text, indexOf gives -1 and
     * substring throws, which the caller's catch absorbs.
     */
    private static String GetUrl(String psDownloadInfo)
    {
        return psDownloadInfo.substring(psDownloadInfo.indexOf("http"));
    }
    
    /**
     * Posts ShowLayoutRunnable for resId to the UI thread, so the worker never touches views
     * itself.
     */
    private void showLayoutAsync(final int resId, boolean cancelable)
    {
        runOnUiThread(new ShowLayoutRunnable(this, resId, true));
    }
    
    /**
     * Opens a byte range of the pack and swaps it into dataStream, returning true. On a null
     * stream or any exception it sets result (retry for socket and IO errors, missing file
     * otherwise) and returns false.
     */
    private boolean openDataStream(long packNameHash, long remainingBytes)
    {
        try
        {
            
            // One opener is reused; aborting it first ends any range still being read before a new
            // one is requested.
            if (streamOpener == null)
                streamOpener = new StreamOpener();
            else
            {
                streamOpener.abort();
            }
            
            // packSize + 4 is the base of the entry data past the header and pack info. The first
            // argument is the entry offset downloadEntry passes, and the last is how many bytes to
            // fetch.
            InputStream dataIn = streamOpener.openRange(dataServerUrl, packNameHash, packSize + 4, remainingBytes);
            if (dataIn == null)
            {
                result = RESULT_MISSING_FILE;
                return false;
            }
            
            // The old stream is closed only after the new one exists, so a failed open returns
            // before touching it.
            if (dataStream != null)
            {
                dataStream.close();
                dataStream = null;
            }
            
            dataStream = new DataInputStream(dataIn);
            
            return true;
        }
        catch (SocketException e)
        {
            e.printStackTrace();
            result = RESULT_RETRY;
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            result = RESULT_RETRY;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            result = RESULT_MISSING_FILE;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = RESULT_RETRY;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = RESULT_RETRY;
        }
        
        // Any failure drops every stream and aborts the opener, so the next attempt starts from
        // scratch.
        closeAll();
        return false;
    }
    
    /**
     * Resolves an entry path under installDir and throws FileNotFoundException when the canonical
     * result leaves it. For example "data/../../x" resolves outside, while "data/a.bin" stays
     * inside.
     */
    private File resolveInstallFile(String relPath) throws IOException
    {
        File f = new File(installDir + relPath);
        String basePath = new File(installDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        // The separator added to basePath stops a sibling such as a directory named like
        // installDir plus a suffix from passing the prefix test.
        if (!f.getCanonicalPath().startsWith(basePath))
            throw new FileNotFoundException("Entry path outside install directory: " + relPath);
        return f;
    }
    
    /**
     * Decides whether one pack entry must be fetched: an unresolvable path, a missing file or a
     * size mismatch all count as missing.
     */
    private boolean needsDownload(PackEntry entry, boolean checkOnly)
    {
        String sRel = entry.folder() + "/" + entry.getFileName();
        
        long lCRC = entry.getCrc();
        File localFile;
        try
        {
            localFile = resolveInstallFile(sRel);
        }
        catch (IOException e)
        {
            return true;
        }
        String sFile = localFile.getPath();
        
        boolean sizeMatch = localFile.exists() && (localFile.length() == entry.getFileSize());
        
        // The checksum runs only when checkOnly is set, as in the verification step; otherwise
        // matching size alone counts as present.
        return !sizeMatch || (checkOnly && !CRC.isValidChecksum(sFile, lCRC));
    }
    
    /**
     * Opens the whole data URL from its start, which savePackInfo needs in order to read the
     * header. It uses the same result codes as openDataStream and closes everything on failure.
     */
    private boolean openStream(String dataUrl)
    {
        boolean opened = false;
        try
        {
            // streamOpener must already exist; STATE_OPENING_DL_SVR creates it just before this is
            // called.
            InputStream in = streamOpener.open(dataUrl);
            if (in == null)
            {
                result = RESULT_MISSING_FILE;
                return false;
            }
            if (dataStream != null)
            {
                dataStream.close();
                dataStream = null;
            }
            dataStream = new DataInputStream(in);
            
            opened = true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            result = RESULT_MISSING_FILE;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = RESULT_RETRY;
        }
        
        if (!opened)
            closeAll();
        return opened;
    }
    
    /**
     * Posts WaitingBarRunnable on the UI thread for the R.id.WaitingBar01 bar.
     */
    private void showWaitingBar(final int idsFlag, boolean isVisible)
    {
        runOnUiThread(new WaitingBarRunnable(this, R.id.WaitingBar01, false));
    }
    
    // returns -1 while the entry is still being written, 1 when it was unzipped, 0 on failure
    private int downloadEntry(int entryIndex)
    {
        // Called once per pass: the first call for an entry creates the file and may open a range,
        // each later call writes one chunk, and the last call closes the file and unzips it.
        try
        {
            // A null outStream marks the start of a new entry; it stays set until that entry is
            // completely written.
            if (outStream == null)
            {
                currentEntry = missingEntries.get(entryIndex);
                String sPath = currentEntry.folder() + "/" + currentEntry.getZipName();
                
                int iIndex = currentEntry.getPackOffset();
                currentEntrySize = currentEntry.getZipSize();
                
                // Path resolution can throw here, which the FileNotFoundException branch maps to
                // RESULT_MISSING_FILE.
                File pF = resolveInstallFile(sPath);
                sPath = pF.getPath();
                if (!pF.exists())
                {
                    createNoMedia(pF.getParent());
                    pF.createNewFile();
                }
                else
                {
                    // Any older copy is deleted and recreated empty, so the write always starts at
                    // byte zero.
                    pF.delete();
                    pF.createNewFile();
                }
                remainingBytes = currentEntrySize;
                outStream = new FileOutputStream(sPath);
                
                // Entries that lie back to back in the pack reuse one stream. If entry A sits at
                // offset 1000 with a zip of 500 bytes, slLastIndex becomes 1500 afterwards; a next
                // entry at 1500 keeps reading, while one at 4000 opens a new range.
                if (slLastIndex != iIndex)
                {
                    // This local total shadows the field: it adds the zip sizes from this entry to
                    // the end of the list, so one range request covers every entry still to come.
                    int totalEntries = 0;
                    for (int i = entryIndex; i < missingEntries.size(); i++)
                    {
                        PackEntry entry = missingEntries.get(i);
                        totalEntries += entry.getZipSize();
                    }
                    slLastIndex = iIndex;
                    openDataStream(slLastIndex, totalEntries);
                }
            }
            
            if (remainingBytes > 0)
            {
                // Each pass reads at most bufferSize. A 300,000-byte zip takes 131072, 131072 and
                // 37856 bytes, and then one more call to finish.
                int entryLen = Math.min(remainingBytes, bufferSize);
                remainingBytes -= entryLen;
                byte[] buffer = new byte[entryLen];
                
                // readFully blocks until the whole chunk arrives or throws EOFException, an
                // IOException, which is retried.
                dataStream.readFully(buffer);
                outStream.write(buffer);
                outStream.flush();
                
                entryBytesDone += entryLen;
                // Whole kilobytes go to progressKb and the rest is carried: chunks of 1500 and 600
                // bytes add 1 KB each and leave 52 bytes for the next chunk.
                progressKb += entryBytesDone / 1024;
                entryBytesDone %= 1024;
                return -1;
            }
            
            // Closing here and nulling outStream makes the next call start the following entry.
            outStream.close();
            outStream = null;
            remainingBytes = 0;
            
            // Moves the expected position past this entry, which lets a contiguous next entry skip
            // reopening the stream.
            slLastIndex += currentEntrySize;
            // The result depends on ZipFile.unZip into installDir: 1 when it reports success, 0
            // otherwise.
            return ZipFile.unZip(currentEntry, installDir) ? 1 : 0;
            
        }
        catch (SocketException e)
        {
            e.printStackTrace();
            result = RESULT_RETRY;
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            result = RESULT_RETRY;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            result = RESULT_MISSING_FILE;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = RESULT_RETRY;
        }
        catch (NullPointerException e)
        {
            // A null dataStream, for example after a failed range open, ends up here and counts as
            // a missing file, not a retry.
            e.printStackTrace();
            result = RESULT_MISSING_FILE;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = RESULT_MISSING_FILE;
        }
        closeAll();
        return 0;
    }
    
    /**
     * True when a connection could be opened at all; the HTTP status is never read.
     */
    private static boolean canReach(String url)
    {
        boolean ok = true;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            connection.disconnect();
        }
        catch (Exception e)
        {
            ok = false;
            e.printStackTrace();
            
        }
        return ok;
    }
    
    /**
     * Creates the directory tree and an empty .nomedia marker, which Android's media scanner
     * honours by skipping the folder; all errors are swallowed.
     */
    static void createNoMedia(String parent)
    {
        try
        {
            if (parent != null)
            {
                new File(parent).mkdirs();
                // The existence check keeps repeated calls from recreating the marker.
                File f = new File(parent + "/.nomedia");
                if (!f.exists())
                    f.createNewFile();
            }
        }
        catch (Exception e)
        {
            
        }
    }
    
    /**
     * Advances one entry by one chunk and turns the -1, 1 or 0 from downloadEntry into
     * RESULT_ENTRY_PENDING, RESULT_OK or RESULT_ENTRY_FAILED.
     */
    private int processEntry(int index)
    {
        int status = downloadEntry(index);
        currentFileName = missingEntries.get(index).getFileName();
        // The network test runs after the chunk, so a switch between wifi and mobile data ends the
        // entry with RESULT_ENTRY_FAILED even though the chunk itself succeeded.
        if ((downloadMode == 1 && !isWifiConnected()) || (downloadMode == 0 && isWifiConnected()))
        {
            // the connection type changed while downloading
            downloadMode = 1;
            stopOpener();
            result = RESULT_ENTRY_FAILED;
            return result;
        }
        
        if (status == 0)
            result = RESULT_ENTRY_FAILED;
        else if (status == 1)
            result = RESULT_OK;
        else if (status == -1)
            result = RESULT_ENTRY_PENDING;
        
        // A failed entry's zip is deleted, so a later needsDownload or retry never finds a
        // truncated archive.
        if (result == RESULT_ENTRY_FAILED)
        {
            // remove the partially written file
            try
            {
                PackEntry entry = missingEntries.get(index);
                String sFile = entry.folder() + "/" + entry.getZipName();
                File pF = resolveInstallFile(sFile);
                if (pF.exists())
                    pF.delete();
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }
    
    /**
     * Replaces flag (or "{SIZE}" when flag is null) in a string resource; for "Need {SIZE} MB" and
     * "7" the result is "Need 7 MB".
     */
    public final String getFormattedString(int resId, String flag, String str)
    {
        final String s;
        if (null == flag)
            s = "{SIZE}";
        else
            s = flag;
        return getString(resId).replace(s, str);
    }
    
    /**
     * Shows the view for a step and then makes it current, setting previousPhase, phase and state
     * in that order; steps with no case only update those fields.
     */
    final void showStep(int stepIndex)
    {
        switch (stepIndex)
        {
            case step_licenseInfo:
                showLayout(R.layout.gi_layout_license_info);
                break;
            
            case step_installer_logo:
                // startTime drives the logo's minimum display time in run().
                startTime = System.currentTimeMillis();
                
                showLayout(R.layout.gi_layout_logo);
                {
                    // readNetworkMode can block on a network request, which is acceptable because
                    // run() calls showStep from the worker thread.
                    networkMode = readNetworkMode();
                    Tracker.launchInstallerTracker(networkMode, true);
                }
                
                break;
            
            case step_sdcard_space:
                showLayout(R.layout.gi_layout_sd_space_info);
                break;
            
            case step_download_files_no_wifi_question:
                showLayout(R.layout.gi_layout_download_files_no_wifi_question);
                break;
            
            case step_searching_for_wifi:
            {
                // In wifi-only mode the system wifi settings open in place of a screen, and
                // onResume or the searching step start the download once wifi connects.
                if (networkMode == netModeWifiOnly)
                {
                    
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    waitingForWifiSettings = true;
                }
                else
                {
                    showLayout(R.layout.gi_layout_searching_for_wifi);
                    break;
                }
            }
            break;
            
            case step_waiting_for_wifi:
            {
                waitingForWifi = true;
                // The receiver is registered once and dropped by the searching step after
                // connectWifi succeeds, so repeated visits do not stack receivers.
                if (wifiReceiver == null)
                {
                    wifiReceiverNeeded = true;
                    wifiReceiver = new WifiStateReceiver(this);
                    
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    registerReceiver(wifiReceiver, intentFilter);
                }
                
                // Resets the idle timer that the waiting-for-wifi step compares against
                // idleTimeoutMs.
                lastFocusTime = System.currentTimeMillis();
                showLayout(R.layout.gi_layout_waiting_for_wifi);
            }
            break;
            
            case step_confirm_waiting_for_wifi:
                showLayout(R.layout.gi_layout_confirm_waiting_for_wifi);
                break;
            case step_download_files_question:
                showLayout(R.layout.gi_layout_download_files_question);
                break;
            case step_download_files_confirm_3g:
                showLayout(R.layout.gi_layout_confirm_3g);
                break;
            case step_download_files_no_data_connection:
                showLayout(R.layout.gi_layout_no_data_connection_found);
                break;
            
            case step_success_downloaded:
            {
                // extractPack3d calls showStep itself, which changes phase twice. Because those
                // nested calls finish first, the assignments at the end of this call still leave
                // phase at step_success_downloaded.
                extractPack3d();
                showLayout(R.layout.gi_layout_success_downloaded);
                
                // A stale resource version flagged earlier is overwritten now that the data is
                // complete.
                if (isStatusOk(STATUS_RES_VER))
                {
                    saveResourceVersion("205");
                }
            }
                break;
            
            case step_download_files_error:
                // An error reported while the download-anytime screen is up keeps that screen.
                if (lastLayoutId != R.layout.gi_layout_download_anytime)
                {
                    showLayout(R.layout.gi_layout_download_files_error);
                }
                break;
            
            case step_download_anytime:
                showLayout(R.layout.gi_layout_download_anytime);
                break;
            
            case step_verifying_files:
                showLayout(R.layout.gi_layout_verifying_files);
                break;
            
            case step_checkUpdate:
                // No layout is shown here; the step is rewritten to step_pack_3d or the version
                // check, and only when neither applies does phase become step_checkUpdate and end
                // the loop.
                if (needCheck3DZip)
                    stepIndex = step_pack_3d;
                else if (!updateChecked && updateCheckEnabled)
                {
                    stepIndex = step_installer_version_check;
                }
                
                break;
            
            case step_installer_version_searching:
                showLayout(R.layout.gi_layout_searching_for_new_version);
                break;
            
            case step_installer_version_confirm_update:
                showLayout(R.layout.gi_layout_confirm_update);
                break;
            
            case step_installer_version_retry_update:
                showLayout(R.layout.gi_layout_retry_update_version);
                break;
            
            case step_installer_version_up_to_date:
            {
                // Set early only for the nested extractPack3d call; the final assignment below
                // sets the same value again.
                phase = step_installer_version_up_to_date;
                
                extractPack3d();
                
                showLayout(R.layout.gi_layout_success_downloaded);
            }
            
            break;
            
            default:
                break;
        }
        
        // previousPhase takes the phase before this call, which the download step relies on to
        // tell whether the user came from the question.
        previousPhase = this.phase;
        
        this.phase = stepIndex;
        
        // STATE_NONE makes run() choose a new starting state on its next pass.
        state = STATE_NONE;
    }
    
    /**
     * Rebuilds missingEntries and the size totals from packEntries; it returns 1 when the list is
     * absent or empty or when something is missing, and 0 when everything is present.
     */
    private int collectMissingEntries()
    {
        // An absent list counts as missing data, so callers that take 1 to mean "files to fetch"
        // also end up on a download or error screen.
        if (packEntries == null)
            return 1;
        int count = packEntries.size();
        if (count <= 0)
            return 1;
        missingEntries.clear();
        totalBytes = 0;
        m_iRealRequiredSize = 0;
        
        int maxSize = 0;
        for (int i = 0; i < count; i++)
        {
            PackEntry entry = packEntries.get(i);
            if (needsDownload(entry, checkingOnly))
            {
                missingEntries.add(entry);
                totalBytes += entry.getFileSize();
                m_iRealRequiredSize += entry.getZipSize();
                if (entry.getZipSize() > maxSize)
                    maxSize = entry.getZipSize();
                
            }
            // During verification progressKb holds the entry index, so the progress view counts
            // checked entries, not kilobytes.
            if (checkingOnly && phase == step_verifying_files)
            {
                progressKb = i;
                updateProgressView();
            }
        }
        // With missing files of 3 MiB and 2 MiB and a largest zip of 1.5 MiB, totalBytes is
        // 6,815,744; shifting by 20 gives 6 and the +1 gives requiredSpaceMb 7, rounding up.
        totalBytes += maxSize;
        requiredSpaceMb = (totalBytes >> 20) + 1;
        if (missingEntries.size() > 0)
            return 1;
        return 0;
    }
    
    /**
     * Reads the raw data resource and returns the text after the label chosen by serverType (0, 1
     * or 2), up to the next carriage return or the end of the resource.
     */
    private static String getDataServerUrl(int serverType)
    {
        String raw = SUtils.ReadFile(R.raw.data);
        int start;
        switch (serverType)
        {
            case 0: // 0x00
                start = raw.indexOf("PVRT:") + 5;
                break;
            
            case 1: // 0x01
                start = raw.indexOf("ATC:") + 4;
                break;
            
            case 2: // 0x02
                start = raw.indexOf("DXT:") + 4;
                break;
            
            default:
                start = -1;
                break;
        }
        // Searching starts at the value, so a carriage return before the label is never picked up.
        int end = raw.indexOf('\r', start);
        if (end == -1)
            end = raw.length();
        return raw.substring(start, end);
    }
    
    /**
     * True when installDir exists but the stored resource version is missing, empty or not "205";
     * false when nothing is installed yet.
     */
    private boolean needsRefresh()
    {
        File dir = new File(installDir);
        if (!dir.exists())
        {
            return false;
        }
        String currentVer = SUtils.ReadFile("/data/data/com.solsatra.android.ANMP.game/prefs/gl_res_ver");
        if ((currentVer == null) || (currentVer.length() <= 0))
            return true;
        return currentVer.compareTo("205") != 0; // data version
    }
    
    /**
     * Returns 0 for a mounted card, read-only included, and 1 otherwise, which matches the
     * statusFlags convention.
     */
    private static int hasSDCard()
    {
        File pSD = Environment.getExternalStorageDirectory();
        String extStorageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY
                .equals(extStorageState)) ? 0 : 1;
    }
    
    /**
     * Aborts the current request without dropping the opener; exceptions are swallowed because
     * this runs on error and finish paths.
     */
    private void stopOpener()
    {
        try
        {
            if (streamOpener != null)
            {
                streamOpener.abort();
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Settings.System.AIRPLANE_MODE_ON is deprecated on newer API levels in favour of
     * Settings.Global, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context)
    {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
    
    /**
     * Reads block statistics of the data partition but always returns true.
     */
    private static boolean isEnoughInternalSpace()
    {
        long blockSize = 0L;
        long availableBlocks = 0L;
        File dataDir = Environment.getDataDirectory();
        StatFs stats = new StatFs(dataDir.getPath());
        blockSize = stats.getBlockSize();
        availableBlocks = stats.getAvailableBlocks();
        return true;
    }
    
    /**
     * Sub-state machine for the download step, advanced one state per pass of run(); it ends by
     * refreshing the progress view.
     */
    private void runStateMachine()
    {
        
        switch (state)
        {
            case STATE_OPENING_DL_SVR:
                // airplaneOn is sampled on each attempt to open the server.
                airplaneOn = isAirplaneModeOn(this);
                
                // A full wifi lock keeps the wifi radio active while downloading; onDestroy
                // releases it.
                if (wifiLock == null)
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
                if (!wifiLock.isHeld())
                    wifiLock.acquire();
                
                // A new opener for each attempt, so requests aborted earlier do not carry over.
                streamOpener = new StreamOpener();
                result = RESULT_OK;
                state = STATE_READING_PACK_INFO;
                showLayout(R.layout.gi_layout_checking_required_files);
                break;
            
            case STATE_READING_PACK_INFO:
                if (openStream(dataServerUrl))
                {
                    // savePackInfo takes the header and the pack list off the stream just opened;
                    // loadPackInfo then parses them from disk.
                    boolean success = savePackInfo();
                    if (success)
                    {
                        loadPackInfo();
                        state = STATE_READY;
                    }
                    else
                    {
                        showStep(step_download_files_error);
                    }
                }
                else
                {
                    showStep(step_download_files_error);
                    if (streamOpener != null)
                    {
                        streamOpener.abort();
                        streamOpener = null;
                    }
                }
                break;
            
            // Entry-by-entry mode: each pass moves the current entry one chunk, and entryIndex
            // advances only when an entry unzips.
            case STATE_DOWNLOADING_ENTRY:
            {
                int r = processEntry(entryIndex);
                if (r == RESULT_OK)
                {
                    entryIndex++;
                    if (entryIndex == totalEntries)
                    {
                        stopOpener();
                        showStep(step_success_downloaded);
                        // While the installer is in front and not waiting for wifi nothing more
                        // happens; otherwise its own intent is restarted with reorder flags to
                        // bring it back to the front.
                        if (!waitingForWifi && hasFocus)
                            break;
                        
                        // bring the installer back to the front
                        Intent serverSelect = getIntent();
                        try
                        {
                            serverSelect.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            serverSelect.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            serverSelect.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(serverSelect);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    break;
                }
                if (r == RESULT_ENTRY_FAILED)
                {
                    showStep(step_download_files_error);
                    if (streamOpener != null)
                    {
                        streamOpener.abort();
                        streamOpener = null;
                    }
                }
            }
                break;
            
            case STATE_DOWNLOADING_PACK:
                // The pack downloader's progress is measured against compressed sizes, not
                // unpacked ones.
                totalBytes = m_iRealRequiredSize;
                if (m_pDownloader == null)
                {
                    m_pDownloader = new PackDownloader(dataServerUrl,
                        "/sdcard/solsatra/games/GloftR6HP", missingEntries);
                }
                else
                {
                    m_pDownloader.setEntries(missingEntries);
                }
                // Entry data lies after the 4-byte length and the pack info, so the downloader
                // needs the same base as openDataStream.
                m_pDownloader.dataOffset = packSize + 4;
                
                // start() is called in one pass and update() in later passes; the progress state
                // never calls start again.
                m_pDownloader.start();
                
                state = STATE_DOWNLOADING_PACK_PROGRESS;
                break;
            
            case STATE_DOWNLOADING_PACK_PROGRESS:
                m_pDownloader.update();
                
                m_iDownloadedSize = (int) m_pDownloader.getDownloadedSize();
                // Bytes shifted by 10 give kilobytes: 5,242,880 bytes show as 5120.
                progressKb = (m_iDownloadedSize >> 10);
                
                if (m_pDownloader.finished)
                {
                    showStep(step_success_downloaded);
                    
                }
                // finished and failed are both read every pass, so when both are set the error
                // step, shown second, wins.
                if (m_pDownloader.failed)
                {
                    showStep(step_download_files_error);
                }
                
                break;
            
            case STATE_READY:
            {
                
                // READY runs the same status checks as step_checking_files against the freshly
                // downloaded pack list.
                entryIndex = 0;
                
                // STATUS_FREE_SPACE keeps its old value when nothing is missing, because the space
                // check only runs when files must be fetched.
                statusFlags[STATUS_SD_CARD] = hasSDCard();
                statusFlags[STATUS_RES_VER] = (needsRefresh() ? 1 : 0);
                statusFlags[STATUS_PACK_FILES] = collectMissingEntries();
                if (isStatusOk(STATUS_PACK_FILES))
                    statusFlags[STATUS_FREE_SPACE] = checkFreeSpace();
                
                // An empty or unreadable pack list is an error, whatever the flags say.
                if ((packEntries == null) || (packEntries.size() <= 0))
                {
                    showStep(step_download_files_error);
                }
                else if (isStatusOk(STATUS_SD_CARD) || isStatusOk(STATUS_FREE_SPACE))
                {
                    showStep(step_sdcard_space); // SD Space Invalid
                }
                else
                { // SD space Enough
                    
                    // A stale version sends the user through full verification before any download
                    // question.
                    if (isStatusOk(STATUS_RES_VER))
                    {
                        showStep(step_verifying_files);
                        break;
                    }
                    else if (isStatusOk(STATUS_PACK_FILES))
                    {
                        // The flag can also come from an absent list, so an empty missingEntries
                        // is treated as an error, not as a download of nothing.
                        if (missingEntries.size() <= 0)
                        {
                            showStep(step_download_files_error);
                            break;
                        }
                        showStep(step_download_files_question);
                        break;
                    }
                    else
                    {
                        // Everything is present: the next pass goes straight to the success
                        // screen.
                        state = STATE_DOWNLOAD_DONE;
                    }
                    
                }
                
            }
                break;
            
            case STATE_DOWNLOAD_DONE:
                showStep(step_success_downloaded);
                
                if (!waitingForWifi && hasFocus)
                    break;
                
                // bring the installer back to the front
                Intent serverSelect = getIntent();
                try
                {
                    serverSelect.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    serverSelect.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    serverSelect.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(serverSelect);
                }
                catch (Exception e)
                {
                }
                
                break;
            
            default:
                break;
        }
        
        // When a download fails while the user is away in the wifi-waiting flow, progress is reset
        // and the wait for wifi resumes in place of the error screen.
        if (waitingForWifi && !hasFocus && phase == step_download_files_error)
        {
            entryIndex = 0; // reset the download index
            collectMissingEntries();
            closeAll();
            showStep(step_waiting_for_wifi);
        }
        
        updateProgressView();
    }
    
    /**
     * Posts a progress refresh only in the download or verify steps, never while connecting, and
     * during download only in the pack progress state.
     */
    private void updateProgressView()
    {
        if (phase == step_download_procedure || phase == step_verifying_files)
        {
            if (state != STATE_CONNECTING
                && (phase != step_download_procedure || state == STATE_DOWNLOADING_PACK_PROGRESS))
            {
                runOnUiThread(new ProgressUpdateRunnable(this));
            }
        }
    }
    
    /**
     * Drives the once-a-week update check through its steps, one step per pass of run().
     */
    private void runUpdateCheck()
    {
        switch (phase)
        {
        
        // The storage statistics read here are not stored or compared.
        case step_installer_version_check:
        {
            File dataDir = Environment.getDataDirectory();
            StatFs stats = new StatFs(dataDir.getPath());
            stats.getBlockSize();
            stats.getAvailableBlocks();
            if (updateCheckEnabled && !updateChecked && !versionChecking)
            {
                boolean checkGame = false;
                // A missing timestamp file is treated as a fresh install: it is written and no
                // check runs this time.
                if (!(new File(installDir + "InsTime")).exists())
                {
                    writeInstallTime();
                }
                else
                {
                    String sInsTime = SUtils.ReadFile(installDir + "InsTime");
                    
                    // writeInstallTime stores "N/" with N in seconds; String.split drops the
                    // trailing empty string, so a valid file gives one token.
                    String[] sTokens = sInsTime.split("/");
                    
                    long slInsTime = Long.parseLong(sTokens[0]);
                    
                    long slTime = System.currentTimeMillis() / 1000;
                    
                    // More than two tokens means an unexpected format, so the timestamp is
                    // rewritten without checking.
                    if (sTokens.length > 2)
                    {
                        writeInstallTime();
                    }
                    
                    else if ((slTime - slInsTime) >= 604800) // one week
                    {
                        // 604800 seconds is 7 × 86400, so the check runs only when the last stamp
                        // is at least a week old, and the stamp is refreshed at the same time.
                        checkGame = true;
                        writeInstallTime();
                    }
                }
                
                if (checkGame)
                {
                    // Device and XPlayer are created only when a check will really be sent.
                    finished = false;
                    device = new Device();
                    player = new XPlayer(device);
                    
                    versionChecking = true;
                    showStep(step_installer_version_searching);
                }
                else
                {
                    showStep(step_checkUpdate);
                }
            }
            else
            {
                showStep(step_checkUpdate);
            }
            
            updateChecked = true;
        }
        
        break;
        
        case step_installer_version_searching:
        {
            
            // The request body is "key=" followed by the serial key read from a raw resource.
            String postData = "key=";
            String sKey = SUtils.ReadFile(R.raw.serialkey);
            postData = postData + sKey;
            
            String sUrl = "https://confirmation.vendor.example/partners/android/update_check.php";
            
            // The request runs asynchronously; the searching-track step waits for it.
            player.sendUpdateCheck(sUrl, postData);
            showStep(step_installer_version_searching_track);
        }
        break;
        
        case step_installer_version_searching_track:
            // Polls every 50 ms with no time limit, so this step blocks the worker until XPlayer
            // reports the check as done.
            while (!player.isUpdateCheckDone())
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (Exception e)
                {
                }
            }
            
            // No response at all leads to the retry screen; a response without a live release
            // counts as up to date.
            if (player.response != null)
            {
                
                if (player.response.contains("Error: No live release"))
                {
                    showStep(step_installer_version_up_to_date);
                }
                else
                {
                    String lastLocalVer = "";
                    String lastOnlineVer = "";
                    try
                    {
                        lastLocalVer = SUtils.ReadFile(R.raw.infoversion);
                        lastOnlineVer = GetCurrentVersion(player.response);
                    }
                    catch (Exception e)
                    {
                        versionChecking = false;
                    }
                    
                    // Plain string comparison: if reading the local version threw, the empty
                    // string never matches and the confirm-update screen appears.
                    if (lastLocalVer.compareTo(lastOnlineVer) == 0)
                    {
                        
                        showStep(step_installer_version_up_to_date);
                        
                    }
                    else
                    {
                        showStep(step_installer_version_confirm_update);
                    }
                }
            }
            else
            {
                showStep(step_installer_version_retry_update);
            }
            break;
        
        case step_installer_version_open_update_url_track:
            try
            {
                // Opens the URL found in the response in a viewer activity; on success no further
                // update checks run, and the loop always moves on to step_checkUpdate.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GetUrl(player.response)));
                startActivity(intent);
                updateCheckEnabled = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            showStep(step_checkUpdate);
            break;
        
        default:
            break;
        }
        // Unless a check has been started, every call ends by routing to step_checkUpdate, after
        // whatever step the cases above chose.
        if (!versionChecking)
        {
            
            showStep(step_checkUpdate);
        }
    }
    
    /**
     * Works out the network mode: a trimmed local override file wins, then a blocking server
     * request, and wifi-only is the fallback whenever the answer is absent, failed or unknown.
     */
    private int readNetworkMode()
    {
        String ovString = ovWifiMode(); // read local parmer
        
        // WIFI_ONLY/TRUE, WIFI_3G/FALSE and WIFI_3G_ORANGE_IL are recognised; any other override
        // text falls through to the server request.
        if (ovString != null)
            ovString = ovString.trim();
        if (ovString != null)
        {
            if (ovString.equals("WIFI_ONLY") || ovString.equals("TRUE"))
                return netModeWifiOnly;
            if (ovString.equals("WIFI_3G") || ovString.equals("FALSE"))
                return netModeAny;
            if (ovString.equals("WIFI_3G_ORANGE_IL"))
                return netModeOrange;
        }
        
        // Creates a new Device and XPlayer, replacing any earlier ones.
        device = new Device();
        player = new XPlayer(device);
        player.sendWifiModeRequest();
        
        // Polls every 50 ms with no time limit until the request finishes.
        while (!player.isWifiModeRequestDone())
        {
            try
            {
                Thread.sleep(50);
            }
            catch (Exception e)
            {
            }
        }
        
        // The answer is read from XPlayer's shared HTTP helper, not from the player instance made
        // above.
        if (XPlayer.getWHTTP().response == null)
        {
            return netModeWifiOnly;
        }
        else
        {
            if (XPlayer.getLastErrorCode() == 0)
            {
                
                if (XPlayer.getWHTTP().response.equals("WIFI_ONLY"))
                {
                    return netModeWifiOnly;
                }
                else if (XPlayer.getWHTTP().response.equals("WIFI_3G"))
                {
                    return netModeAny;
                }
                else if (XPlayer.getWHTTP().response.equals("WIFI_3G_ORANGE_IL"))
                {
                    return netModeOrange;
                }
                else
                {
                    return netModeWifiOnly;
                }
            }
            else
            {
                return netModeWifiOnly;
            }
        }
    }
    
    // returns 1 once wifi is connected, -1 after waiting too long, 0 otherwise
    private int connectWifi()
    {
        int state = 0;
        // Each call runs one step and the shared increment at the end moves to the next; a step
        // that decrements repeats itself. For example, with wifi off, step 0 enables it and
        // returns to 0, and once wifi is on, the next call falls through to step 1.
        switch (wifiStep)
        {
            case 0:
                if (!wifiManager.isWifiEnabled())
                {
                    wifiManager.setWifiEnabled(true);
                    // setWifiEnabled only makes the request; step 0 repeats until isWifiEnabled
                    // reports true.
                    wifiStep--;
                }
                break;
            
            case 1:
                if (wifiLock == null)
                {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
                    wifiStep--;
                }
                break;
            
            case 2:
                if (!wifiLock.isHeld())
                {
                    wifiLock.acquire();
                    wifiStep--;
                }
                break;
            
            case 3:
                // Steps 3 and 4 sleep one second per retry, so more than maxWaitCount (30) retries
                // is about half a minute before -1 is returned.
                if (wifiManager.getConnectionInfo() == null)
                {
                    wifiStep--;
                    i_WaitDlg++;
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    // On timeout in step 3 the step index is not reset, so later calls go on
                    // polling step 3 and keep returning -1.
                    if (i_WaitDlg > maxWaitCount)
                    {
                        state = -1;
                        if (streamOpener != null)
                        {
                            streamOpener.abort();
                            streamOpener = null;
                        }
                    }
                }
                else
                {
                    i_WaitDlg = 0;
                }
                break;
            
            case 4:
                if (!isWifiConnected())
                {
                    wifiStep--;
                    i_WaitDlg++;
                    
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception e)
                    {
                    }
                    
                    if (i_WaitDlg > maxWaitCount)
                    {
                        state = -1;
                        if (activeNetwork == null)
                        {
                            if (streamOpener != null)
                            {
                                streamOpener.abort();
                                streamOpener = null;
                            }
                        }
                        // -1 followed by the increment restarts the whole sequence at step 0 on
                        // the next call.
                        wifiStep = -1;
                        i_WaitDlg = 0;
                        
                    }
                }
                else
                {
                    // Success resets the counters, marks the download as a wifi one and moves to
                    // the download step; wifiStep becomes 1 after the increment.
                    i_WaitDlg = -1;
                    wifiStep = 0;
                    downloadMode = 1;
                    showStep(step_download_procedure);
                    wifiEnabledByUs = true;
                    state = 1;
                }
                break;
            
            default:
                break;
        }
        wifiStep++;
        return state;
    }
    
    /**
     * Refreshes activeNetwork as a side effect; true only when the active network is wifi and
     * connected.
     */
    public final boolean isWifiConnected()
    {
        activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return activeNetwork.isConnected();
        }
        return false;
    }
    
    /**
     * Always false in wifi-only mode; otherwise probes the data server, but only when the active
     * network is not wifi, and blocks while the connection is tried.
     */
    public final boolean isMobileReachable()
    {
        boolean mobileReachable = false;
        if (networkMode == netModeWifiOnly)
            return false;
        
        activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
            {
                mobileReachable = canReach(dataServerUrl);
            }
        }
        return mobileReachable;
        
    }
    
    /**
     * Free space on external storage in whole MiB (0x100000 bytes), truncated; returns 0 when it
     * covers requiredSpaceMb and 1 otherwise, as statusFlags expects.
     */
    private int checkFreeSpace()
    {
        File extDir = Environment.getExternalStorageDirectory();
        StatFs stats = new StatFs(extDir.getPath());
        long blockSize = stats.getBlockSize();
        long availableBlocks = stats.getAvailableBlocks();
        freeSpaceMb = (int) ((blockSize * availableBlocks) / 0x100000);
        if (freeSpaceMb >= requiredSpaceMb)
            return 0;
        return 1;
    }
    
    /**
     * Reads a plain-text override from external storage; null means no override exists.
     */
    private static String ovWifiMode()
    {
        String s;
        s = SUtils.ReadFile("/sdcard/qaWifiOnlyMode.txt");
        if (s != null)
            s = s.trim();
        return s;
    }
    
    /**
     * Checks the entries listed in the 3D pack list and extracts the 3D archive when any of them
     * is missing, then routes on through step_checkUpdate.
     */
    private void extractPack3d()
    {
        showStep(step_pack_3d);
        // Cleared before the work, so an exception below still prevents step_checkUpdate from
        // diverting here again.
        needCheck3DZip = false;
        try
        {
            // Size check only, unless checkingOnly is still set from the verification step, in
            // which case checksums run too.
            Vector<PackEntry> entries = new PackListReader(this)
                    .readPackList("/sdcard/solsatra/games/GloftR6HP/data/pack3D.info");
            int count = entries.size();
            boolean needDownload = false;
            for (int i = 0; i < count; i++)
            {
                if (needsDownload(entries.get(i), checkingOnly))
                {
                    needDownload = true;
                    break;
                }
            }
            // Extraction runs on the calling thread once the download layout has been posted to
            // the UI thread.
            if (needDownload)
            {
                showLayout(R.layout.gi_layout_download_files);
                showDownloadScreen();
                ZipFile.extract("/sdcard/solsatra/games/GloftR6HP/data/3d.zip",
                        "/sdcard/solsatra/games/GloftR6HP/data");
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Runs even after an exception; with needCheck3DZip now false it leads to the version
        // check or ends the loop.
        showStep(step_checkUpdate);
    }
    
    private boolean writeInstallTime()
    {
        boolean isCompleted = false;
        long slTime = System.currentTimeMillis() / 1000;
        // Stores the time in seconds followed by "/", the format runUpdateCheck splits.
        String sTime = String.format("%d/", slTime);
        SUtils.WriteFile(installDir + "InsTime", sTime);
        isCompleted = true;
        return isCompleted;
    }
    
    /**
     * Rebuilds packEntries from the pack info file; a read failure leaves it null, which the
     * callers treat as an error.
     */
    private void loadPackInfo()
    {
        deviceModelName = Build.MANUFACTURER + Build.MODEL;
        packListReader = null;
        packListReader = new PackListReader(this);
        
        try
        {
            packEntries = null;
            packEntries = packListReader.readPackList(packInfoPath);
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the stored resource version text, the same file needsRefresh compares with "205".
     */
    private static String readResourceVersion()
    {
        return SUtils.ReadFile("/data/data/com.solsatra.android.ANMP.game/prefs/gl_res_ver");
    }
    
    /**
     * Reads the 4-byte length into packSize and copies that many bytes to the pack info file,
     * leaving dataStream positioned at the entry data; returns false when there is no stream or
     * any read or write throws.
     */
    private boolean savePackInfo()
    {
        boolean success = false;
        if (dataStream == null)
            return false;
        FileOutputStream out = null;
        try
        {
            // packSize is set before the copy, so even a failed copy leaves the entry offset base
            // in place for later range requests.
            packSize = dataStream.readInt();
            
            File packInfoFile = new File("/data/data/com.solsatra.android.ANMP.game/pack.info");
            {
                if (packInfoFile.exists())
                    packInfoFile.delete();
                packInfoFile.createNewFile();
            }
            out = new FileOutputStream(packInfoPath);
            
            byte[] buffer;
            int bytesToRead;
            // Copied in blocks of at most bufferSize: a 300,000-byte list takes 131072, 131072 and
            // 37856 bytes.
            for (int i = 0; i < packSize; i += bytesToRead)
            {
                bytesToRead = packSize - i;
                if (bytesToRead > bufferSize)
                    bytesToRead = bufferSize;
                buffer = new byte[bytesToRead];
                dataStream.readFully(buffer);
                
                out.write(buffer);
                out.flush();
                
            }
            out.close();
            success = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success = false;
            try
            {
                if (out != null)
                    out.close();
            }
            catch (IOException closing)
            {
            }
        }
        
        return success;
    }
    
    /**
     * Writes the given version to the prefs file, creating its directory when absent or deleting
     * the old file first; errors are only printed.
     */
    static void saveResourceVersion(String version)
    {
        try
        {
            File prefFile = new File("/data/data/com.solsatra.android.ANMP.game/prefs/gl_res_ver");
            if (!prefFile.exists())
            {
                File parentDir = new File(prefFile.getParent());
                parentDir.mkdirs();
            }
            else
            {
                prefFile.delete();
            }
            SUtils.WriteFile("/data/data/com.solsatra.android.ANMP.game/prefs/gl_res_ver", version);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Closes both streams and aborts the opener, but keeps the opener itself so the next attempt
     * can reuse it.
     */
    public final void closeAll()
    {
        try
        {
            if (dataStream != null)
            {
                dataStream.close();
                dataStream = null;
            }
            if (outStream != null)
            {
                outStream.close();
                outStream = null;
            }
            // The opener is aborted last, after both streams are closed.
            if (streamOpener != null)
            {
                streamOpener.abort();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Posts DownloadScreenRunnable to the UI thread.
     */
    public final void showDownloadScreen()
    {
        runOnUiThread(new DownloadScreenRunnable(this));
    }
    
    /**
     * Posts a LayoutRunnable for resId on the UI thread, after replacing pendingList with a new
     * empty list.
     */
    public final void showLayout(final int resId)
    {
        pendingList = new ArrayList();
        pendingList.clear();
        
        runOnUiThread(new LayoutRunnable(this, resId, this.getApplicationContext()));
    }
    
    /**
     * Returns the list created by the most recent showLayout, or null before the first one.
     */
    public final ArrayList getPendingList()
    {
        return pendingList;
    }
    
    /**
     * Removes the notification posted under notificationId.
     */
    final void cancelNotification()
    {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(notificationId);
    }
    
    /**
     * True when the flag equals 1, meaning the condition needs handling, not that it is fine.
     */
    public final boolean isStatusOk(int statusFlag)
    {
        return statusFlags[statusFlag] == 1;
    }
    
    /**
     * Sets up services, picks the data server, invalidates stale pack info and registers the
     * airplane-mode receiver; the worker thread starts later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent launcherIntent = getIntent();
        if (launcherIntent != null)
        {
            Bundle extras = launcherIntent.getExtras();
            
            // An intent carrying finishGame closes the activity at once, before any service or
            // receiver is set up.
            if (extras != null && extras.getBoolean("finishGame"))
            {
                finish();
                return;
                
            }
        }
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        mDeviceInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        deviceChecker = new DeviceChecker();
        deviceChecker.init(this);
        
        // DXT is tested first, then ATC, and every other device uses label 0.
        if (deviceChecker.isDxtDevice(Build.MANUFACTURER, Build.MODEL))
        {
            dataServerUrl = getDataServerUrl(2);
        }
        else if (deviceChecker.isAtcDevice(Build.MANUFACTURER, Build.MODEL))
        {
            dataServerUrl = getDataServerUrl(1);
        }
        else
        {
            dataServerUrl = getDataServerUrl(0);
        }
        
        // A stale resource version removes the cached pack list, so the download step has to fetch
        // it again.
        if (needsRefresh())
        {
            File packInfoFile = new File("/data/data/com.solsatra.android.ANMP.game/pack.info");
            if (packInfoFile.exists())
                packInfoFile.delete();
            packEntries = null;
        }
        else if (!(new File(installDir)).exists())
        {
            // With no install directory yet, the current version is written ahead of time, so
            // needsRefresh reports no refresh once downloading creates the directory.
            saveResourceVersion("205");
        }
        
        // Loads whatever pack list is on disk; after the delete above this leaves packEntries
        // null.
        loadPackInfo();
        
        result = RESULT_OK;
        // Cleared here, but run() sets it back to true when the worker starts.
        updateCheckEnabled = false;
        
        Tracking.init(mDeviceInfo);
        // The receiver is unregistered in onDestroy.
        IntentFilter airPlaneModeFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        airplaneModeReceiver = new AirplaneModeReceiver(this);
        registerReceiver(airplaneModeReceiver, airPlaneModeFilter);
        setContentView(R.layout.gi_main);
        
        m_sInstance = this;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy() */
    @Override
    protected void onDestroy()
    {
        // Releases the opener, the wifi lock and the receiver; when the game was not launched
        // (finished unset), it also kills the process.
        super.onDestroy();
        
        if (streamOpener != null)
        {
            streamOpener.abort();
            streamOpener = null;
        }
        if (wifiLock != null)
        {
            if (wifiLock.isHeld())
                wifiLock.release();
            wifiLock = null;
        }
        if (airplaneModeReceiver != null)
        {
            unregisterReceiver(airplaneModeReceiver);
            airplaneModeReceiver = null;
        }
        m_sInstance = null;
        assetManager = null;
        // finished is set only just before the game launch, so closing the installer earlier ends
        // the process with it.
        if (!finished)
        {
            if (Build.VERSION.SDK_INT > 7)
                android.os.Process.killProcess(android.os.Process.myPid());
            else
                System.exit(0);
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent) */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume and camera keys return false and are left to the system; every other key, back
        // included, is reported as handled here.
        return (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP) && (keyCode != KeyEvent.KEYCODE_CAMERA);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent) */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Same key policy as onKeyDown for key release.
        return (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP) && (keyCode != KeyEvent.KEYCODE_CAMERA);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause() */
    @Override
    protected void onPause()
    {
        super.onPause();
        // While paused, run() only sleeps, except in the download step, which keeps going.
        paused = true;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onRestart() */
    @Override
    protected void onRestart()
    {
        super.onRestart();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume() */
    @Override
    protected void onResume()
    {
        // On return from the wifi settings screen in wifi-only mode, a connected network starts
        // the download; the flag is cleared either way.
        super.onResume();
        paused = false;
        if ((networkMode == netModeWifiOnly) && waitingForWifiSettings)
        {
            if (isWifiConnected())
                showStep(step_download_procedure);
            waitingForWifiSettings = false;
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStart() */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The guard keeps repeated starts from launching a second worker thread.
        if (!threadStarted)
        {
            threadStarted = true;
            assetManager = this.getAssets();
            new Thread(this).start();
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop() */
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean) */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // hasFocus, s_isPauseGame and lastFocusTime are read by the worker to decide whether to
        // bring the installer forward, to time the idle wait and to launch the game.
        this.hasFocus = hasFocus;
        
        s_isPauseGame = (!hasFocus);
        
        lastFocusTime = System.currentTimeMillis();
    }
    
    /**
     * Worker loop: it advances one step per pass until phase reaches step_checkUpdate or finished
     * is set, then launches the game when all went well and finishes the activity.
     */
    @Override
    public void run()
    {
        // Gives the worker thread its own Looper, so code on this thread that needs one, such as a
        // Handler, can run here.
        Looper.prepare();
        
        phase = step_installer_begin;
        state = STATE_BEGIN;
        result = RESULT_OK;
        updateCheckEnabled = true;
        // Since step_pack_3d is not step_checkUpdate, the loop runs until phase is exactly
        // step_checkUpdate.
        while ((phase != step_checkUpdate) || (phase == step_pack_3d))
        {
            if (finished)
                break;
            stepRunning = false;
            
            // Paused passes only sleep, except during the download step, so a running transfer
            // continues in the background.
            if ((!paused) || (phase == step_download_procedure))
            {
                
                // STATE_NONE comes from showStep: this pass only chooses the starting state and
                // the step itself runs on the next pass.
                if (state == STATE_NONE)
                {
                    if (phase == step_download_procedure)
                    {
                        // after confirm_3g the pack list is read first: a first install has none yet
                        if (previousPhase != step_download_files_question)
                        {
                            state = STATE_BEGIN;
                        }
                        else
                        {
                            // totalEntries is fixed here so the entry-by-entry path knows when the
                            // last entry is done.
                            totalEntries = missingEntries.size();
                            state = STATE_DOWNLOADING_PACK;
                        }
                    }
                    else
                    {
                        state = STATE_BEGIN;
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                else
                {
                    switch (phase)
                    {
                    
                    case step_installer_begin:
                        // The first pass only moves on to the checking step.
                        showStep(step_checking_files);
                        break;
                    
                    case step_checking_files:
                    {
                        // All flags are cleared first, so a step that skips a check never sees an
                        // old value.
                        for (int i = 0; i < statusFlags.length; i++)
                            statusFlags[i] = 0;
                        
                        entryIndex = 0;
                        
                        if ((packEntries != null) && (packEntries.size() > 0))
                        {
                            statusFlags[STATUS_SD_CARD] = hasSDCard();
                            statusFlags[STATUS_RES_VER] = (needsRefresh() ? 1 : 0);
                            statusFlags[STATUS_PACK_FILES] = collectMissingEntries();
                            if (isStatusOk(STATUS_PACK_FILES))
                                statusFlags[STATUS_FREE_SPACE] = checkFreeSpace();
                            
                            // When every check passes, the logo and download screens are skipped
                            // and the loop heads straight for the update check and the game.
                            if (!isStatusOk(STATUS_SD_CARD) && !isStatusOk(STATUS_FREE_SPACE)
                                && !isStatusOk(STATUS_PACK_FILES) && !isStatusOk(STATUS_RES_VER))
                            {
                                showStep(step_checkUpdate);
                                break;
                            }
                        }
                        // Reached also when no pack list exists, as on a first install, which then
                        // leads to the download questions.
                        showStep(step_installer_logo);
                    }
                        break;
                    
                    case step_installer_logo:
                        // Routing waits until the logo has been up for startDelayMs; until then
                        // passes do nothing.
                        if ((System.currentTimeMillis() - startTime) > startDelayMs)
                        {
                            if ((packEntries != null) && (packEntries.size() > 0))
                            {
                                if (isStatusOk(STATUS_SD_CARD) || isStatusOk(STATUS_FREE_SPACE))
                                {
                                    showStep(step_sdcard_space);
                                    break;
                                }
                                if (isStatusOk(STATUS_RES_VER))
                                {
                                    showStep(step_verifying_files);
                                    break;
                                }
                            }
                            // isWifiConnected runs twice on the reach branch; the download step is
                            // shown only with wifi connected and the server reachable.
                            if (!isWifiConnected())
                            {
                                showStep(step_download_files_no_wifi_question);
                            }
                            else if (isWifiConnected() && !canReach(dataServerUrl))
                            {
                                showStep(step_download_files_error);
                            }
                            else
                            {
                                showStep(step_download_procedure);
                            }
                        }
                        break;
                    
                    case step_download_files_no_wifi_question:
                        // The state guard makes the tracker and the posted button run once per
                        // visit, not on every pass.
                        if (state == STATE_BEGIN)
                        {
                            
                            Tracker.launchInstallerTracker(networkMode, false);
                            
                            // Only modes that allow mobile data get the extra button and the
                            // waiting bar change.
                            if ((networkMode == netModeAny) || (networkMode == netModeOrange))
                            {
                                showLayoutAsync(R.id.bt_ly_download_files_no_wifi_question_no, true);
                                showWaitingBar(R.id.WaitingBar01, false);
                            }
                            state = STATE_DEFAULT;
                        }
                        
                        break;
                    
                    case step_searching_for_wifi:
                    {
                        // Wifi-only mode just waits for the settings screen to report a
                        // connection; connectWifi is used only in modes that allow mobile data.
                        if ((networkMode != netModeAny) && (networkMode != netModeOrange))
                        {
                            if (waitingForWifiSettings && isWifiConnected())
                            {
                                showStep(step_download_procedure);
                                waitingForWifiSettings = false;
                            }
                            break;
                        }
                        // Each pass advances connectWifi by one step and reads its 1, -1 or 0
                        // result.
                        int r = connectWifi();
                        if (waitingForWifi)
                        {
                            if (r > 0)
                            {
                                if (wifiReceiver != null)
                                {
                                    unregisterReceiver(wifiReceiver);
                                    wifiReceiver = null;
                                }
                            }
                            else if (r < 0)
                            {
                                showStep(step_waiting_for_wifi);
                            }
                            break;
                        }
                        // The first timeout asks for confirmation and a second one in a row goes
                        // to the waiting screen, based on the step that came before.
                        if (r < 0)
                        {
                            if (previousPhase == step_confirm_waiting_for_wifi)
                                showStep(step_waiting_for_wifi);
                            else
                                showStep(step_confirm_waiting_for_wifi);
                        }
                    }
                        break;
                    
                    case step_waiting_for_wifi:
                        // A focused, idle waiting screen moves the task to the back after
                        // idleTimeoutMs and keeps waiting there.
                        if (hasFocus && (System.currentTimeMillis() - lastFocusTime) > idleTimeoutMs)
                        {
                            moveTaskToBack(true);
                        }
                        break;
                    
                    case step_download_procedure:
                    {
                        // a Yes on the question (UI thread) sets phase before state: a stale STATE_BEGIN must not read the pack again
                        if ((state == STATE_BEGIN) && (previousPhase != step_download_files_question))
                        {
                            // Progress counters are reset only on a real restart of the download.
                            progressKb = 0;
                            entryBytesDone = 0;
                            state = STATE_OPENING_DL_SVR;
                        }
                        else
                        {
                            runStateMachine();
                        }
                    }
                        break;
                    
                    case step_success_downloaded:
                    {
                        if (state == STATE_BEGIN)
                        {
                            // The same version write can run in showStep as well; writing it twice
                            // is harmless.
                            if (isStatusOk(STATUS_RES_VER))
                            {
                                saveResourceVersion("205");
                            }
                            // Reports which network the download used, through downloadMode, once
                            // per finished download.
                            if (mbStartDownloaded)
                            {
                                Tracker.downloadFinishTracker(networkMode, downloadMode == 0);
                                
                                showLayoutAsync(R.id.bt_ly_success_downloaded_ok, true);
                                showWaitingBar(R.id.WaitingBar01, false);
                                mbStartDownloaded = false;
                            }
                            
                            state = STATE_DEFAULT;
                        }
                    }
                        break;
                    
                    case step_verifying_files:
                    {
                        // checkingOnly turns on checksums in needsDownload and index progress in
                        // collectMissingEntries.
                        checkingOnly = true;
                        
                        int fileToDown = collectMissingEntries();
                        
                        // The version is saved on both branches, so a verified or repaired install
                        // is not verified again on the next launch.
                        if (missingEntries.size() > 0)
                        {
                            checkingOnly = false;
                            saveResourceVersion("205");
                            statusFlags[STATUS_SD_CARD] = hasSDCard();
                            statusFlags[STATUS_PACK_FILES] = fileToDown;
                            statusFlags[STATUS_FREE_SPACE] = checkFreeSpace();
                            
                            if (isStatusOk(STATUS_SD_CARD) || isStatusOk(STATUS_FREE_SPACE))
                                showStep(step_sdcard_space);
                            else
                                showStep(step_download_files_question);
                        }
                        else
                        {
                            saveResourceVersion("205");
                            showStep(step_checkUpdate);
                        }
                    }
                        break;
                    
                    case step_installer_version_check:
                    case step_installer_version_searching:
                    case step_installer_version_searching_track:
                    case step_installer_version_confirm_update:
                    case step_installer_version_retry_update:
                    case step_installer_version_up_to_date:
                    case step_installer_version_open_update_url_track:
                        // Every update-check step shares runUpdateCheck, which switches on phase
                        // itself.
                        runUpdateCheck();
                        break;
                    
                    case step_pack_3d:
                        // Reached when step_checkUpdate was diverted while needCheck3DZip was
                        // still true.
                        extractPack3d();
                        break;
                    
                    default:
                        break;
                    }
                }
                
            }
            else
            {
                // Paused passes sleep 50 ms so the loop does not spin while the activity is in the
                // background.
                try
                {
                    Thread.sleep(50);
                }
                catch (Exception e)
                {
                }
            }
            stepRunning = true;
        }
        
        // The game starts only when the last result is OK and update checks are still enabled;
        // opening an update URL clears that flag, so that path only finishes the activity.
        if ((result == RESULT_OK) && updateCheckEnabled)
        {
            // Puts wifi back the way the installer found it: off if the installer turned it on, on
            // if it was marked as off earlier.
            if (wifiEnabledByUs)
            {
                wifiManager.setWifiEnabled(false);
            }
            else if (wifiWasOff)
            {
                wifiManager.setWifiEnabled(true);
            }
            
            // Marks the install directory before launch so its media files stay out of the media
            // scanner.
            createNoMedia(installDir);
            Tracking.onLaunchGame();
            sbStarted = true;
            finished = true;
            Intent gameIntent = new Intent();
            gameIntent.setClassName(getPackageName(), gameClassName);
            
            // Both waits poll every 100 ms with no limit, so the launch is delayed until the
            // installer is in front and focused.
            while (s_isPauseGame)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }
            while (!hasWindowFocus())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }
            // The game activity is named by class within this package.
            startActivity(gameIntent);

        }
        
        // Runs on every exit path; finished was set only on the launch path, and onDestroy kills
        // the process on the others.
        finish();
    }
}
