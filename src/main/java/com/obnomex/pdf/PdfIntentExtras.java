/*
 * Holds the names of the reader intent's extras and one shared Config.
 * PdfActivityLauncher.register fills that Config with the app's context and reader activity
 * classes. Opener reads the reader class when it is constructed, so register must run before
 * createOpener. getCustomTemplateFile and PdfPPDService's post-download step both depend on the
 * registered context. An Opener only collects extras in its intent until launch or startForResult
 * hands that intent to Android.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * The reader's intent extras, the registry of the app's reader activities, and the Opener that
 * builds and starts a reader intent for an issue file or folder.
 */
public class PdfIntentExtras {

    public static final String EXTRA_PDF_PATH = "pdfPath";
    public static final String EXTRA_TITLE = "pdfTitle";
    public static final String EXTRA_DOUBLE_PAGE_MODE = "pdfDoublePageMode";
    public static final String EXTRA_COVER_MODE = "pdfCoverMode";
    public static final String EXTRA_ZOOM_MODE = "pdfZoomMode";
    public static final String EXTRA_PORTRAIT_50_ZOOM = "pdfPortrait50Zoom";
    public static final String EXTRA_LANDSCAPE_50_ZOOM = "pdfLandscape50Zoom";
    public static final String EXTRA_DOCUMENT_KEY = "pdfDocumentKey";
    public static final String EXTRA_PAGE_CACHE_KEY = "pdfPageCacheKey";
    public static final String EXTRA_START_RAW_PAGE_IDX = "pdfStartRawPageIdx";
    public static final String EXTRA_START_PAGE_IDX = "pdfStartPageIdx";
    public static final String EXTRA_PREVIEW = "pdfPreview";
    public static final String EXTRA_PREVIEW_PAGE_LIMIT = "pdfPreviewPageLimit";
    public static final String EXTRA_CURR_RAW_PAGES = "pdfCurrRawPages";
    public static final String EXTRA_PPD_URL_TEMPLATE = "ppdUrlTemplate";
    public static final String EXTRA_PPD_AKAMAI_URL_TEMPLATE = "ppdAkamaiUrlTemplate";
    public static final String EXTRA_PPD_SECURE_DOWNLOAD = "ppdSecureDownload";
    public static final String EXTRA_GROUP_ID = "PDF_GROUP_ID";
    public static final String EXTRA_RELEASE_DATE = "PDF_RELEASE_DATE";
    public static final String EXTRA_ISSUE_ID = "PDF_ISSUE_ID";
    public static final String EXTRA_AV_CUSTOM_TEMPLATE_PATH = "pdfAVCustomTemplatePath";

    /** Folder under the app's files dir that holds the article templates. */
    public static final String TEMPLATE_DIR = "pdfav_templates";

    /** Space in dp kept above the reader's toolbar, e.g. for a translucent status bar. */
    public static int topPadding = 0;

    /**
     * One shared instance. register writes it; createOpener, getCustomTemplateFile and
     * PdfPPDService.PostDownloadProcessor read it.
     */
    public static final Config settings = new Config();

    /** The activities an app registers for the reader and its article views. */
    public static class Config {
        public Context context;
        public Class<? extends Activity> readerActivityClass;
        public Class<? extends Activity> html5ActivityClass;
        public Class<? extends Activity> avActivityClass;
        /** Thumbnail grid opened from the toolbar; the button is hidden while this is null. */
        public Class<? extends Activity> thumbGridActivity;
    }

    public static class PdfActivityLauncher {
        private final Context context;
        private final Class<? extends Activity> readerClass;
        private Class<? extends Activity> html5Class, avClass;

        public PdfActivityLauncher(Context context, Class<? extends Activity> readerClass) {
            // Falls back to the given context when it has no application context.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.readerClass = readerClass;
        }

        public PdfActivityLauncher setHtml5ActivityClass(Class<? extends Activity> c) {
            html5Class = c;
            return this;
        }

        public PdfActivityLauncher setAvActivityClass(Class<? extends Activity> c) {
            avClass = c;
            return this;
        }

