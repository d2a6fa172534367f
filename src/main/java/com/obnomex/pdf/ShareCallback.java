/*
 * Callback that receives a finished page image file and its size in pixels.
 */
package com.obnomex.pdf;

import java.io.File;

/**
 * Told when TileManager.renderPageToFile has written a page image.
 */
public interface ShareCallback {

    void onFileRendered(File file, int widthPx, int heightPx);
}
