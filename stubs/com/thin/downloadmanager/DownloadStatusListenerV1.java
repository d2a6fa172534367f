// Stand-in for ThinDownloadManager (com.thin.downloadmanager; no registry serves it). Only the
// audio DownloadManager uses it, and this app switches audio downloads off. Gets a request's outcome and progress, on the main thread.
package com.thin.downloadmanager;

public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
