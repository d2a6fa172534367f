// Stand-in for ThinDownloadManager (com.thin.downloadmanager; no registry serves it). Only the
// audio DownloadManager uses it, and this app switches audio downloads off. The download queue's interface and its status and error codes.
package com.thin.downloadmanager;

public interface DownloadManager {

    int STATUS_PENDING = 1;
    int STATUS_STARTED = 2;
    int STATUS_CONNECTING = 4;
    int STATUS_RUNNING = 8;
    int STATUS_SUCCESSFUL = 16;
    int STATUS_NOT_FOUND = 64;

    int ERROR_DOWNLOAD_FAILED = 1001;
    int ERROR_DOWNLOAD_CANCELLED = 1008;

    /** Queues the request and returns its download id. */
    int add(DownloadRequest request);

    void cancel(int downloadId);

    void cancelAll();

    /** The status of a queued or finished download; STATUS_NOT_FOUND when it is unknown. */
    int query(int downloadId);

    void release();
}
