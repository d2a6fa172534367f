package com.obnomex.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obnomex.pdf.engine.PagesMap;
import com.obnomex.util.Http;
import com.obnomex.util.zip.download.ZipDownload;
import com.obnomex.util.zip.download.ZipDownloadListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Downloads the page files of per-page ("PPD") issue folders one after another on a worker
 * thread, and tells registered listeners by broadcast each time a page arrived or failed.
 * <p>
 * Page URLs come from a template: "{page}" stands for the page's number from the PagesMap (a
 * template with no "{page}" is taken as a format string for that number). The akamai template,
 * when given, is used instead of the plain one; a secure download asks for https.
 */
public class PdfPPDService {

    public static final String ACTION_PAGE_READY = "com.obnomex.pdf.PPD_PAGE_READY";
    static final String EXTRA_DIR = "ppdDir";
    static final String EXTRA_PAGE_COUNT = "ppdPageCount";
    static final String EXTRA_PAGE = "ppdPage";
    static final String EXTRA_READY = "ppdReady";

    /**
     * Told after each page download, with the page count, the page (negative for a plain status
     * report, e.g. when a download starts) and the loaded flag of every page. A listener that
     * throws is unregistered.
     */
    public interface PpdListener {
        void ppdPagePdfReady(int pageCount, int pageIndex, boolean[] ready);
    }

    private static PagesMapFactory engineFactory = new PagesMapFactory();
    private static final Map<String, Job> jobs = new HashMap<>();
    private static final LinkedBlockingDeque<Task> queue = new LinkedBlockingDeque<>();
    private static Thread worker;

    public static void setEngineFactory(PagesMapFactory factory) {
        engineFactory = factory;
    }

    public static PagesMapFactory getEngineFactory() {
        return engineFactory;
    }

    /**
     * Queues every missing page of the folder, at the front when foreground (a reader waits for
     * them), else at the back, and reports the folder's state at once with page -1.
     */
    public static void startDownload(Context context, File dir, String akamaiUrlTemplate, String urlTemplate,
                                     boolean secure, boolean foreground) {
        Job job = job(context, dir, akamaiUrlTemplate, urlTemplate, secure);
        if (job == null) {
            return;
        }
        synchronized (PdfPPDService.class) {
            if (foreground) {
                for (int i = job.map.getPageCount() - 1; i >= 0; i--) {
                    enqueue(job, i, true);
                }
            } else {
                for (int i = 0; i < job.map.getPageCount(); i++) {
                    enqueue(job, i, false);
                }
            }
        }
        broadcast(job, -1);
    }

    /** Moves these pages of the folder to the front of the queue; unknown pages are skipped. */
    public static void requestPages(Context context, File dir, String akamaiUrlTemplate, String urlTemplate,
                                    boolean secure, int[] pageIdx) {
        Job job = job(context, dir, akamaiUrlTemplate, urlTemplate, secure);
        if (job == null) {
            return;
        }
        synchronized (PdfPPDService.class) {
            for (int i = pageIdx.length - 1; i >= 0; i--) {
                if (pageIdx[i] >= 0 && pageIdx[i] < job.map.getPageCount()) {
                    enqueue(job, pageIdx[i], true);
                }
            }
        }
    }

