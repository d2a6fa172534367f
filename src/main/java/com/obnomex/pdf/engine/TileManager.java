/*
 * Turns page requests into bitmaps by calling PdfDocument.renderPage, either on the caller's
 * thread or on one worker thread that runs requests one at a time in the order given. Bitmaps go
 * into an LruCache, keyed "rawIdx:wxh", only when the caller asks for it; invalidate drops a
 * page's entries by key prefix. requestThumbnail and renderPageToFile share the same render step.
 * shutdown stops the worker, which then rejects new background requests, and empties the cache.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.obnomex.pdf.ShareCallback;
import com.obnomex.pdf.TileRenderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Page pixels for the reader: whole pages drawn at a requested size on one worker thread, with
 * an in-memory cache for thumbnails and for page bitmaps asked to be kept. Results of background
 * work reach their TileRenderListener on the worker thread.
 */
public class TileManager {

    /** Width of thumbnails of single pages; double-width pages get twice as much. */
    public static final int THUMB_WIDTH_PX = 160;

    private final PdfDocument pdf;
    /**
     * One thread: background drawing runs one page at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LruCache<String, Bitmap> cache;

    public TileManager(PdfDocument pdf) {
        this.pdf = pdf;
        // Cache budget in KB: an eighth of the heap limit, capped at 64 * 1024 KB; a 256 MB heap
        // gives 32768 KB.
        int maxKb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, 64 * 1024);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in KB, the same unit as the budget.
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * A page drawn to fit into w x h pixels. With cache, a kept bitmap is returned at once and a
     * new one is kept. With async the page is drawn on the worker and handed to the listener (the
     * call returns null unless the bitmap was kept); without, it is drawn on the calling thread
     * and returned.
     */
    public TileResult requestTile(final int rawIdx, final boolean cache, boolean async, final int w, final int h,
                                  final TileRenderListener listener) {
        // The size is part of the key, so one page at several sizes is cached apart, e.g.
        // "12:540x1920".
        final String key = rawIdx + ":" + w + "x" + h;
        if (cache) {
            Bitmap b = this.cache.get(key);
            if (b != null) {
                // A hit is returned even for async requests, and the listener is not called.
                return new TileResult(rawIdx, b);
            }
        }
        if (!async) {
            // The synchronous path blocks the caller until PdfBox has drawn the page.
            return render(rawIdx, w, h, cache ? key : null);
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // render never throws, so the listener is always called, with a null bitmap when
                // drawing failed.
                TileResult r = render(rawIdx, w, h, cache ? key : null);
                if (listener != null) {
                    listener.onTileReady(r, r.isFinal());
                }
            }
        });
        // Async requests return null here; the result arrives only through the listener.
        return null;
    }

    /**
     * The thumbnail of a raw page: returned at once when already drawn, else drawn on the worker
     * and handed to the listener, and null is returned.
     */
    public TileResult requestThumbnail(int rawIdx, TileRenderListener listener) {
        PdfPage page = pdf.getPage(rawIdx);
        int w = page.isSinglePage() ? THUMB_WIDTH_PX : 2 * THUMB_WIDTH_PX;
        // Height follows the page's proportions: 160 px wide for 595 x 842 points gives
        // round(226.4) = 226; a double page is 320 x 226.
        int h = Math.round(w * page.getHeight() / page.getWidth());
        // Thumbnails are always cached, so asking again for the same page returns at once.
        return requestTile(rawIdx, true, true, w, h, listener);
    }

    /**
     * Draws a page to fit into w x h pixels and writes it to out. The callback is told once the
     * file is complete; a page that cannot be drawn or written gives no callback.
     */
    public void renderPageToFile(final int rawIdx, final int w, final int h, final File out,
                                 final Bitmap.CompressFormat format, final int quality, final ShareCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Not cached, since the bitmap is only needed for this file.
                TileResult r = render(rawIdx, w, h, null);
                if (r.getBitmap() == null) {
                    return;
                }
                // The stream is closed on failure too; a failed write is logged, gives no callback
                // and may leave a partial file.
                try (OutputStream os = new FileOutputStream(out)) {
                    r.getBitmap().compress(format, quality, os);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                callback.onFileRendered(out, r.getBitmap().getWidth(), r.getBitmap().getHeight());
            }
        });
    }

    /** Forgets every kept bitmap of a page, e.g. once a missing page arrived. */
    public void invalidate(int rawIdx) {
        String prefix = rawIdx + ":";
        // Iterates a snapshot so removals do not touch the map being walked; the colon in the
        // prefix keeps page 1 from clearing page 12.
        for (String key : cache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                cache.remove(key);
            }
        }
    }

    public void shutdown() {
        // Interrupts the running draw and drops queued requests, whose listeners then never fire.
        worker.shutdownNow();
        cache.evictAll();
    }

    private TileResult render(int rawIdx, int w, int h, String cacheKey) {
        Bitmap b = null;
        try {
            b = pdf.renderPage(rawIdx, w, h);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Failures are not cached, so a later request draws the page again.
        if (b != null && cacheKey != null) {
            cache.put(cacheKey, b);
        }
        return new TileResult(rawIdx, b);
    }

    /** A drawn page; the bitmap is null when the page could not be drawn. */
    public static class TileResult {
        /**
         * Raw page index the result belongs to.
         */
        public final int pageIdx;
        private final Bitmap bitmap;

        public TileResult(int pageIdx, Bitmap bitmap) {
            this.pageIdx = pageIdx;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /** Pages are drawn whole, so every result is final. */
        public boolean isFinal() {
            return true;
        }
    }
}
