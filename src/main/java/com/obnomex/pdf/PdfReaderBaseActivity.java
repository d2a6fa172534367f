/*
 * Reads the issue's launch properties from the intent into protected fields during onCreate, and
 * can write them all back into another intent so a screen opened from the reader starts with the
 * same issue, modes and current pages. Absent extras fall back to -1, 0, false or null, and the
 * helpers derive from those fields whether the issue is a per-page folder, its folder, its date
 * and its template folder. It also keeps at most one blocking progress dialog and builds simple OK
 * dialogs, showing neither once the activity is finishing.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Date;

/**
 * Base of the reader and of the screens it opens (thumbnail grid, article views): the issue's
 * properties as passed through the intent (see PdfIntentExtras), plus dialog helpers. A screen
 * opened from the reader gets the same properties when the reader writes them into its intent.
 */
public class PdfReaderBaseActivity extends AppCompatActivity {

    /** The whole-issue PDF file, or the folder of a per-page issue. */
    protected File mPdfFile;
    /**
     * Passed on to the document and download service as read; null when the intent lacks them.
     */
    protected String mPdfTitle, mDocumentKey, mPageCacheKey, mPpdUrlTemplate, mPpdAkamaiUrlTemplate,
            mCustomTemplatePath;
    protected boolean mPpdSecureDownload, mPreview, mPortrait50Zoom, mLandscape50Zoom;
    /**
     * 0 turns double-page and cover mode off in the reader's slot layout.
     */
    protected int mDoublePageMode, mCoverMode, mZoomMode;
    /**
     * -1 means not given: no start page, or no preview page limit.
     */
    protected int mStartRawPageIdx = -1, mStartPageIdx = -1, mPreviewPageLimit = -1;
    protected int mGroupId = -1, mIssueId = -1;
    /**
     * Milliseconds since the epoch, as Date expects; -1 when absent.
     */
    protected long mReleaseDate = -1;
    /** The raw pages the reader shows (one, or two for a spread). */
    protected int[] mCurrRawPagesIdx = {0};

