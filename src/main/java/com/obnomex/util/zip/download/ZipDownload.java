/*
 * Performs one download cycle of a ZipDir on the manager's download executor. startDownload marks
 * the folder pending and queues the task. run marks it running, fetches the ZIP into a hidden
 * file, and unpacks it into a hidden part folder. Then, under the ZipDir lock, the old folder is
 * swapped for the part folder only if this download is still the ZipDir's current one. Progress
 * goes to an optional listener on the download thread, while completion listeners and the ready
 * event run on the main thread.
 */
package com.obnomex.util.zip.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the ZIP of a ZipDir with one HTTP GET and unpacks it into the ZipDir's folder. The ZIP
 * and the unpacked files are kept beside the folder under names starting with '.' until the
 * folder is replaced by them as a whole.
 */
public class ZipDownload implements Runnable {

    private static final String TAG = ZipDownload.class.getSimpleName();
    private static final int PROGRESS_MAX = 1000;
    /**
     * One shared client for all downloads, with connect and read timeouts so that a stalled server
     * ends the download with an error.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private final ZipDir mZipDir;
    private final List<ZipDownloadListener> mCompletedListeners = new CopyOnWriteArrayList<>();
    private volatile ZipProgressListener mListener;
    private volatile int mProgress;
    /**
     * Set from other threads and read by the download thread, so it is volatile.
     */
    private volatile boolean mCancelled;
    private volatile Call mCall;
    /**
     * Read and written only while holding the ZipDir's lock.
     */
    private boolean mStarted;

    ZipDownload(ZipDir zipDir) {
        mZipDir = zipDir;
    }

    public ZipDir getZipDir() {
        return mZipDir;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getProgressMax() {
        return PROGRESS_MAX;
    }

    public void setListener(ZipProgressListener listener) {
        mListener = listener;
    }

    /** Called on the main thread after the files are in place. */
    public void addDownloadCompletedListener(ZipDownloadListener listener) {
        mCompletedListeners.add(listener);
    }

    /**
     * Queues the download: state 1. Returns false when it was started before or is no longer the
     * ZipDir's download.
     */
    public boolean startDownload() {
        synchronized (mZipDir) {
            // A download that was replaced or cancelled through createDownload, clear or reset
            // cannot be queued any more.
            if (mStarted || mZipDir.mDownload != this) {
                return false;
            }
            mStarted = true;
            mZipDir.mState = 1;
            // Every queued download lowers this count again at the end of run, even when it is
            // skipped there.
            ZipDirManager.downloadQueued();
        }
        mZipDir.postState();
        // The task can wait in the single-thread queue behind other folders' downloads.
        ZipDirManager.getDownloadExecutor().execute(this);
        return true;
    }

    void cancel() {
        mCancelled = true;
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void run() {
        File dir = mZipDir.getDir();
        // The leading dot keeps these files out of ZipDirManager.getAll, and the names are unique
        // per folder.
        File zip = new File(dir.getParentFile(), "." + dir.getName() + ".zip");
        File part = new File(dir.getParentFile(), "." + dir.getName() + ".part");
        boolean ok = false;
        int reason = -1;
        try {
            boolean running;
            synchronized (mZipDir) {
                // A download that was cancelled while waiting in the queue skips all work here and
                // only cleans up.
                running = mZipDir.mDownload == this;
                if (running) {
                    mZipDir.mState = 2;
                }
            }
            if (running) {
                mZipDir.postState();
                reason = fetch(zip);
                if (reason == 0) {
                    ZipDir.deleteFiles(part);
                    // Unzips into the part folder, so the current files stay usable until the
                    // swap.
                    ok = ZipUtils.unzip(zip, part, true);
                    // From here on, a failure is reported as -1; only a refused HTTP request keeps
                    // its status.
                    reason = -1;
                }
            }
        } catch (Throwable t) {
            if (!mCancelled) {
                Log.e(TAG, "download of " + mZipDir.getUrl() + " failed", t);
            }
        }
        // The ZIP is removed in every case, including failure and cancellation.
        zip.delete();

        boolean current;
        synchronized (mZipDir) {
            // Checking again here stops a download cancelled during the fetch from replacing the
            // folder.
            current = mZipDir.mDownload == this;
            if (current) {
                if (ok) {
                    // The old folder is deleted before the rename, because the rename needs the
                    // target name to be free.
                    ZipDir.deleteFiles(dir);
                    ok = part.renameTo(dir);
                }
                // a failed update keeps the files of the former download
                mZipDir.mState = ok || dir.isDirectory() ? 3 : 0;
                mZipDir.mDownload = null;
            }
        }
        // After a successful rename this path no longer exists; otherwise leftover unpacked files
        // are removed.
        ZipDir.deleteFiles(part);
        ZipDirManager.downloadEnded();

        ZipProgressListener listener = mListener;
        if (!current || !ok) {
            if (listener != null) {
                // Example: an HTTP 404 answer reports 404. A download that is no longer current
                // reports 0, even when it also failed.
                listener.onDownloadStopped(this, current ? reason : 0);
            }
            if (current) {
                // The error event and the state post are made only for the current download; a
                // cancelled one stays silent because the cancelling call already posted.
                EventBus.post("evZipDirDlError", mZipDir);
                mZipDir.postState();
            }
            return;
        }
        // The last step is reached only once the files are in place.
        mProgress = PROGRESS_MAX;
        if (listener != null) {
            listener.onDownloadProgress(this, PROGRESS_MAX, PROGRESS_MAX);
        }
        // The completion listeners and the ready event run on the main thread, after the state has
        // already become 3.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ZipDownloadListener l : mCompletedListeners) {
                    l.onZipDownloadCompleted(ZipDownload.this);
                }
                EventBus.post("evZipDirReady", mZipDir);
                mZipDir.postState();
            }
        });
    }

    /** Writes the ZIP to {@code zip}; returns 0, or the HTTP status of a refused request. */
    private int fetch(File zip) throws IOException {
        Request request = new Request.Builder().url(mZipDir.getUrl()).build();
        mCall = sClient.newCall(request);
        // Catches a cancel that came before mCall was set; execute then fails with an IOException,
        // which run catches.
        if (mCancelled) {
            mCall.cancel();
        }
        try (Response response = mCall.execute()) {
            if (!response.isSuccessful()) {
                return response.code();
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the server sends no length, and then no progress is
            // reported until the end.
            long length = body.contentLength();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(zip)) {
                byte[] buf = new byte[16384];
                long read = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    read += n;
                    // the last step is left for the unpacking
                    if (length > 0) {
                        // Example: length 2,000,000 and 1,000,000 bytes read gives 999 * 1,000,000
                        // / 2,000,000 = 499; the fetch never goes past 999.
                        setProgress((int) (read * (PROGRESS_MAX - 1) / length));
                    }
                }
            }
        }
        return 0;
    }

    private void setProgress(int progress) {
        // Only changed values are reported, so there are at most 999 listener calls and state
        // posts per fetch.
        if (progress == mProgress) {
            return;
        }
        mProgress = progress;
        ZipProgressListener listener = mListener;
        if (listener != null) {
            listener.onDownloadProgress(this, progress, PROGRESS_MAX);
        }
        mZipDir.postState();
    }
}
