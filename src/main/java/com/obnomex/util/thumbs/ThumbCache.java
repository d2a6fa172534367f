/*
 * Loads cover images once and hands them out to many callers. getThumb first checks a memory LRU,
 * then joins a load that is already running for the same URL and key, and otherwise starts one on
 * a two-thread pool. The loader reads the image's disk file or downloads it first, decodes it, and
 * puts the bitmap in memory. Then, under the same lock as getThumb, it removes the pending entry,
 * and it tells the listeners on the main thread. The disk folder is trimmed by age after every
 * successful decode.
 */
package com.obnomex.util.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.obnomex.util.Http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cover images by URL and key (the key is the image's version, e.g. its last-modified time: a new
 * key fetches the image anew). Images are kept in memory (memoryCacheSize KB) and as files in
 * ".thumbs" of the cache dir (diskCacheSize KB, least recently used dropped first); only the
 * newest key of a URL stays on disk.
 */
public class ThumbCache {

    private static final String TAG = "ThumbCache";

    public static final int ERROR_DOWNLOAD = 1;
    public static final int ERROR_DECODE = 2;

    /** Limits in KB; set them before init. */
    public static int memoryCacheSize = 2048;
    public static int diskCacheSize = 32768;

    private static ThumbCache sInstance;

    private final File mDir;
    private final LruCache<String, Bitmap> mMemory;
    private final Map<String, Thumb> mPending = new HashMap<>();
    /**
     * Two loader threads, so at most two downloads or decodes run at once.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mMain = new Handler(Looper.getMainLooper());

    private ThumbCache(File cacheDir) {
        mDir = new File(cacheDir, ".thumbs");
        mDir.mkdirs();
        // The cache measures entries in KB, so its capacity is memoryCacheSize as read at
        // construction; later changes to the field have no effect.
        mMemory = new LruCache<String, Bitmap>(memoryCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Example: a 100x100 ARGB_8888 bitmap is 40000 bytes and counts as 39 KB; any
                // bitmap below 1 KB still counts as 1, so no entry is free.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized void init(Context context, File cacheDir) {
        if (sInstance == null) {
            sInstance = new ThumbCache(cacheDir != null ? cacheDir : context.getCacheDir());
        }
    }

    /** null before init. */
    public static ThumbCache getInstance() {
        return sInstance;
    }

    /**
     * The Thumb for url in version key. When the image is in memory the Thumb has it already and
     * the listener is not called; otherwise it loads from disk or the network and the listener is
     * told on the UI thread.
     */
    public Thumb getThumb(String url, String key, ThumbListener listener) {
        // Different keys of one URL get separate entries, so a new version never returns the old
        // bitmap from memory.
        final String id = url + "#" + key;
        // The memory check, the pending lookup and adding the listener are atomic against load's
        // removal, so a listener can never be added after its callbacks have run.
        synchronized (mPending) {
            Bitmap bmp = mMemory.get(id);
            if (bmp != null) {
                // A new Thumb is made for every memory hit; the listener is not stored, because
                // nothing will be posted.
                return new Thumb(url, key, bmp);
            }
            Thumb thumb = mPending.get(id);
            if (thumb == null) {
                final Thumb loading = new Thumb(url, key, null);
                mPending.put(id, loading);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        load(id, loading);
                    }
                });
                thumb = loading;
            }
            // A null listener still starts or joins the load; the caller can then poll getBitmap.
            if (listener != null) {
                thumb.listeners.add(listener);
            }
            return thumb;
        }
    }

    private void load(String id, final Thumb thumb) {
        // The disk name is hash(url) + "_" + hash(key), so every version of a URL shares the
        // prefix base.
        String base = hash(String.valueOf(thumb.url)) + "_";
        File file = new File(mDir, base + hash(String.valueOf(thumb.key)));
        int error = 0;
        // An existing file is reused without any network access.
        if (!file.exists()) {
            // The download goes to a .tmp file and is renamed only when complete, so a
            // half-written file never takes the final name.
            File tmp = new File(mDir, file.getName() + ".tmp");
            if (thumb.url != null && Http.download(thumb.url, tmp).isSuccess() && tmp.renameTo(file)) {
                // Only the version just fetched stays on disk for this URL.
                dropOtherVersions(base, file);
            } else {
                tmp.delete();
                error = ERROR_DOWNLOAD;
            }
        }
        if (error == 0) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                thumb.bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | OutOfMemoryError e) {
                Log.w(TAG, "cannot decode " + thumb.url, e);
            }
            // decodeStream returns null for data it cannot decode; the file is deleted so the next
            // request downloads it again.
            if (thumb.bitmap == null) {
                file.delete();
                error = ERROR_DECODE;
            } else {
                // The timestamp is refreshed on every successful load, so trimDisk treats the file
                // as recently used.
                file.setLastModified(System.currentTimeMillis());
                trimDisk();
            }
        }
        final List<ThumbListener> listeners;
        synchronized (mPending) {
            // Once the entry is removed, a new request finds the bitmap in memory or, after a
            // failure, starts a fresh load.
            mPending.remove(id);
            if (thumb.bitmap != null) {
                mMemory.put(id, thumb.bitmap);
            }
            // The listeners are copied under the lock, so the callbacks run later without holding
            // it.
            listeners = new ArrayList<>(thumb.listeners);
            thumb.listeners.clear();
        }
        final int code = error;
        // Callbacks always arrive on the main thread, even for an image read from disk.
        mMain.post(new Runnable() {
            @Override
            public void run() {
                for (ThumbListener l : listeners) {
                    if (code == 0) {
                        l.thumbAvailable(thumb);
                    } else {
                        l.thumbError(thumb, code);
                    }
                }
            }
        });
    }

    private void dropOtherVersions(String base, File keep) {
        File[] files = mDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith(base) && !f.equals(keep)) {
                f.delete();
            }
        }
    }

    /** Deletes the least recently used files until the folder fits diskCacheSize. */
    private synchronized void trimDisk() {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: with diskCacheSize 32768, files are deleted oldest first until the total is at
        // most 33554432 bytes.
        for (int i = 0; i < files.length && total > diskCacheSize * 1024L; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            // %040x pads to 40 hex digits, so a digest with leading zero bytes keeps the full
            // length.
            return String.format("%040x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
