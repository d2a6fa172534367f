/*
 * Models one folder under the zip root and the download that can fill it. The state is guarded by
 * the ZipDir's own monitor, and ZipDownload synchronizes on the same object to move the state
 * forward and to drop itself. The public mutators change the state under that lock and call
 * postState only after leaving it. A ZipDir holds at most one download at a time; cancelling sets
 * its flag and forgets it.
 */
package com.obnomex.util.zip.download;

import com.obnomex.events.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One issue folder under the zip root. Its state is 0 (not on the device), 1 (download pending),
 * 2 (download running) or 3 (on the device). Each change is posted as an event named by the
 * doc id with this ZipDir as data; a download also posts "evZipDirReady" or "evZipDirDlError",
 * delete() posts "evZipDirRemoved".
 */
public class ZipDir {

    private final File mDir;
    private String mDocId;
    private String mUrl;
    /**
     * Written by ZipDownload under this object's lock, as well as by the methods here.
     */
    int mState;
    /**
     * Held until the download ends or is cancelled; only the download it points to may move the
     * state or install files.
     */
    ZipDownload mDownload;

    ZipDir(File dir) {
        mDir = dir;
        // a folder is only made by a finished download, see ZipDownload
        mState = dir.isDirectory() ? 3 : 0;
    }

    synchronized void set(String docId, String url) {
        mDocId = docId;
        mUrl = url;
    }

    /** The folder name: the decimal issue id for issue folders. */
    public String getId() {
        return mDir.getName();
    }

    public String getName() {
        return mDir.getName();
    }

    public boolean isIssue() {
        // Only names made entirely of digits count as issues.
        return getName().matches("\\d+");
    }

    public int getIssueId() {
        // Throws NumberFormatException for names that are not issues, and for digit strings beyond
        // int range, so check isIssue first.
        return Integer.parseInt(getName());
    }

    /** Name of the per-issue event; null when none is posted. */
    public synchronized String getDocId() {
        return mDocId;
    }

    /** The ZIP a download fetches. */
    public synchronized String getUrl() {
        return mUrl;
    }

    public File getDir() {
        return mDir;
    }

    public String getPath() {
        return mDir.getPath();
    }

    public synchronized int getState() {
        return mState;
    }

    public int getStatus() {
        return getState();
    }

    /** The folder's files; empty when it is not on the device. */
    public File[] listFiles() {
        File[] files = mDir.listFiles();
        return files != null ? files : new File[0];
    }

    /** The files named {@code <prefix>...<.ext>}. */
    public List<File> listFiles(String prefix, String ext) {
        ArrayList<File> list = new ArrayList<>();
        for (File file : listFiles()) {
            String name = file.getName();
            if (name.startsWith(prefix) && name.endsWith("." + ext)) {
                list.add(file);
            }
        }
        return list;
    }

    public int getCount() {
        return listFiles().length;
    }

    /** Progress on a scale of {@code scale}: scale when on the device, 0 when not. */
    public synchronized int getProgress(int scale) {
        // State 3 reports complete even while a new download is pending, as after reset.
        if (mState == 3) {
            return scale;
        }
        if (mState == 0 || mDownload == null) {
            return 0;
        }
        // Example: progress 500 of 1000 on scale 100 gives 50. The long cast keeps progress times
        // scale from overflowing int.
        return (int) ((long) mDownload.getProgress() * scale / mDownload.getProgressMax());
    }

    /** The download not yet ended, or null. */
    public synchronized ZipDownload getDownload() {
        return mDownload;
    }

    public synchronized ZipDownload getDownload(boolean create) {
        if (mDownload == null && create) {
            mDownload = new ZipDownload(this);
        }
        return mDownload;
    }

    /**
     * A new download of this folder. With {@code keepCurrent} a download not yet ended is returned
     * instead; without it that one is cancelled.
     */
    public synchronized ZipDownload createDownload(boolean keepCurrent) {
        // Without keepCurrent, any running download is cancelled before the new one replaces it,
        // so only the new one can finish.
        if (!keepCurrent || mDownload == null) {
            cancelDownload();
            mDownload = new ZipDownload(this);
        }
        return mDownload;
    }

    /** Cancels the download and removes the files: state 0. */
    public void clear() {
        synchronized (this) {
            cancelDownload();
            // deleteFiles also removes the folder itself.
            deleteFiles(mDir);
            mState = 0;
        }
        // The event is posted outside the lock, so subscribers can call back into this ZipDir
        // without holding it.
        postState();
    }

    /** As clear(), and posts "evZipDirRemoved". */
    public void delete() {
        clear();
        EventBus.post("evZipDirRemoved", this);
    }

    /**
     * Cancels the download and sets state 0 for a new download; the files stay until that one
     * replaces them.
     */
    public void reset() {
        synchronized (this) {
            cancelDownload();
            mState = 0;
        }
        postState();
    }

    void postState() {
        String docId = getDocId();
        if (docId != null) {
            EventBus.post(docId, this);
        }
    }

    /**
     * Only called while holding this object's lock. The cancelled download finds it is no longer
     * mDownload and discards its result.
     */
    private void cancelDownload() {
        if (mDownload != null) {
            mDownload.cancel();
            mDownload = null;
        }
    }

    /**
     * Works on plain files and folders alike, deleting the contents first, so that the folder is
     * empty when its own delete runs.
     */
    public static void deleteFiles(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFiles(f);
            }
        }
        file.delete();
    }
}