        /** Makes these classes the ones createOpener and the article views start. */
        public void register() {
            // Overwrites all four fields, so an html5 or av class left unset here clears one
            // registered earlier. thumbGridActivity is not touched.
            settings.context = context;
            settings.readerActivityClass = readerClass;
            settings.html5ActivityClass = html5Class;
            settings.avActivityClass = avClass;
        }
    }

    /** An Opener for a whole-issue PDF file or a per-page issue folder. */
    public static Opener createOpener(Activity activity, File fileOrDir) {
        return new Opener(activity, fileOrDir);
    }

    /** The article template of that name in the app's template folder. */
    public static File getCustomTemplateFile(String name) {
        // Needs settings.context from register. For example, the name "a.html" resolves to
        // pdfav_templates/a.html under the app's files directory.
        return new File(new File(settings.context.getFilesDir(), TEMPLATE_DIR), name);
    }

    /**
     * Builds the intent for the registered reader activity; the setters only write extras, which
     * the reader reads in readPropertiesFromIntent.
     */
    public static class Opener {
        private final Activity activity;
        private final Intent intent;

        Opener(Activity activity, File fileOrDir) {
            this.activity = activity;
            // The reader class is read now, so a later register does not change an Opener that
            // already exists.
            intent = new Intent(activity, settings.readerActivityClass);
            // An absolute path, so the reader gets the same file no matter what the working
            // directory is.
            intent.putExtra(EXTRA_PDF_PATH, fileOrDir.getAbsolutePath());
        }

        public Intent getIntent() {
            return intent;
        }

        /** @return true when the reader was started */
        public boolean launch() {
            try {
                // Failures such as a missing activity are caught, printed and reported as false
                // instead of thrown.
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /** @return true when the reader was started */
        public boolean startForResult(Activity from, int requestCode) {
            try {
                // The result is delivered to from, which need not be the activity this Opener was
                // created with.
                from.startActivityForResult(intent, requestCode);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /** 0 shows single pages in landscape too; any other value shows spreads there. */
        public void setDoublePageMode(int mode) {
            intent.putExtra(EXTRA_DOUBLE_PAGE_MODE, mode);
        }

        /** Not 0: the first page stands alone as the cover before the spreads. */
        public void setCoverMode(int mode) {
            intent.putExtra(EXTRA_COVER_MODE, mode);
        }

        public void setZoomMode(int mode) {
            intent.putExtra(EXTRA_ZOOM_MODE, mode);
        }

        public void setPortrait50Zoom(boolean zoom) {
            intent.putExtra(EXTRA_PORTRAIT_50_ZOOM, zoom);
        }

        public void setLandscape50Zoom(boolean zoom) {
            intent.putExtra(EXTRA_LANDSCAPE_50_ZOOM, zoom);
        }

        /** The password of encrypted issue PDFs. */
        public void setDocumentKey(String key) {
            intent.putExtra(EXTRA_DOCUMENT_KEY, key);
        }

        public void setPageCacheKey(String key) {
            intent.putExtra(EXTRA_PAGE_CACHE_KEY, key);
        }

        /** Opens at this raw page (0-based PDF page). */
        public void setStartRawPageIdx(int idx) {
            intent.putExtra(EXTRA_START_RAW_PAGE_IDX, idx);
        }

        /** Opens at this logical page (0-based printed page number). */
        public void setStartPageIdx(int idx) {
            intent.putExtra(EXTRA_START_PAGE_IDX, idx);
        }

        /** A preview of the first pages only. */
        public void setPreviewPageLimit(int pages) {
            // Sets both extras: the preview flag and how many pages the preview may show.
            intent.putExtra(EXTRA_PREVIEW, true);
            intent.putExtra(EXTRA_PREVIEW_PAGE_LIMIT, pages);
        }

        /** A preview that shows every page it has. */
        public void setPreviewUnlimited() {
            intent.putExtra(EXTRA_PREVIEW, true);
            // Keeps the preview flag but drops any limit set earlier, so whichever of the two
            // preview setters runs last wins.
            intent.removeExtra(EXTRA_PREVIEW_PAGE_LIMIT);
        }

        public void setTitle(String title) {
            intent.putExtra(EXTRA_TITLE, title);
        }
    }
}
