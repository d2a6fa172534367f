package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.MediaItem;

import java.util.List;

/**
 * Base for download handling, where subclasses act on mContentManager. The service uses
 * NoOpContentDownloadManager when it does not support download.
 */
public abstract class ContentDownloadManager {

    protected PlaybackProgressManager mContentManager;
    public static final String EV_DOWNLOADS_CHANGED = "ev_downloads_changed";
    public static final String EV_DOWNLOAD_STATUS_CHANGED = "ev_download_status_changed";

    /**
     * @param ctx context (not stored)
     * @param cm content manager used by the download manager
     */
    protected ContentDownloadManager(Context ctx, PlaybackProgressManager cm) {
        // The context is not kept; only the content manager is retained.
        mContentManager = cm;
    }
    /**
     * @param item media item to download.
     */
    public abstract void startDownload(MediaItem item);

    /**
     * @param items list of media items to cancel.
     */
    public abstract boolean cancelDownloadeds(List<? extends MediaItem> items);

    /**
     * cancels all downloads.
     */
    public abstract void cancelDownloads();

    /**
     * @param item MediaItem to cancel
     */
    public abstract void cancelDownload(MediaItem item);

    /**
     * @param item MediaItem to remove
     */
    public abstract boolean removeDownloadedItem(MediaItem item);

    /**
     * @param items list of MediaItems to remove.
     */
    public abstract boolean removeDownloadedItems(List<? extends MediaItem> items);
}
