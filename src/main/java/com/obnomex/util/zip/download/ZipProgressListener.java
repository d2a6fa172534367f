package com.obnomex.util.zip.download;

/**
 * Follows one ZipDownload. Both callbacks come from the download thread.
 */
public interface ZipProgressListener {

    /** progress reaches progressMax once the archive is unpacked. */
    void onDownloadProgress(ZipDownload download, int progress, int progressMax);

    /**
     * The download ended without result: reason is the HTTP status the server answered with, -1
     * for any other failure, 0 when it was cancelled by clear(), reset() or delete().
     */
    void onDownloadStopped(ZipDownload download, int reason);
}