    /**
     * Only one is kept; showing a new one first dismisses the old.
     */
    private ProgressDialog blockingProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read right after the superclass call, so subclasses see the properties once
        // super.onCreate returns.
        readPropertiesFromIntent();
    }

    protected void readPropertiesFromIntent() {
        Intent i = getIntent();
        String path = i.getStringExtra(PdfIntentExtras.EXTRA_PDF_PATH);
        // A missing path leaves mPdfFile null, which isPPDMode and getPdfDir treat as no document.
        mPdfFile = path != null ? new File(path) : null;
        mPdfTitle = i.getStringExtra(PdfIntentExtras.EXTRA_TITLE);
        mDoublePageMode = i.getIntExtra(PdfIntentExtras.EXTRA_DOUBLE_PAGE_MODE, 0);
        mCoverMode = i.getIntExtra(PdfIntentExtras.EXTRA_COVER_MODE, 0);
        mZoomMode = i.getIntExtra(PdfIntentExtras.EXTRA_ZOOM_MODE, 0);
        mPortrait50Zoom = i.getBooleanExtra(PdfIntentExtras.EXTRA_PORTRAIT_50_ZOOM, false);
        mLandscape50Zoom = i.getBooleanExtra(PdfIntentExtras.EXTRA_LANDSCAPE_50_ZOOM, false);
        mDocumentKey = i.getStringExtra(PdfIntentExtras.EXTRA_DOCUMENT_KEY);
        mPageCacheKey = i.getStringExtra(PdfIntentExtras.EXTRA_PAGE_CACHE_KEY);
        mStartRawPageIdx = i.getIntExtra(PdfIntentExtras.EXTRA_START_RAW_PAGE_IDX, -1);
        mStartPageIdx = i.getIntExtra(PdfIntentExtras.EXTRA_START_PAGE_IDX, -1);
        mPreview = i.getBooleanExtra(PdfIntentExtras.EXTRA_PREVIEW, false);
        mPreviewPageLimit = i.getIntExtra(PdfIntentExtras.EXTRA_PREVIEW_PAGE_LIMIT, -1);
        mPpdUrlTemplate = i.getStringExtra(PdfIntentExtras.EXTRA_PPD_URL_TEMPLATE);
        mPpdAkamaiUrlTemplate = i.getStringExtra(PdfIntentExtras.EXTRA_PPD_AKAMAI_URL_TEMPLATE);
        mPpdSecureDownload = i.getBooleanExtra(PdfIntentExtras.EXTRA_PPD_SECURE_DOWNLOAD, false);
        mGroupId = i.getIntExtra(PdfIntentExtras.EXTRA_GROUP_ID, -1);
        mIssueId = i.getIntExtra(PdfIntentExtras.EXTRA_ISSUE_ID, -1);
        mReleaseDate = i.getLongExtra(PdfIntentExtras.EXTRA_RELEASE_DATE, -1);
        mCustomTemplatePath = i.getStringExtra(PdfIntentExtras.EXTRA_AV_CUSTOM_TEMPLATE_PATH);
        int[] curr = i.getIntArrayExtra(PdfIntentExtras.EXTRA_CURR_RAW_PAGES);
        // A missing or empty array keeps the default {0}, so index 0 always exists for the
        // reader's lookups.
        if (curr != null && curr.length > 0) {
            mCurrRawPagesIdx = curr;
        }
    }

    protected void writePropertiesToIntent(Intent i) {
        // The path extra is left out rather than written as null when no file is known.
        if (mPdfFile != null) {
            i.putExtra(PdfIntentExtras.EXTRA_PDF_PATH, mPdfFile.getAbsolutePath());
        }
        i.putExtra(PdfIntentExtras.EXTRA_TITLE, mPdfTitle);
        i.putExtra(PdfIntentExtras.EXTRA_DOUBLE_PAGE_MODE, mDoublePageMode);
        i.putExtra(PdfIntentExtras.EXTRA_COVER_MODE, mCoverMode);
        i.putExtra(PdfIntentExtras.EXTRA_ZOOM_MODE, mZoomMode);
        i.putExtra(PdfIntentExtras.EXTRA_PORTRAIT_50_ZOOM, mPortrait50Zoom);
        i.putExtra(PdfIntentExtras.EXTRA_LANDSCAPE_50_ZOOM, mLandscape50Zoom);
        i.putExtra(PdfIntentExtras.EXTRA_DOCUMENT_KEY, mDocumentKey);
        i.putExtra(PdfIntentExtras.EXTRA_PAGE_CACHE_KEY, mPageCacheKey);
        i.putExtra(PdfIntentExtras.EXTRA_START_RAW_PAGE_IDX, mStartRawPageIdx);
        i.putExtra(PdfIntentExtras.EXTRA_START_PAGE_IDX, mStartPageIdx);
        i.putExtra(PdfIntentExtras.EXTRA_PREVIEW, mPreview);
        i.putExtra(PdfIntentExtras.EXTRA_PREVIEW_PAGE_LIMIT, mPreviewPageLimit);
        i.putExtra(PdfIntentExtras.EXTRA_PPD_URL_TEMPLATE, mPpdUrlTemplate);
        i.putExtra(PdfIntentExtras.EXTRA_PPD_AKAMAI_URL_TEMPLATE, mPpdAkamaiUrlTemplate);
        i.putExtra(PdfIntentExtras.EXTRA_PPD_SECURE_DOWNLOAD, mPpdSecureDownload);
        i.putExtra(PdfIntentExtras.EXTRA_GROUP_ID, mGroupId);
        i.putExtra(PdfIntentExtras.EXTRA_ISSUE_ID, mIssueId);
        i.putExtra(PdfIntentExtras.EXTRA_RELEASE_DATE, mReleaseDate);
        i.putExtra(PdfIntentExtras.EXTRA_AV_CUSTOM_TEMPLATE_PATH, mCustomTemplatePath);
        // The current pages go along so the opened screen starts where the reader is.
        i.putExtra(PdfIntentExtras.EXTRA_CURR_RAW_PAGES, mCurrRawPagesIdx);
    }

    /** True for an issue opened on a per-page folder. */
    public boolean isPPDMode() {
        // Checked on disk at each call, not stored.
        return mPdfFile != null && mPdfFile.isDirectory();
    }

    /** The issue folder: the per-page folder itself, or the folder of the whole-issue PDF. */
    public File getPdfDir() {
        if (mPdfFile == null) {
            return null;
        }
        // For a whole-issue file the parent folder is used, where media and page downloads are
        // looked for.
        return mPdfFile.isDirectory() ? mPdfFile : mPdfFile.getParentFile();
    }

    public String getPdfTitle() {
        return mPdfTitle;
    }

    public int getPdfGroupId() {
        return mGroupId;
    }

    public int getPdfIssueId() {
        return mIssueId;
    }

    /** null when the opener passed no release date. */
    public Date getPdfReleaseDate() {
        // 0 is a valid date; only a negative value means absent.
        return mReleaseDate >= 0 ? new Date(mReleaseDate) : null;
    }

    /** The publication's own article template when it has one, else the default template. */
    public File getArticleViewHtmlTemplateDir() {
        if (mCustomTemplatePath != null) {
            return new File(mCustomTemplatePath);
        }
        // Without a custom path: the folder named default inside the template folder under the
        // app's files directory.
        return new File(new File(getFilesDir(), PdfIntentExtras.TEMPLATE_DIR), "default");
    }

    public boolean supportsCustomAnimations() {
        return true;
    }

    public void exit() {
        finish();
    }

    /** A dialog with an OK button; a resource id of 0 leaves out the title or message. */
    public AlertDialog showMsgOkDialog(int titleRes, int msgRes, int btnRes, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (titleRes != 0) {
            b.setTitle(titleRes);
        }
        if (msgRes != 0) {
            b.setMessage(msgRes);
        }
        // A button id of 0 falls back to the platform's OK label.
        b.setPositiveButton(btnRes != 0 ? btnRes : android.R.string.ok, listener);
        AlertDialog d = b.create();
        // The dialog is built and returned even when finishing, but not shown then.
        if (!isFinishing()) {
            d.show();
        }
        return d;
    }

    /** A progress dialog that blocks the screen until hidden or cancelled by back. */
    public void showBlockingProgress(int msgRes, DialogInterface.OnCancelListener cancelListener) {
        // An earlier dialog is dismissed first, so only one is ever held.
        hideBlockingProgress();
        blockingProgress = new ProgressDialog(this);
        blockingProgress.setMessage(getString(msgRes));
        blockingProgress.setIndeterminate(true);
        // Back cancels and calls cancelListener; touches outside the dialog do not.
        blockingProgress.setCancelable(true);
        blockingProgress.setCanceledOnTouchOutside(false);
        blockingProgress.setOnCancelListener(cancelListener);
        if (!isFinishing()) {
            blockingProgress.show();
        }
    }

    public void hideBlockingProgress() {
        if (blockingProgress != null) {
            try {
                // Dismissing can throw when its window is already gone; the reference is cleared
                // either way.
                blockingProgress.dismiss();
            } catch (Exception ignore) {
            }
            blockingProgress = null;
        }
    }
}
