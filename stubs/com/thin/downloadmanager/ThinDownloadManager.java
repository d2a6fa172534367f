// Stand-in for ThinDownloadManager (com.thin.downloadmanager; no registry serves it). Only the
// audio DownloadManager uses it, and this app switches audio downloads off. Copies each request's
// URL (http(s) or file) to its destination file on a small thread pool, higher priority first;
// a resumable request continues a partial file. Outcome and progress reach the request's
// listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager implements DownloadManager {

    private final int threadPoolSize;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Integer> statuses = new HashMap<>();
    private final Map<Integer, DownloadRequest> running = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ThreadPoolExecutor executor;

    public ThinDownloadManager(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    @Override
    public synchronized int add(DownloadRequest request) {
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS,
                    new PriorityBlockingQueue<Runnable>());
        }
        int id = nextId.getAndIncrement();
        request.setDownloadId(id);
        statuses.put(id, STATUS_PENDING);
        running.put(id, request);
        executor.execute(new Job(request, id));
        return id;
    }

    @Override
    public synchronized void cancel(int downloadId) {
        DownloadRequest request = running.remove(downloadId);
        if (request == null) {
            return;
        }
        request.cancelled = true;
        statuses.remove(downloadId);
        fail(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
    }

    @Override
    public synchronized void cancelAll() {
        for (Integer id : new ArrayList<>(running.keySet())) {
            cancel(id);
        }
    }

    @Override
    public synchronized int query(int downloadId) {
        Integer status = statuses.get(downloadId);
        return status == null ? STATUS_NOT_FOUND : status;
    }

    @Override
    public synchronized void release() {
        cancelAll();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Sets the status while the request still runs; false once it was cancelled. */
    private synchronized boolean setStatus(DownloadRequest request, int status) {
        if (request.cancelled) {
            return false;
        }
        statuses.put(request.getDownloadId(), status);
        if (status == STATUS_SUCCESSFUL) {
            running.remove(request.getDownloadId());
        }
        return true;
    }

    private synchronized void finishFailed(DownloadRequest request, int errorCode, String message) {
        if (request.cancelled) {
            return;
        }
        running.remove(request.getDownloadId());
        statuses.remove(request.getDownloadId());
        File dest = new File(request.getDestinationURI().getPath());
        if (request.getDeleteDestinationFileOnFailure() && dest.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dest.delete();
        }
        fail(request, errorCode, message);
    }

    private void fail(final DownloadRequest request, final int errorCode, final String message) {
        final DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailed(request, errorCode, message);
                }
            });
        }
    }

    private void progress(final DownloadRequest request, final long total, final long done, final int percent) {
        final DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(request, total, done, percent);
                }
            });
        }
    }

    private final class Job implements Runnable, Comparable<Job> {
        private final DownloadRequest request;
        private final int order;

        Job(DownloadRequest request, int order) {
            this.request = request;
            this.order = order;
        }

        @Override
        public int compareTo(Job other) {
            int byPriority = other.request.getPriority().compareTo(request.getPriority());
            return byPriority != 0 ? byPriority : Integer.compare(order, other.order);
        }

        @Override
        public void run() {
            if (!setStatus(request, STATUS_STARTED)) {
                return;
            }
            String error = null;
            int errorCode = ERROR_DOWNLOAD_FAILED;
            int attempts = 1 + Math.max(0, request.getRetryPolicy().getRetryCount());
            for (int i = 0; i < attempts && !request.cancelled; i++) {
                try {
                    int httpError = transfer();
                    if (httpError == 0) {
                        if (setStatus(request, STATUS_SUCCESSFUL)) {
                            final DownloadStatusListenerV1 listener = request.getStatusListener();
                            if (listener != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onDownloadComplete(request);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    errorCode = httpError;
                    error = "HTTP " + httpError;
                    break;
                } catch (IOException e) {
                    // Any IOException is tried again at once, without the library's wait and
                    // backoff-lengthened timeout between tries.
                    error = String.valueOf(e);
                }
            }
            finishFailed(request, errorCode, error);
        }

        /** Copies the source to the destination; returns 0, or the HTTP status of a refusal. */
        private int transfer() throws IOException {
            File dest = new File(request.getDestinationURI().getPath());
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            long offset = request.isResumable() && dest.exists() ? dest.length() : 0;
            setStatus(request, STATUS_CONNECTING);
            // No connect or read timeout is set here, unlike the library, which takes the timeout
            // from the request's retry policy.
            URLConnection conn = new URL(request.getUri().toString()).openConnection();
            if (offset > 0 && conn instanceof HttpURLConnection) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            conn.connect();
            if (conn instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) conn).getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    offset = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    ((HttpURLConnection) conn).disconnect();
                    return code;
                }
            } else {
                // Not HTTP (a local file): copied whole.
                offset = 0;
            }
            long length = conn.getContentLengthLong();
            long total = length < 0 ? -1 : offset + length;
            long done = offset;
            int lastPercent = -1;
            setStatus(request, STATUS_RUNNING);
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(dest, offset > 0)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (request.cancelled) {
                        throw new IOException("Download cancelled");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (percent != lastPercent || total <= 0) {
                        lastPercent = percent;
                        progress(request, total, done, Math.max(percent, 0));
                    }
                }
            }
            return 0;
        }
    }
}
