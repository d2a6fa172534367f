/*
 * Implemented by callers that register through ZipDownload.addDownloadCompletedListener.
 */
package com.obnomex.util.zip.download;

/**
 * Told on the main thread when a ZipDownload has been fetched and unpacked into its ZipDir.
 */
public interface ZipDownloadListener {

    void onZipDownloadCompleted(ZipDownload download);
}
