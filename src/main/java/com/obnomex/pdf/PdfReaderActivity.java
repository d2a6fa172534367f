/*
 * Loads an issue on a background thread, reusing one statically held document per path so a
 * recreated reader need not open the file again, then builds the slot list for the current
 * orientation and hands it to a fragment pager. The first slot shown comes from a saved raw page,
 * then the intent's raw page, then its logical page, clamped into range. onPageSelected is the
 * hub: it copies the slot's raw pages into mCurrRawPagesIdx, derives their printed numbers,
 * records the last-read page and, for per-page folders, asks the download service for those pages.
 * ppdPagePdfReady redraws pages as they arrive, and taps go to links, media or the overlay.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.content.ContentResolver;
import com.obnomex.p4p.media.PdfMediaLoader;
import com.obnomex.pdf.engine.PageSlot;
import com.obnomex.pdf.engine.PagesMap;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfFragment;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.pdf.engine.PdfSelection;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.engine.search.TextSearch;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import de.berlinerzeitung.areader.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The page reader. It opens the issue's PDF (or per-page folder) in the background and shows its
 * pages in a pager of slots: one page per slot in portrait; in landscape, with double-page mode,
 * spreads of two single pages (after a lone cover page in cover mode). Subclasses may insert
 * custom slots and give their fragments. Above the pager sits the overlay (toolbar, thumbnails,
 * search, bookmarks, share, print) run by a PdfOverlayAdapter.
 * <p>
 * Raw page indices count PDF pages from 0; logical page numbers are the printed numbers from 1.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity
        implements ViewPager.OnPageChangeListener, PdfPPDService.PpdListener {

    /** Request code of screens that answer with a page to go to: result N > 0 is raw page N - 1. */
    public static final int REQUEST_SELECT_PAGE = 8922;
    /**
     * Bundle key under which onSaveInstanceState stores the first shown raw page; onCreate reads
     * it back into mPendingRawPage.
     */
    static final String STATE_CURR_RAW_PAGE = "pdfCurrRawPage";

    /**
     * Set at the start of onCreate and cleared in onDestroy only while it still points at that
     * activity, so an older reader destroyed after a newer one was created leaves the newer one in
     * place.
     */
    private static PdfReaderActivity instance;
    /** The last opened document, kept so that a rotation does not read the file again. */
    private static PdfDocument lastDocument;
    /**
     * Absolute path lastDocument was opened from; openDocument compares it to decide whether the
     * held document can be reused. Both fields are only touched under the class lock.
     */
    private static String lastDocumentPath;

    protected PdfOverlayAdapter mOverlayController;
    protected ContentResolver mPdfMedia;
    protected TextSearch mTextSearchController;
    protected PdfDocument mPdf;
    protected TileManager mTileManager;
    /**
     * Indexed by raw page index; empty until showDocument runs, so lookups made before loading
     * ends find nothing.
     */
    protected PdfPage[] mRawPages = new PdfPage[0];
    /**
     * The adapter reads its count and items straight from this list, so after changing it the
     * pager must be refreshed through notifyPagesDataChanged.
     */
    protected List<PageSlot> mSlots = new ArrayList<>();
    protected ViewPager mPager;
    protected SlotAdapter mPagerAdapter;
    /**
     * Rebuilt on each page selection; a raw page can carry several printed numbers, so its length
     * need not match mCurrRawPagesIdx.
     */
    protected int[] mCurrLogicalPageNo = {1};
    /**
     * Raw page to show once the pager exists, set from saved state or by selectRawPageIdx before
     * loading ends; -1 means none.
     */
    private int mPendingRawPage = -1;
    private boolean mRestored;
    private PdfPPDService.PPDBroadcastReceiver mPpdReceiver;

    /** The reader instance that was created last, or null once it is gone. */
    public static PdfReaderActivity get() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first so get() already returns this reader while the pre-create hook runs.
        instance = this;
        onPdfReaderActivityPreCreate(savedInstanceState);
        // The base onCreate reads the intent, so mPdfFile, the modes and the start pages are valid
        // only after this call, not in the pre-create hook.
        super.onCreate(savedInstanceState);
        PDFBoxResourceLoader.init(getApplicationContext());
        getWindow().setSoftInputMode(windowSoftInputAdjustResizeCrosswordsPageOnly()
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.pdf_reader_activity);
        View toolbar = findViewById(R.id.pdfOverlayToolbarLayout);
        // The extra top padding is given in dp and converted with the screen density: 24 at
        // density 2.0 adds 48 px to the padding the layout already has.
        toolbar.setPadding(toolbar.getPaddingLeft(),
                toolbar.getPaddingTop() + Math.round(PdfIntentExtras.topPadding * getResources().getDisplayMetrics().density),
                toolbar.getPaddingRight(), toolbar.getPaddingBottom());
        mPager = (ViewPager) findViewById(R.id.pdfReaderPager);
        mPager.addOnPageChangeListener(this);
        if (savedInstanceState != null) {
            mRestored = true;
            mPendingRawPage = savedInstanceState.getInt(STATE_CURR_RAW_PAGE, -1);
        }
        onPdfReaderActivityPostCreate(savedInstanceState);
        // Started last, after both hooks; the thread hands its result back through runOnUiThread.
        new LoaderThread().start();
    }

    /** Runs before the views are made, e.g. to fix the orientation. */
    protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState) {
    }

    /** Runs once the reader's views exist; the document is still loading then. */
    protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState) {
    }

    /** Opens the document, its search and its media off the UI thread, then shows it. */
    class LoaderThread extends Thread {
        @Override
        public void run() {
            PdfDocument pdf = null;
            ContentResolver media = null;
            // Any Throwable, library errors included, ends in a null document, so the UI side
            // reports failure instead of the thread dying.
            try {
                pdf = openDocument();
                pdf.setPageLimit(mPreviewPageLimit);
                mTextSearchController = initTextSearch(pdf);
                media = PdfMediaLoader.load(getPdfDir());
            } catch (Throwable t) {
                t.printStackTrace();
                // A failure in the page limit, search or media step also drops the document, so a
                // non-null result means every step passed.
                pdf = null;
            }
            final PdfDocument doc = pdf;
            final ContentResolver m = media;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reader may have been closed while loading; its result is then dropped
                    // and no view is touched.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (doc == null) {
                        onPdfLoadingFinished(false);
                    } else {
                        showDocument(doc, m);
                    }
                }
            });
        }
    }

    /**
     * Returns the held document when the path matches; otherwise closes the held one first, so at
     * most one stays open, then opens a per-page folder through its pages map or a single file,
     * both with the document key. The class lock keeps two loader threads from opening or closing
     * at once.
     */
    private PdfDocument openDocument() throws Exception {
        String path = mPdfFile.getAbsolutePath();
        synchronized (PdfReaderActivity.class) {
            if (lastDocument != null && path.equals(lastDocumentPath)) {
                return lastDocument;
            }
            if (lastDocument != null) {
                lastDocument.close();
                lastDocument = null;
            }
            PdfDocument pdf;
            if (mPdfFile.isDirectory()) {
                PagesMap map = PdfPPDService.getEngineFactory().createPagesMap(mPdfFile);
                // A folder without a pages map cannot be read; the exception reaches the loader's
                // catch and is reported as a failed load.
                if (map == null) {
                    throw new IllegalArgumentException("no pages map in " + mPdfFile);
                }
                pdf = new PdfDocument(map, mDocumentKey);
            } else {
                pdf = new PdfDocument(mPdfFile, mDocumentKey);
            }
            lastDocument = pdf;
            lastDocumentPath = path;
            return pdf;
        }
    }

    private void showDocument(PdfDocument pdf, ContentResolver media) {
        mPdf = pdf;
        mPdfMedia = media;
        mRawPages = pdf.getAllPages();
        mTileManager = new TileManager(pdf);
        // The orientation at load time decides the layout; a rotation recreates the activity,
        // which reuses the document but builds the slots anew.
        mSlots = isPortrait() ? pdfProcessPagesForPortrait(pdf) : pdfProcessPagesForLandscape(pdf);
        mPagerAdapter = new SlotAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        if (mRestored) {
            // fragments restored with the activity were made before the document was there
            mPagerAdapter.notifyDataSetChanged();
        }
        mOverlayController = initOverlay();
        // Start page by priority: saved page, intent raw page, then intent logical page turned
        // into a raw page. The clamp then maps, with 12 pages, a start of 40 to 11 and -1 to 0.
        int start = mPendingRawPage;
        if (start < 0) {
            start = mStartRawPageIdx;
        }
        if (start < 0 && mStartPageIdx >= 0) {
            start = rawPageOfLogicalIdx(mStartPageIdx);
        }
        start = Math.max(0, Math.min(start, mRawPages.length - 1));
        int pos = slotPosition(start);
        // setCurrentItem fires onPageSelected only when the position changes, so when the pager
        // already sits on the target, for example slot 0, the selection is run directly to fill
        // the current pages.
        if (pos >= 0 && pos != mPager.getCurrentItem()) {
            mPager.setCurrentItem(pos, false);
        } else if (!mSlots.isEmpty()) {
            onPageSelected(mPager.getCurrentItem());
        }
        // The receiver is registered before the download starts so no arrival is missed; the shown
        // pages are then asked for first.
        if (isPPDMode()) {
            mPpdReceiver = PdfPPDService.registerPpdReceiver(this, getPdfDir(), this);
            PdfPPDService.startDownload(this, getPdfDir(), mPpdAkamaiUrlTemplate, mPpdUrlTemplate, mPpdSecureDownload, true);
            requestCurrentPages();
        }
        onPdfLoadingFinished(true);
    }

    /** Called on the UI thread once the document is shown, or could not be opened. */
    protected void onPdfLoadingFinished(boolean success) {
    }

    /** One slot per raw page; the list may be changed by the caller. */
    protected List<PageSlot> pdfProcessPagesForPortrait(PdfDocument pdf) {
        List<PageSlot> slots = new ArrayList<>();
        for (int i = 0; i < pdf.getPageCount(); i++) {
            slots.add(new PageSlot(i, new int[]{i}, null));
        }
        return slots;
    }

    /**
     * Without double-page mode as in portrait. With it, single pages are paired into spreads;
     * in cover mode the first page stays alone. A double-width page, and a single page followed
     * by one, stand alone. Slot indices count the slots. The list may be changed by the caller.
     */
    protected List<PageSlot> pdfProcessPagesForLandscape(PdfDocument pdf) {
        if (mDoublePageMode == 0) {
            return pdfProcessPagesForPortrait(pdf);
        }
        List<PageSlot> slots = new ArrayList<>();
        int n = pdf.getPageCount();
        int i = 0;
        if (mCoverMode != 0 && n > 0) {
            slots.add(new PageSlot(0, new int[]{0}, null));
            i = 1;
        }
        // Five single pages give [0], [1,2], [3,4] in cover mode and [0,1], [2,3], [4] without it;
        // a double-width page at 2 gives [0,1], [2], [3,4].
        while (i < n) {
            if (i + 1 < n && pdf.getPage(i).isSinglePage() && pdf.getPage(i + 1).isSinglePage()) {
                // A slot's index is its position in the list, not a raw page index.
                slots.add(new PageSlot(slots.size(), new int[]{i, i + 1}, null));
                i += 2;
            } else {
                slots.add(new PageSlot(slots.size(), new int[]{i}, null));
                i++;
            }
        }
        return slots;
    }

    /** The fragment of a custom slot; pageType is the slot's index. The default shows nothing. */
    protected PdfFragment getCustomFragment(int pageType, PageSlot slot) {
        return new PdfFragment();
    }

    /** Removes the custom slot with this index, e.g. an advert that failed to load. */
    public void removePage(int pageIndex) {
        // Only custom slots can be removed here; the pager sees the change only after
        // notifyPagesDataChanged.
        for (int i = 0; i < mSlots.size(); i++) {
            if (mSlots.get(i).isCustom() && mSlots.get(i).getIndex() == pageIndex) {
                mSlots.remove(i);
                return;
            }
        }
    }

    /** Shows the slot list anew after it was changed, staying on the current slot if it is left. */
    public void notifyPagesDataChanged() {
        if (mPagerAdapter == null) {
            return;
        }
        // The current page is looked up in the list as it is now, before the refresh, so removing
        // a custom slot ahead of it moves the pager back onto the same page.
        int pos = slotPosition(mCurrRawPagesIdx[0]);
        mPagerAdapter.notifyDataSetChanged();
        if (pos >= 0 && pos != mPager.getCurrentItem()) {
            mPager.setCurrentItem(pos, false);
        }
    }

    public boolean windowSoftInputAdjustResizeCrosswordsPageOnly() {
        return false;
    }

    protected PdfOverlayAdapter initOverlay() {
        return new PdfOverlayAdapter();
    }

    /** Local search over the text layer, when the PDF has one. */
    protected TextSearch initTextSearch(PdfDocument pdf) {
        // Also stores the result in the field; null when local search is off or the PDF has no
        // text layer.
        mTextSearchController = isLocalTextSearchEnabled() && pdf.hasTextLayer() ? new TextSearch(pdf) : null;
        return mTextSearchController;
    }

    public boolean isServerTextSearchEnabled() {
        return true;
    }

    public boolean isLocalTextSearchEnabled() {
        return true;
    }

    /**
     * A tap on a raw page (-1: none) at (x, y), as fractions of the page from its top left: a web
     * link there goes to handleUrl, or else to the in-app browser; the media whose areas hold it
     * go to onPdfMediaClick. A tap that neither takes toggles the overlay.
     */
    public void onPageTap(int rawPageIdx, float x, float y) {
        if (mPdf != null && rawPageIdx >= 0) {
            String url = null;
            try {
                // A failure reading the page's links counts as no link.
                url = mPdf.getLinkAt(rawPageIdx, x, y);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (url != null) {
                if (!handleUrl(url)) {
                    startActivity(new Intent(this, InappBrowserActivity.class).setData(Uri.parse(url)));
                }
                return;
            }
            List<ContentResolver.MediaItem> items = new ArrayList<>();
            // Item areas use the same page fractions as x and y: an area from (0.1, 0.1) to (0.5,
            // 0.5) takes a tap at (0.3, 0.2).
            for (ContentResolver.MediaItem item : getPdfMediaForPage(rawPageIdx)) {
                RectF area = item.getArea();
                if (area != null && area.contains(x, y)) {
                    items.add(item);
                }
            }
            // Media that match but are not handled fall through to toggling the overlay.
            if (!items.isEmpty() && onPdfMediaClick(items)) {
                return;
            }
        }
        toggleOverlay();
    }

    /**
     * Handles a tap on media of a page; true when it was handled. The first item decides: an
     * HTML5 article opens in the HTML5 view.
     */
    public boolean onPdfMediaClick(List<ContentResolver.MediaItem> items) {
        // Only the first item is looked at, and launchHtml5 must also return true for the tap to
        // count as handled.
        return items.get(0) instanceof ContentResolver.Html5Article
                && PdfHTML5Activity.launchHtml5(this, (ContentResolver.Html5Article) items.get(0));
    }

    /** Handles a link; true when it was handled. Nothing is handled here. */
    public boolean handleUrl(String url) {
        return false;
    }

    protected void onCustomPageSelected(PdfFragment fragment, int customPageIdx) {
    }

    protected void onPdfPageSelected(PdfSelection sel, int currentFragmentIdx, int[] currPdfPageIndices,
                                     int[] currPdfPages, int[] pdfPageIndices) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A custom slot leaves the current pages as they were; instantiateItem returns the
        // adapter's fragment for that position, making it if needed.
        PageSlot slot = mSlots.get(position);
        if (slot.isCustom()) {
            onCustomPageSelected((PdfFragment) mPagerAdapter.instantiateItem(mPager, position), slot.getIndex());
            return;
        }
        // Cloned so that changes to the slot's array do not alter the current pages.
        mCurrRawPagesIdx = slot.getRawPages().clone();
        // Printed numbers are gathered in page order: a spread of raw pages 3 and 4 printed as 4
        // and 5 gives {4, 5}.
        List<Integer> numbers = new ArrayList<>();
        for (int raw : mCurrRawPagesIdx) {
            for (int n : mRawPages[raw].getPageNumbers()) {
                numbers.add(n);
            }
        }
        mCurrLogicalPageNo = new int[numbers.size()];
        for (int i = 0; i < mCurrLogicalPageNo.length; i++) {
            mCurrLogicalPageNo[i] = numbers.get(i);
        }
        onPdfPageSelected(null, position, mCurrRawPagesIdx, mCurrLogicalPageNo, mCurrRawPagesIdx);
        // The first shown raw page is stored as the issue's last read page.
        if (AppConfig.CLOUD_BOOKMARKS_ENABLED && CloudBookmarks.get() != null && mCurrRawPagesIdx.length > 0) {
            CloudBookmarks.get().setLastReadRawPageIdx(getPdfIssueId(), mCurrRawPagesIdx[0]);
        }
        if (mOverlayController != null) {
            mOverlayController.refreshCurrentPages();
        }
        // The receiver is only set after showDocument's own selection, which requests pages
        // itself, so this branch covers later page changes.
        if (isPPDMode() && mPpdReceiver != null) {
            requestCurrentPages();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** Asks the download service for the shown pages and the page after them first. */
    private void requestCurrentPages() {
        // The shown pages plus the one after the last: a spread {6, 7} asks for {6, 7, 8}, a
        // single page 0 for {0, 1}.
        int[] pages = new int[mCurrRawPagesIdx.length + 1];
        System.arraycopy(mCurrRawPagesIdx, 0, pages, 0, mCurrRawPagesIdx.length);
        pages[pages.length - 1] = mCurrRawPagesIdx[mCurrRawPagesIdx.length - 1] + 1;
        PdfPPDService.requestPages(this, getPdfDir(), mPpdAkamaiUrlTemplate, mPpdUrlTemplate, mPpdSecureDownload, pages);
    }

    /** A page of the per-page folder arrived: it is drawn anew where it is shown. */
    @Override
    public void ppdPagePdfReady(int pageCount, int pageIndex, boolean[] ready) {
        // ready is indexed by raw page; pages that are out of range or not ready yet are ignored.
        if (mPdf == null || pageIndex < 0 || pageIndex >= mRawPages.length || !ready[pageIndex]) {
            return;
        }
        // The page is reloaded before its tiles are dropped, so redrawn tiles come from the new
        // content.
        mPdf.refreshPage(pageIndex);
        mTileManager.invalidate(pageIndex);
        int pos = slotPosition(pageIndex);
        // Only slots within the offscreen limit of the current one have live fragments, so only
        // then is the pager rebuilt: with limit 1 and current slot 5, pages in slots 4 to 6
        // trigger it.
        if (pos >= 0 && Math.abs(pos - mPager.getCurrentItem()) <= mPager.getOffscreenPageLimit()) {
            mPagerAdapter.notifyDataSetChanged();
        }
        if (mOverlayController != null) {
            mOverlayController.notifyDataSetChanged();
        }
    }

    /** Goes to the slot that shows the first of these raw pages; false when there is none. */
    public boolean selectRawPageIdx(int[] rawPageIdx, boolean disableAnim) {
        // Before loading ends the page is kept for showDocument to open on, and false is returned
        // even though it will be shown.
        if (mPagerAdapter == null) {
            mPendingRawPage = rawPageIdx[0];
            return false;
        }
        int pos = slotPosition(rawPageIdx[0]);
        if (pos < 0) {
            return false;
        }
        mPager.setCurrentItem(pos, !disableAnim);
        return true;
    }

    /** Goes to the slot that shows this logical page (0-based printed number). */
    public boolean selectLogicalPageIdx(int logicalPageIdx, boolean disableAnim) {
        // A logical index that no page carries returns false without moving.
        int raw = rawPageOfLogicalIdx(logicalPageIdx);
        return raw >= 0 && selectRawPageIdx(new int[]{raw}, disableAnim);
    }

    /** The raw page that carries this logical page, or -1. */
    protected int rawPageOfLogicalIdx(int logicalPageIdx) {
        for (PdfPage p : mRawPages) {
            for (int n : p.getPageNumbers()) {
                // Logical indices count from 0 while printed numbers count from 1: index 9 matches
                // printed page 10.
                if (n == logicalPageIdx + 1) {
                    return p.getRawPageIdx();
                }
            }
        }
        return -1;
    }

    /** The position of the page slot that shows this raw page, or -1. */
    protected int slotPosition(int rawPageIdx) {
        // Custom slots are skipped, and the first page slot holding the raw page wins.
        for (int i = 0; i < mSlots.size(); i++) {
            PageSlot s = mSlots.get(i);
            if (!s.isCustom()) {
                for (int raw : s.getRawPages()) {
                    if (raw == rawPageIdx) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public int[] getCurrRawPageIdx() {
        return mCurrRawPagesIdx;
    }

    public int[] getCurrLogicalPageNo() {
        return mCurrLogicalPageNo;
    }

    public PdfPage[] getAllPdfRawPages() {
        return mRawPages;
    }

    public PdfDocument getPdfLib() {
        return mPdf;
    }

    public TileManager getTileManager() {
        return mTileManager;
    }

    public PdfOverlayAdapter getOverlayController() {
        return mOverlayController;
    }

    public TextSearch getTextSearch() {
        return mTextSearchController;
    }

    public ContentResolver getPdfMedia() {
        return mPdfMedia;
    }

    public boolean getPdfHasMedia() {
        return mPdfMedia != null && mPdfMedia.size() > 0;
    }

    public List<ContentResolver.MediaItem> getPdfMediaForPage(int rawPageIdx) {
        return mPdfMedia != null ? mPdfMedia.itemsAt(rawPageIdx) : new ArrayList<ContentResolver.MediaItem>();
    }

    public boolean isPdfPreviewMode() {
        return mPreview;
    }

    public boolean isPortrait() {
        // Any orientation other than landscape, square or undefined included, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean getPdfSendPageByEmail() {
        return true;
    }

    /** Cut modes are not offered: these report that none could start. */
    public boolean isCutModeActive() {
        return false;
    }

    public boolean initCutRectMode() {
        return false;
    }

    public boolean initCutFreeShapeMode() {
        return false;
    }

    /**
     * Bookmark keys of this issue start with this; null turns bookmarks off. Page bookmarks are
     * kept in CloudBookmarks, so only an issue's pages can have them.
     */
    public String getPdfBookmarksPreffix() {
        // Issue 42 gives the prefix bm_42_; without an issue id or a CloudBookmarks instance there
        // are no bookmarks.
        return mIssueId > 0 && CloudBookmarks.get() != null ? "bm_" + mIssueId + "_" : null;
    }

    public void setBookmark(int[] rawPageIdx) {
        storeBookmarks(rawPageIdx, true);
    }

    public void unsetBookmark(int[] rawPageIdx) {
        storeBookmarks(rawPageIdx, false);
    }

    /** True when any of these raw pages is bookmarked. */
    public boolean hasBookmark(int[] rawPageIdx) {
        String prefix = getPdfBookmarksPreffix();
        if (prefix == null || rawPageIdx == null) {
            return false;
        }
        for (int raw : rawPageIdx) {
            if (CloudBookmarks.get().hasPageBookmark(mIssueId, raw)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBookmark(PdfPage page) {
        return hasBookmark(new int[]{page.getRawPageIdx()});
    }

    private void storeBookmarks(int[] rawPageIdx, boolean set) {
        String prefix = getPdfBookmarksPreffix();
        if (prefix == null || rawPageIdx == null) {
            return;
        }
        // Stored under group and issue; the overlay then shows the current pages again so their
        // bookmark marks are updated.
        CloudBookmarks.get().setPageBookmarks(mGroupId, mIssueId, rawPageIdx, set);
        if (mOverlayController != null) {
            mOverlayController.showPages(mCurrRawPagesIdx);
        }
    }

    /** A tap on the pages: hides a shown overlay (or its open cloud), shows a hidden one. */
    public void toggleOverlay() {
        if (mOverlayController == null) {
            return;
        }
        if (mOverlayController.isOverlayVisible()) {
            mOverlayController.closeOverlayOrHide();
        } else {
            // The container is made visible before the overlay is refreshed and shown on the
            // current pages.
            findViewById(R.id.pdfReaderOverlayViewContainer).setVisibility(View.VISIBLE);
            mOverlayController.notifyDataSetChanged();
            mOverlayController.showPages(mCurrRawPagesIdx);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results carry the page counted from 1, so 0 and the platform's negative OK code select
        // nothing, and 5 selects raw page 4.
        if (requestCode == REQUEST_SELECT_PAGE && resultCode > 0) {
            selectRawPageIdx(new int[]{resultCode - 1}, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the first shown raw page is kept; after a restore the slot holding it is shown,
        // which finds the same spread again.
        outState.putInt(STATE_CURR_RAW_PAGE, mCurrRawPagesIdx[0]);
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPpdReceiver != null) {
            try {
                // Unregistering a receiver that is no longer registered throws; that is ignored
                // and the field is cleared either way.
                unregisterReceiver(mPpdReceiver);
            } catch (Exception ignore) {
            }
            mPpdReceiver = null;
        }
        if (mTileManager != null) {
            mTileManager.shutdown();
        }
        // A rotation keeps the document for the next instance; only a real finish closes it, and
        // only when this reader's document is the one held.
        if (isFinishing()) {
            synchronized (PdfReaderActivity.class) {
                if (lastDocument != null && lastDocument == mPdf) {
                    lastDocument.close();
                    lastDocument = null;
                    lastDocumentPath = null;
                }
            }
        }
        if (instance == this) {
            instance = null;
        }
    }

    /** The pager's fragments: page slots show their pages, custom slots the subclass's fragment. */
    protected class SlotAdapter extends FragmentStatePagerAdapter {

        SlotAdapter(FragmentManager fm) {
            // Only the current fragment is resumed; the neighbours kept alive offscreen stay
            // merely started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return mSlots.size();
        }

        @Override
        public Fragment getItem(int position) {
            PageSlot slot = mSlots.get(position);
            if (slot.isCustom()) {
                PdfFragment f = getCustomFragment(slot.getIndex(), slot);
                // A subclass returning null still gets an empty fragment, since the pager cannot
                // take null.
                return f != null ? f : new PdfFragment();
            }
            return PdfPageFragment.newInstance(slot);
        }

        /** Every fragment is made anew after a change, so removed and redrawn slots show right. */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
