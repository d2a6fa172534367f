// Stand-in for ThinDownloadManager (com.thin.downloadmanager; no registry serves it). Only the
// audio DownloadManager uses it, and this app switches audio downloads off. How often a failed transfer is tried again.
package com.thin.downloadmanager;

/**
 * A retry count only; the library's policy also has a timeout and a backoff.
 */
public class DefaultRetryPolicy {

    private final int retryCount;

    public DefaultRetryPolicy() {
        this(1);
    }

    public DefaultRetryPolicy(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
