/*
 * Download manager that does nothing: every request is ignored and each boolean method returns
 * false, so callers see no download activity. P4PMediaBrowserService returns it when
 * supportsDownload() is false.
 */
package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.MediaItem;

import java.util.List;

public class NoOpContentDownloadManager extends ContentDownloadManager {
    public NoOpContentDownloadManager(Context ctx, PlaybackProgressManager cm) {
        super(ctx, cm);
    }

    @Override
    public void startDownload(MediaItem item) {
    }

    /**
     * Returning false reports that nothing was cancelled or removed.
     */
    @Override
    public boolean cancelDownloadeds(List<? extends MediaItem> items) {
        return false;
    }

    @Override
    public void cancelDownloads() {
    }

    @Override
    public void cancelDownload(MediaItem item) {
    }

    @Override
    public boolean removeDownloadedItem(MediaItem item) {
        return false;
    }

    @Override
    public boolean removeDownloadedItems(List<? extends MediaItem> items) {
        return false;
    }
}
