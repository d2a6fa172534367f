/*
 * Callback through which TileManager hands a page drawn on its worker thread to whoever asked for
 * it.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.TileManager;

/**
 * Told when TileManager has drawn a page that was asked for in the background.
 */
public interface TileRenderListener {

    void onTileReady(TileManager.TileResult result, boolean isFinal);
}
