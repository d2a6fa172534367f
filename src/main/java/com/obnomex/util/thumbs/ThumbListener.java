package com.obnomex.util.thumbs;

/**
 * Told on the UI thread when a requested Thumb has loaded or failed.
 */
public interface ThumbListener {

    /** The bitmap of thumb is there; returns whether the listener took it. */
    boolean thumbAvailable(Thumb thumb);

    /**
     * thumb could not be loaded; code is ThumbCache.ERROR_DOWNLOAD or ThumbCache.ERROR_DECODE.
     * Listeners that keep their placeholder need not implement it.
     */
    default void thumbError(Thumb thumb, int code) {
    }
}