    /** Registers a listener for the pages of one folder; unregister the result when done. */
    public static PPDBroadcastReceiver registerPpdReceiver(Context context, File dir, PpdListener listener) {
        PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(context, dir, listener);
        IntentFilter filter = new IntentFilter(ACTION_PAGE_READY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    private static synchronized Job job(Context context, File dir, String akamaiUrlTemplate, String urlTemplate, boolean secure) {
        String key = dir.getAbsolutePath();
        Job job = jobs.get(key);
        if (job == null) {
            PagesMap map = engineFactory.createPagesMap(dir);
            if (map == null) {
                return null;
            }
            job = new Job(context.getApplicationContext() != null ? context.getApplicationContext() : context, dir, map);
            jobs.put(key, job);
        }
        String template = akamaiUrlTemplate != null ? akamaiUrlTemplate : urlTemplate;
        if (template != null) {
            job.urlTemplate = template;
        }
        job.secure = secure;
        return job;
    }

    /** Caller holds the class lock. */
    private static void enqueue(Job job, int page, boolean front) {
        if (job.map.getPage(page).checkAvailable()) {
            return;
        }
        Task task = new Task(job, page);
        if (job.queued.contains(page)) {
            if (!front) {
                return;
            }
            queue.remove(task);
        }
        job.queued.add(page);
        if (front) {
            queue.addFirst(task);
        } else {
            queue.addLast(task);
        }
        if (worker == null) {
            worker = new Thread("PdfPPDService") {
                @Override
                public void run() {
                    work();
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    private static void work() {
        while (true) {
            Task task;
            try {
                task = queue.takeFirst();
            } catch (InterruptedException e) {
                return;
            }
            synchronized (PdfPPDService.class) {
                task.job.queued.remove(task.page);
            }
            download(task.job, task.page);
            broadcast(task.job, task.page);
        }
    }

    static void download(Job job, int page) {
        PagesMap.Page p = job.map.getPage(page);
        File target = p.getFile();
        String template = job.urlTemplate;
        if (p.checkAvailable() || target == null || template == null) {
            return;
        }
        String url = template.contains("{page}") ? template.replace("{page}", Integer.toString(p.number))
                : String.format(Locale.US, template, p.number);
        if (job.secure && url.startsWith("http://")) {
            url = "https://" + url.substring("http://".length());
        }
        File tmp = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        Http.HttpResult<File> res = Http.download(url, tmp);
        if (res.isSuccess() && tmp.renameTo(target)) {
            p.checkAvailable();
        } else {
            tmp.delete();
        }
    }

    private static void broadcast(Job job, int page) {
        Intent i = new Intent(ACTION_PAGE_READY);
        i.setPackage(job.context.getPackageName());
        i.putExtra(EXTRA_DIR, job.dir.getAbsolutePath());
        i.putExtra(EXTRA_PAGE_COUNT, job.map.getPageCount());
        i.putExtra(EXTRA_PAGE, page);
        i.putExtra(EXTRA_READY, job.map.getPageLoaded());
        job.context.sendBroadcast(i);
    }

    static class Job {
        final Context context;
        final File dir;
        final PagesMap map;
        final Set<Integer> queued = new HashSet<>();
        String urlTemplate;
        boolean secure;

        Job(Context context, File dir, PagesMap map) {
            this.context = context;
            this.dir = dir;
            this.map = map;
        }
    }

    static class Task {
        final Job job;
        final int page;

        Task(Job job, int page) {
            this.job = job;
            this.page = page;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Task && ((Task) o).job == job && ((Task) o).page == page;
        }

        @Override
        public int hashCode() {
            return job.hashCode() * 31 + page;
        }
    }

    /** Hands the page reports of one folder to its listener. */
    public static class PPDBroadcastReceiver extends BroadcastReceiver {
        private final Context context;
        private final String dirPath;
        private final PpdListener listener;

        PPDBroadcastReceiver(Context context, File dir, PpdListener listener) {
            this.context = context;
            this.dirPath = dir.getAbsolutePath();
            this.listener = listener;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!dirPath.equals(intent.getStringExtra(EXTRA_DIR))) {
                return;
            }
            try {
                listener.ppdPagePdfReady(intent.getIntExtra(EXTRA_PAGE_COUNT, 0), intent.getIntExtra(EXTRA_PAGE, -1),
                        intent.getBooleanArrayExtra(EXTRA_READY));
            } catch (Throwable t) {
                try {
                    context.unregisterReceiver(this);
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Runs after the ZIP of a PDF issue was unpacked: when the folder is a per-page folder with
     * pages still missing, they are fetched from the mirror. A "{key}" in the mirror format
     * stands for the PDF key.
     */
    public static class PostDownloadProcessor implements ZipDownloadListener {
        private final File dir;
        private final String mirrorUrlFormat;
        private final String pdfKey;
        private final boolean secure;
        private final boolean foreground;

        public PostDownloadProcessor(File dir, String mirrorUrlFormat, String pdfKey, boolean secure, boolean foreground) {
            this.dir = dir;
            this.mirrorUrlFormat = mirrorUrlFormat;
            this.pdfKey = pdfKey;
            this.secure = secure;
            this.foreground = foreground;
        }

        @Override
        public void onZipDownloadCompleted(ZipDownload download) {
            if (mirrorUrlFormat == null || PdfIntentExtras.settings.context == null
                    || !new File(dir, PagesMap.FILE_NAME).exists()) {
                return;
            }
            String template = mirrorUrlFormat.replace("{key}", pdfKey != null ? pdfKey : "");
            startDownload(PdfIntentExtras.settings.context, dir, null, template, secure, foreground);
        }
    }
}
