/*
 * Keeps fetched page text in an in-memory map for the life of the process, in front of Http.get.
 * load answers from the map or queues a fetch on one background thread; cache does the blocking
 * fetch and fills the map.
 */
package com.obnomex.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches pages (HTML) by URL and keeps them in memory for the rest of the process, so a page
 * fetched once, or cached ahead with cache(url), shows at once and without network.
 */
public class RemoteContentLoader {

    /** Gets the page text, or null for url when it could not be fetched. */
    public interface UrlLoadListener {
        void onLoadResult(String url, String data);
    }

    private static RemoteContentLoader sInstance;

    private final Map<String, String> mPages = new HashMap<>();
    /**
     * One thread, so background fetches run one after another in the order they were queued.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized RemoteContentLoader getInstance() {
        if (sInstance == null) {
            sInstance = new RemoteContentLoader();
        }
        return sInstance;
    }

    /**
     * Returns the cached page at once (no callback). Otherwise returns null and fetches the page in
     * the background; the listener then gets the text, or null on failure, on that background
     * thread.
     */
    public String load(final String url, final UrlLoadListener listener) {
        String page = cached(url);
        if (page != null) {
            return page;
        }
        // Two misses for the same url each queue a fetch, and the later result overwrites the
        // earlier one in the map.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onLoadResult(url, cache(url));
            }
        });
        return null;
    }

    public boolean isCached(String url) {
        return cached(url) != null;
    }

    /** Fetches the page now (blocking) and keeps it; returns it, or null when the fetch failed. */
    public String cache(String url) {
        Http.HttpResult<String> result = Http.get(url);
        // Failed fetches are not stored, so the next load tries the network again.
        if (!result.isSuccess()) {
            return null;
        }
        // Locked because cache runs on the executor thread and on callers' threads alike.
        synchronized (mPages) {
            mPages.put(url, result.getData());
        }
        return result.getData();
    }

    private String cached(String url) {
        synchronized (mPages) {
            return mPages.get(url);
        }
    }
}
