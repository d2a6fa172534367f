/*
 * Gives each folder name under the zip root exactly one ZipDir, so every caller shares the same
 * state and download of a folder. A static single-thread executor runs the downloads in queue
 * order, and an atomic counter records how many are queued or running so idleness can be checked.
 * The manager is created once by init. setZipFolder has to be called before that, or the default
 * root is used. Lookups and the name map are guarded by the manager's monitor.
 */
package com.obnomex.util.zip.download;

import android.content.Context;

import com.obnomex.p4p.DiskSpace;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps one ZipDir per folder under the zip root and runs the downloads one after another on the
 * download executor.
 */
public class ZipDirManager {

    /** Log detail of the zip and download code; 0 logs nothing extra. */
    public static int DEBUG_LEVEL = 0;

    private static File sZipFolder;
    private static ZipDirManager sInstance;
    /**
     * A single thread, so downloads run strictly in the order they were queued and never overlap.
     */
    private static final ExecutorService sDownloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Raised by startDownload and lowered at the end of every run, whether it succeeded, failed or
     * was skipped.
     */
    private static final AtomicInteger sActiveDownloads = new AtomicInteger();

    private final File mDirectory;
    private final HashMap<String, ZipDir> mDirs = new HashMap<>();

    private ZipDirManager(File directory) {
        mDirectory = directory;
    }

    /** The root folder used by init; set by ZipStorage.setZipFolder. */
    public static void setZipFolder(File folder) {
        sZipFolder = folder;
    }

    /**
     * Creates the manager once, on the folder set by setZipFolder or else {@code .zips} in the
     * app's files dir. Free space is checked per download by the caller, so the info is not kept.
     */
    public static synchronized void init(Context context, DiskSpace.Info diskSpaceInfo) {
        if (sInstance == null) {
            // setZipFolder only takes effect if it runs before the first init.
            File root = sZipFolder != null ? sZipFolder : new File(context.getFilesDir(), ".zips");
            root.mkdirs();
            sInstance = new ZipDirManager(root);
        }
    }

    /** null until init ran. */
    public static ZipDirManager get() {
        return sInstance;
    }

    public static ZipDirManager getInstance() {
        return sInstance;
    }

    /** Runs the downloads, one at a time. */
    public static ExecutorService getDownloadExecutor() {
        return sDownloadExecutor;
    }

    /** true when no download is pending or running. */
    public static boolean isIdle() {
        // Counts downloads that are only queued as well, not just the one running.
        return sActiveDownloads.get() == 0;
    }

    static void downloadQueued() {
        sActiveDownloads.incrementAndGet();
    }

    static void downloadEnded() {
        sActiveDownloads.decrementAndGet();
    }

    /** The root folder holding the issue folders. */
    public File getDirectory() {
        return mDirectory;
    }

    /**
     * The one ZipDir of folder {@code id}, made on first use. docId names its per-issue event (null:
     * none is posted), url is the ZIP it downloads; both are taken on every call.
     */
    public synchronized ZipDir get(String id, String docId, String url) {
        // A later call with other values overwrites docId and url, even while a download of this
        // folder is running.
        ZipDir dir = dir(id);
        dir.set(docId, url);
        return dir;
    }

    /** Every folder on the device, and every ZipDir whose download is pending or running. */
    public synchronized List<ZipDir> getAll() {
        ArrayList<ZipDir> all = new ArrayList<>();
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                // names starting with '.' are the partial files of running downloads
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    all.add(dir(file.getName()));
                }
            }
        }
        for (ZipDir dir : mDirs.values()) {
            // contains compares by identity, which works because dir() always returns the single
            // instance for a name.
            if (!all.contains(dir) && dir.getState() != 0) {
                all.add(dir);
            }
        }
        return all;
    }

    /** Deletes the folder {@code id} as ZipDir.delete() does. */
    public void delete(String id) {
        ZipDir dir;
        synchronized (this) {
            dir = dir(id);
        }
        dir.delete();
    }

    /**
     * Callers must hold the manager lock, since the HashMap is not thread-safe.
     */
    private ZipDir dir(String id) {
        ZipDir dir = mDirs.get(id);
        if (dir == null) {
            dir = new ZipDir(new File(mDirectory, id));
            mDirs.put(id, dir);
        }
        return dir;
    }
}
