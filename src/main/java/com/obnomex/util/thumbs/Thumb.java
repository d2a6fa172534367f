/*
 * Holds the state that is shared between ThumbCache and its callers for one image request: the URL
 * and key it was made for, the listeners still waiting, and the bitmap once it is loaded.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One requested image. Callers that asked for the same image while it loads get the same Thumb.
 */
public class Thumb {

    final String url;
    final String key;
    /**
     * Filled and emptied only by ThumbCache while it holds its pending-map lock.
     */
    final List<ThumbListener> listeners = new ArrayList<>();
    /**
     * Volatile, because a loader thread writes it and the UI thread reads it.
     */
    volatile Bitmap bitmap;

    Thumb(String url, String key, Bitmap bitmap) {
        this.url = url;
        this.key = key;
        this.bitmap = bitmap;
    }

    /** The image; null until it has loaded. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
