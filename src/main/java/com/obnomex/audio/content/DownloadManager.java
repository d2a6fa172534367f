/*
 * Tracks per-item audio downloads, runs them through a ThinDownloadManager queue and reports
 * changes on the EventBus. Each item gets a DownloadInfo, which is created on first lookup and
 * kept in mCurrentDownloads. startDownload builds a request whose listener finds that entry again
 * by download id. Files are written as "<stream url>.temp" under a ".zips" folder on the primary
 * storage. On completion the temp file is renamed to the final name and the entry rereads its
 * state from disk. Removals and completions go to the PlaybackProgressManager through
 * updateItemState. A storage change cancels running downloads, clears the entries and moves the
 * base folder.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.StorageManager;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class DownloadManager extends ContentDownloadManager implements EventListener {

    private static final String DBG_TAG = "DownloadManager";
    private static final boolean DBG = false;

    private static ContentDownloadManager mSingleton;
    private com.thin.downloadmanager.DownloadManager mDownloadManager;
    /**
     * Holds an entry for every item looked up so far, not only for running downloads, because
     * getDownloadInfo(MediaItem) appends one on a miss. Removal, cancelDownloads and the storage
     * events take entries out. The list is only read or changed inside synchronized methods or a
     * synchronized(this) block.
     */
    private List<DownloadInfo> mCurrentDownloads = new ArrayList<DownloadInfo>();
    private File mBaseDir;
    /**
     * A static single-thread scheduler shared by all instances and handed out by
     * getDownloadTaskExecutor. The download requests themselves go through mDownloadManager
     * instead.
     */
    private static ScheduledExecutorService DOWNLOAD_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    /**
     * Holds one item's download state: the library id (-1 while no request is tied to the entry),
     * the last known status, byte counts for progress, and the final file once it has been found
     * on disk.
     */
    private class DownloadInfo {
        private int downloadId;
        // Status code of the download library; -1 until it is resolved, 16 once the file is downloaded
        private int status;
        private MediaItem item;
        private long totalBytes;
        private long downloadedBytes;
        private File cachedFile;

        DownloadInfo(MediaItem item) {
            this.item = item;
            status = -1;
            totalBytes = 0l;
            downloadedBytes = 0l;
            downloadId = -1;
            // Because the constructor calls refreshStatus, a new entry checks the disk at once and
            // posts EV_DOWNLOAD_STATUS_CHANGED even when nothing is downloading.
            refreshStatus();
        }

        /**
         * With a request id, the status comes from the library's query. Without one, the disk
         * check runs only while status is still -1, which holds after construction and after
         * finishDownload.
         */
        void refreshStatus() {
            if(downloadId != -1) {
                status = mDownloadManager.query(downloadId);
                EventBus.postBroadcast(EV_DOWNLOAD_STATUS_CHANGED, item.getMediaId());
            }
            else if(status == -1) {
                File file = getFile();
                // A zero-length or unreadable file counts as not found, so an empty leftover is
                // never reported as downloaded.
                if(file != null && file.exists() && file.canRead() && file.length() > 0) {
                    status = ThinDownloadManager.STATUS_SUCCESSFUL;
                    totalBytes = downloadedBytes = file.length();
                }
                else
                {
                    status = ThinDownloadManager.STATUS_NOT_FOUND;
                    totalBytes = downloadedBytes = 0l;
                }
                EventBus.postBroadcast(EV_DOWNLOAD_STATUS_CHANGED, item.getMediaId());
            }
        }

        private File getFile() {
            // A file that was found is cached for the life of the entry. A miss is not cached, so
            // later calls look again until the file exists.
            if(cachedFile != null) return cachedFile;

            Uri destination = getDownloadedUri(item);
            if(destination != null && destination.getPath() != null) {
                File f = new File(destination.getPath());
                if(f.exists()) {
                    cachedFile = f;
                }
            }

            return cachedFile;
        }

        public MediaItem getItem() {
            return item;
        }

        boolean isDownloaded() {
            File f = getFile();
            return status == ThinDownloadManager.STATUS_SUCCESSFUL && f != null && f.exists() && f.canRead();
        }

        /**
         * Pending, started, connecting and running all count as downloading. startDownload uses
         * this to skip a second request, and cancelDownload uses it to skip an idle entry.
         */
        boolean isDownloading() {
            return status == ThinDownloadManager.STATUS_PENDING
                    || status == ThinDownloadManager.STATUS_STARTED
                    || status == ThinDownloadManager.STATUS_CONNECTING
                    || status == ThinDownloadManager.STATUS_RUNNING;
        }

        boolean isUpdated() {
            File f = getFile();
            return status == ThinDownloadManager.STATUS_SUCCESSFUL && f != null && f.exists() && f.canRead() && f.length() != item.getId();
        }

        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * Called from onDownloadComplete. The old final file is deleted and the readable temp file
         * is renamed onto that name. The entry is then set back to id and status -1, so the
         * closing refreshStatus rereads the result from disk.
         */
        void finishDownload() {
            Uri destination = getDownloadedUri(item);
            File file = null;
            if(destination != null && destination.getPath() != null) {
                 file = new File(destination.getPath());

                if(file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }

            File cache = null;
            destination = getTempDownloadedUri(item);
            if(destination != null && destination.getPath() != null) {
                File f = new File(destination.getPath());
                if(f.exists() && f.canRead()) {
                    cache = f;
                }
            }

            // The rename needs both paths. When either URI was rejected by isInsideBaseDir,
            // nothing is moved.
            if(cache != null && file != null) {
                //noinspection ResultOfMethodCallIgnored
                cache.renameTo(file);
            }

            // Clearing the id and setting status to -1 is what sends refreshStatus down its disk
            // branch. With the id kept, it would only query the library.
            downloadId = -1;
            status = -1;
            totalBytes = 0l;
            downloadedBytes = 0l;
            refreshStatus();
        }

        /**
         * Storing the id returned by the library's add links later callbacks to this entry, and
         * refreshStatus then loads the first library status.
         */
        void setDownloadId(int id) {
            downloadId = id;
            refreshStatus();
        }

        /**
         * Deletes the final file and, with cleanCache, the temp file too. A running id is handed
         * to cancel() before it is cleared. Afterwards the entry reads 64 and no longer refreshes from
         * disk.
         */
        void reset(boolean cleanCache) {
            File file = getFile();
            if(file != null && file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }

            if(cleanCache) {
                Uri destination = getTempDownloadedUri(item);
                if(destination != null && destination.getPath() != null) {
                    File f = new File(destination.getPath());
                    if(f.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                }
            }

            if(downloadId != -1)
                mDownloadManager.cancel(downloadId);

            downloadId = -1;
            status = ThinDownloadManager.STATUS_NOT_FOUND;
            totalBytes = 0l;
            downloadedBytes = 0l;

            EventBus.postBroadcast(EV_DOWNLOAD_STATUS_CHANGED, item.getMediaId());
        }

        /**
         * An event is posted only when the progress bucket (0..50) changes. With 1000 total bytes,
         * moving from 10 to 15 bytes keeps both 10*50/1000 and 15*50/1000 at 0, so nothing is
         * posted; 20 bytes gives 1 and posts. The status is requeried on every byte change
         * regardless.
         */
        void updateProgress(long downloadedBytes, long totalBytes) {
            if(this.totalBytes != totalBytes || this.downloadedBytes != downloadedBytes) {
                int oldPercent = getProgress(50);

                this.totalBytes = totalBytes;
                this.downloadedBytes = downloadedBytes;
                int newPercent = getProgress(50);

                if(downloadId != -1)
                    status = mDownloadManager.query(downloadId);

                if(oldPercent != newPercent)
                    EventBus.postBroadcast(EV_DOWNLOAD_STATUS_CHANGED, item.getMediaId());
            }
        }

        /**
         * Scales the downloaded bytes to 0..max using integer division, multiplying first in long.
         * For example, 300 of 1200 bytes with max 100 gives 25. A total of 0 or less yields 0, so
         * there is no division by zero.
         */
        int getProgress(int max) {
            if(totalBytes > 0) {
                return (int)(this.downloadedBytes * max / totalBytes);
            }
            return 0;
        }

    }

    /**
     * The ".zips" base folder is created under the primary storage here and again on the
     * storage-changed event, so every path from getDownloadedUri and getTempDownloadedUri follows
     * the current storage.
     */
    protected DownloadManager(Context ctx, PlaybackProgressManager contentManager) {
        super(ctx, contentManager);

        StorageManager.StorageInfo si = StorageManager.getInstance().getPrimaryStorage(true);
        mBaseDir = new File(si.getPath(), ".zips");
        if(!mBaseDir.exists())
            //noinspection ResultOfMethodCallIgnored
            mBaseDir.mkdirs();

        // uiEvent handles both events: one cancels and clears the entries, the other moves
        // mBaseDir.
        EventBus.register("evP4PStoragePrimaryStorageChanged", this);
        EventBus.register("evP4PStoragePrimaryStorageWillChange", this);

        mDownloadManager = new ThinDownloadManager(1);
    }

    /**
     * A linear search by library id. It returns null for ids no entry holds, for example after
     * reset or finishDownload has set the entry's id back to -1, so late callbacks for such ids
     * are ignored.
     */
    private synchronized DownloadInfo getDownloadInfo(int downloadId) {
        for(DownloadInfo info : mCurrentDownloads) {
            if(downloadId == info.downloadId)
                return info;
        }

        return null;
    }

    /**
     * Never returns null for a non-null item, because a miss creates and stores a new entry. The
     * query methods below therefore also register items as a side effect, and their null checks
     * only catch a null item. Matching uses MediaItem.equals.
     */
    private synchronized DownloadInfo getDownloadInfo(MediaItem item) {
        if(item == null) return null;

        for(DownloadInfo info : mCurrentDownloads) {
            if(item.equals(info.getItem())) {
                return info;
            }
        }

        DownloadInfo m = new DownloadInfo(item);
        mCurrentDownloads.add(m);

        return m;
    }

    public static ScheduledExecutorService getDownloadTaskExecutor() {
        return DOWNLOAD_TASK_EXECUTOR;
    }

    /**
     * Returns true for any non-empty list. Each item is updated with save=false, and
     * save() and onDataChanged() run only after the loop, for the items that changed.
     */
    @Override
    public synchronized boolean removeDownloadedItems(List<? extends MediaItem> items) {
        if(items != null && items.size() != 0) {
            boolean update = false;
            ArrayList<MediaItem> toUpdateList = new ArrayList<MediaItem>();
            for(MediaItem item : items) {
                DownloadInfo info = getDownloadInfo(item);
                if(info == null)
                    continue;

                // reset(true) deletes both the final and the temp file and cancels any running
                // request before the entry leaves the list.
                info.reset(true);
                mCurrentDownloads.remove(info);
                mContentManager.updateItemState(info.getItem(), false, false);
                EventBus.postBroadcast(EV_DOWNLOADS_CHANGED, info.getItem().getMediaId());
                update = true;
                toUpdateList.add(item);
            }

            if(update) {
                mContentManager.save();
                for(MediaItem changed : toUpdateList)
                    mContentManager.onDataChanged(changed);
            }

            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean removeDownloadedItem(MediaItem item) {
        DownloadInfo info = getDownloadInfo(item);
        if(info == null)
            return false;

        info.reset(true);
        mCurrentDownloads.remove(info);
        // Passing save=true hands the save to updateItemState for this single item, while the list
        // variant passes false and saves once after its loop.
        mContentManager.updateItemState(info.getItem(), false, true);
        EventBus.postBroadcast(EV_DOWNLOADS_CHANGED, item.getMediaId());

        return true;
    }

    @Override
    public synchronized void startDownload(MediaItem item) {
        if(item == null)
            return;

        // Items that are playable and not folders are skipped, so requests are only built for
        // folders or non-playable items.
        if(item.isPlayable() && !item.isFolder())
            return;

        DownloadInfo m = getDownloadInfo(item);
        if(m == null) return;

        // An entry that is already pending or running is not queued again, so repeated calls do
        // not start a second request for the same item.
        if(m.isDownloading()) return;

        final Uri uri = item.getUri();
        // The request writes to the temp path, and the final name only appears through
        // finishDownload's rename. A null temp URI, meaning the path leaves the base folder, stops
        // here before any request is built.
        Uri destUri = getTempDownloadedUri(item);
        if(destUri == null) return;
        DownloadRequest request = new DownloadRequest(uri);
        request.setRetryPolicy(new DefaultRetryPolicy());
        request.setDestinationURI(destUri);
        request.setPriority(DownloadRequest.Priority.HIGH);
        request.setDownloadContext(item);
        request.setDeleteDestinationFileOnFailure(true);
        request.setDownloadResumable(true);
        // The callbacks find their entry by req.getDownloadId(), which matches only once setDownloadId has
        // stored the id returned below.
        request.setStatusListener(new DownloadStatusListenerV1() {
            @Override
            public void onDownloadFailed(DownloadRequest req, int error, String msg) {
                int downloadId = req.getDownloadId();
                DownloadInfo info = getDownloadInfo(downloadId);
                if(info != null) {
                    // A cancellation keeps the temp file, while any other error deletes it as
                    // well. In both cases the entry's id is cleared, so further callbacks for this
                    // request find nothing.
                    info.reset(error != ThinDownloadManager.ERROR_DOWNLOAD_CANCELLED);
                    EventBus.postBroadcast(EV_DOWNLOADS_CHANGED, info.getItem().getMediaId());
                }
            }

            @Override
            public void onDownloadComplete(DownloadRequest req) {
                int downloadId = req.getDownloadId();
                DownloadInfo info = getDownloadInfo(downloadId);
                if(info != null) {
                    // finishDownload moves the temp file into place before updateItemState adds
                    // the item with save=true.
                    info.finishDownload();
                    mContentManager.updateItemState(info.getItem(), true, true);
                    EventBus.postBroadcast(EV_DOWNLOADS_CHANGED, info.getItem().getMediaId());
                }
            }

            @Override
            public void onProgress(DownloadRequest req, long totalBytes, long downloadedBytes, int percent) {
                int downloadId = req.getDownloadId();
                DownloadInfo info = getDownloadInfo(downloadId);
                // The library passes the total before the downloaded count; this call swaps them
                // into updateProgress's order.
                if(info != null)
                    info.updateProgress(downloadedBytes, totalBytes);
            }
        });

        m.setDownloadId(mDownloadManager.add(request));
        EventBus.postBroadcast(EV_DOWNLOADS_CHANGED, item.getMediaId());
    }

    @Override
    public synchronized void cancelDownload(MediaItem item) {
        if(item == null) return;

        DownloadInfo m = getDownloadInfo(item);
        if(m == null) return;

        // Only an entry in a downloading status is cancelled. Its id stays set, so refreshStatus
        // reads the library's status after the cancel, and a later onDownloadFailed can still find
        // the entry.
        if(!m.isDownloading()) return;

        mDownloadManager.cancel(m.downloadId);
        m.refreshStatus();
    }

    @Override
    public synchronized boolean cancelDownloadeds(List<? extends MediaItem> items) {
        if(items != null && items.size() != 0) {
            for(MediaItem item : items)
                cancelDownload(item);

            return true;
        }

        return false;
    }

    @Override
    public synchronized void cancelDownloads() {
        // Cancels every queued request, releases the library queue and forgets all entries, so
        // later lookups rebuild entries from disk checks.
        mDownloadManager.cancelAll();
        mDownloadManager.release();

        mCurrentDownloads.clear();
    }

    int getDownloadProgress(MediaItem item, int max) {
        DownloadInfo info = getDownloadInfo(item);
        if(info == null)
            return 0;

        return info.getProgress(max);
    }

    Uri getDownloadedUri(MediaItem item) {
        // The final path uses the item's stream URL as a file name below mBaseDir, and the temp
        // variant only adds ".temp". Both return null when the resolved path leaves the base
        // folder.
        File cache = new File(mBaseDir, item.getStreamUrl());
        if(!isInsideBaseDir(cache)) return null;
        return Uri.parse("file://" + cache.getAbsolutePath());
    }

    Uri getTempDownloadedUri(MediaItem item) {
        File cache = new File(mBaseDir, item.getStreamUrl() + ".temp");
        if(!isInsideBaseDir(cache)) return null;
        return Uri.parse("file://" + cache.getAbsolutePath());
    }

    /**
     * Compares canonical paths, with a trailing separator on the base. So "/sd/.zips/a" passes,
     * while "/sd/.zips2/a" and "/sd/.zips/../a" (canonical "/sd/a") fail. An IOException while
     * resolving counts as outside.
     */
    private boolean isInsideBaseDir(File file) {
        try {
            String base = mBaseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    boolean isItemDownloaded(MediaItem item) {
        DownloadInfo info = getDownloadInfo(item);
        if(info == null)
            return false;

        return info.isDownloaded();
    }

    boolean isItemDownloading(MediaItem item) {
        DownloadInfo info = getDownloadInfo(item);
        if(info == null)
            return false;

        return info.isDownloading();
    }

    boolean isItemUpdated(MediaItem item) {
        DownloadInfo info = getDownloadInfo(item);
        if(info == null)
            return false;

        return info.isUpdated();
    }

    @Override
    public boolean uiEvent(String event, Object payload) {
        if(event != null && event.equals("evP4PStoragePrimaryStorageWillChange")) {
            // Running downloads are cancelled before the storage location changes
            synchronized(this) {
                // cancelDownload finds each item by equals without adding a new entry, so the list
                // is not changed while it is iterated. All entries are dropped afterwards.
                for(DownloadInfo info : mCurrentDownloads) {
                    if(info.isDownloading()) {
                        cancelDownload(info.item);
                    }
                }
                mCurrentDownloads.clear();
            }
            // Playback is stopped through the current activity's media controller after the lock
            // has been released.
            MediaControllerCompat.getMediaController(App.get().getCurrActivity()).getTransportControls().stop();
        }
        else if(event != null && event.equals("evP4PStoragePrimaryStorageChanged")) {
            StorageManager.StorageInfo si = StorageManager.getInstance().getPrimaryStorage(true);
            mBaseDir = new File(si.getPath(), ".zips");
            if(!mBaseDir.exists())
                //noinspection ResultOfMethodCallIgnored
                mBaseDir.mkdirs();

            // The payload is null here instead of a single media id.
            EventBus.postBroadcast(EV_DOWNLOADS_CHANGED, null);
        }

        // Returns true for every event, including unrelated ones.
        return true;
    }

}
