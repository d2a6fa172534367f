/*
 * Drives the PDF reader's overlay: a toolbar of buttons, popup "clouds" and a horizontal strip of
 * page thumbnails, all looked up in the activity's layout. The constructor reads format strings,
 * share image sizes and the page array from the activity, then initViews wires every found button
 * to the single onClick handler and hides buttons whose feature is unavailable, shrinking cloud
 * and title margins to match. showPages and refreshCurrentPages store the raw page indexes on
 * screen, which thumbnail highlighting, bookmarking and sharing all read. Opener buttons show a
 * cloud over an outer layout, and tapping that layout closes every cloud. Sharing renders each
 * current page to a JPEG in the external cache, and ShareTask counts finished renders before
 * launching a chooser.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.search.TextSearch;
import com.obnomex.pdf.engine.TileManager.TileResult;
import com.obnomex.uilib.HorizontalListView;

import de.berlinerzeitung.areader.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as adapter and item-click listener of the thumbnail strip and as click listener of every
 * toolbar and cloud button, so onClick tells sources apart by comparing the clicked view with the
 * stored fields.
 */
public class PdfOverlayAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

    protected ImageView thumbGridBtn, shareBtn, bookmarkBtn, searchBtn;

    /**
     * Views found in the activity layout by initViews; most may be null when the layout lacks the
     * id, and the code checks for that before use.
     */
    protected View setBookmarkBtn, unsetBookmarkBtn, outerLayout,
            bookmarkSetCloud, bookmarkUnsetCloud, sharePageByEmailBtn,
            cutOptionBtn, shareOptionsCloud, cutOptionsCloud, freeCutBtn, rectCutBtn;

    protected View overlayView,searchCloud;

    protected TextView titleTextView;
    protected EditText searchEditText;
    protected ListView searchListView;
    protected InputMethodManager inputMethodManager;

    /**
     * Raw page indexes currently displayed, one or more entries; null until showPages or
     * refreshCurrentPages sets it, and read by isCurrentPage, the bookmark branches and page
     * sharing.
     */
    protected int[] currRawPageIdx;

    protected HorizontalListView thumbsListView;

    /**
     * Every raw page of the document, fetched once in the constructor; an adapter position indexes
     * straight into this array.
     */
    protected PdfPage[] pages;

    /**
     * String.format patterns used by getPageLabel, plus a label read from resources.
     */
    protected String singlePageFormat, doublePageFormat, firstPageLabel;

    private PdfReaderActivity activity;

    /**
     * Starts true but is overwritten from a boolean resource after initViews; when false,
     * hideToolbar and closeOverlayOrHide do nothing.
     */
    protected boolean toggleEnabled = true;

    /**
     * Pixel sizes for page images rendered for sharing: the width depends on whether the page is
     * single or double, and the height is the same for both.
     */
    protected int shareSingleWidthPx, shareDoubleWidthPx, shareHeightPx;

    public PdfOverlayAdapter() {
        // The activity must already exist, because every resource and page below is read through
        // it.
        activity = PdfReaderActivity.get();

        singlePageFormat = activity.getString(R.string.pdf_singlePageFormat);
        doublePageFormat = activity.getString(R.string.pdf_doublePageFormat);
        firstPageLabel = activity.getString(R.string.pdf_firstPage);

        shareSingleWidthPx = activity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
        shareDoubleWidthPx = activity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
        shareHeightPx = activity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);

        pages = activity.getAllPdfRawPages();

        // Until this assignment overlayView is null, so isOverlayVisible returns false and any
        // getCount call made while initViews sets the adapter yields 0.
        overlayView = initViews();
        toggleEnabled = activity.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
    }
    /**
     * Delegates to the activity; onClick calls activity.setBookmark directly, so overriding this
     * method does not change what the bookmark buttons do.
     */
    protected void addBookmark(final int[] pageIdx){
        activity.setBookmark(pageIdx);
    }

    protected void removeBookmark(final int[] pageIdx){
        activity.unsetBookmark(pageIdx);
    }

    protected View initViews() {
        View v = activity.findViewById(R.id.pdfReaderOverlayViewContainer);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Preview mode makes the toolbar INVISIBLE, so it keeps its space in the layout but cannot
        // be seen or used.
        if (activity.isPdfPreviewMode()) {
            View tlb = activity.findViewById(R.id.pdfOverlayToolbarLayout);
            if (tlb != null) tlb.setVisibility(View.INVISIBLE);
        }

        // Tapping a thumbnail reaches onItemClick, which turns the position into a page selection.
        thumbsListView = (HorizontalListView)activity.findViewById(R.id.pdfOverlayThumbsListView);
        if ( thumbsListView != null ) {
            thumbsListView.setAdapter(this);
            thumbsListView.setOnItemClickListener(this);
        }

        bookmarkBtn = (ImageView)activity.findViewById(R.id.pdfOverlayBookmarkBtn);
        if ( bookmarkBtn != null ) {
            // Without a bookmarks prefix the button is GONE rather than invisible, which also
            // triggers the margin shift further down.
            if ( activity.getPdfBookmarksPreffix()==null )
                bookmarkBtn.setVisibility(View.GONE);
            else bookmarkBtn.setOnClickListener(this);
        }
        thumbGridBtn = (ImageView)activity.findViewById(R.id.pdfOverlayThumbGridBtn);
        if ( thumbGridBtn != null) {
            // The grid button only works when settings name a grid activity class, because onClick
            // starts exactly that class.
            if ( PdfIntentExtras.settings.thumbGridActivity == null)
                thumbGridBtn.setVisibility(View.GONE);
            else thumbGridBtn.setOnClickListener(this);
        }

        shareBtn = (ImageView)activity.findViewById(R.id.pdfOverlayShareBtn);
        if ( shareBtn != null ) {
            // When email sharing is off the button becomes INVISIBLE, not GONE, so the shareBtn
            // margin shift below does not run in that case.
            if ( activity.getPdfSendPageByEmail() ) {
                shareBtn.setVisibility(View.VISIBLE);
                shareBtn.setOnClickListener(this);
            }
            else
                shareBtn.setVisibility(View.INVISIBLE);
        }
        shareOptionsCloud = activity.findViewById(R.id.pdfShareOptionsCloud);
        sharePageByEmailBtn = activity.findViewById(R.id.pdfSharePageByEmailBtn);
        if (sharePageByEmailBtn != null) sharePageByEmailBtn.setOnClickListener(this);

        cutOptionBtn = activity.findViewById(R.id.pdfOverlayCutOptionBtn);
        if (cutOptionBtn != null) {
            cutOptionBtn.setOnClickListener(this);

            // The cut cloud and its two buttons are looked up only when the cut option button
            // exists, and the two buttons then get listeners without a null check.
            cutOptionsCloud = activity.findViewById(R.id.pdfCutOptionsCloud);
            rectCutBtn = activity.findViewById(R.id.pdfRectCutBtn);
            rectCutBtn.setOnClickListener(this);
            freeCutBtn = activity.findViewById(R.id.pdfFreeCutBtn);
            freeCutBtn.setOnClickListener(this);
        }

        outerLayout = activity.findViewById(R.id.pdfOverlayOuterLayout);
        // Tapping this outer layout runs the onClick branch that closes every cloud.
        if ( outerLayout != null )
            outerLayout.setOnClickListener(this);

        bookmarkSetCloud = activity.findViewById(R.id.pdfBookmarkSetCloud);
        bookmarkUnsetCloud = activity.findViewById(R.id.pdfBookmarkUnsetCloud);
        setBookmarkBtn = activity.findViewById(R.id.pdfSetBookmarkBtn);
        if ( setBookmarkBtn != null ) {
            setBookmarkBtn.setOnClickListener(this);
        }
        unsetBookmarkBtn = activity.findViewById(R.id.pdfUnsetBookmarkBtn);
        if (unsetBookmarkBtn != null)
            unsetBookmarkBtn.setOnClickListener(this);

        titleTextView = (TextView)activity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
        if ( titleTextView != null && activity.getPdfTitle()!=null )
            titleTextView.setText(activity.getPdfTitle());

        searchBtn = (ImageView) activity.findViewById(R.id.pdfOverlaySearchOptionBtn);
        if(searchBtn != null){
            // Without a TextSearch the button is hidden; otherwise the search cloud, its edit text
            // and its list are all needed.
            TextSearch textSearch = activity.getTextSearch();

            if (textSearch == null){
                searchBtn.setVisibility(View.GONE);
            }else{
                searchBtn.setOnClickListener(this);
                searchCloud = activity.findViewById(R.id.pdfSearchCloud);
                searchEditText = searchCloud.findViewById(R.id.pdfSearchEditText);
                searchListView = searchCloud.findViewById(R.id.pdfSearchListView);
                // Any touch on the results hides the keyboard, and returning false lets the list
                // still scroll and handle clicks.
                searchListView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(),0);
                        return false;
                    }
                });

                // TextSearch is given the edit text and the result list so that it runs queries
                // and fills results itself.
                textSearch.setSearchEditText(searchEditText);
                textSearch.setResultListView(searchListView);

                // reopen the search cloud when a query is already present
                if(searchEditText.getText().length() > 0){
                    // performClick runs the searchBtn branch of onClick, which relies on
                    // outerLayout and the search fields already being assigned above.
                    searchBtn.performClick();
                }
            }
        }

        // shift the clouds and the title when buttons are hidden
        if ( shareBtn!=null && shareBtn.getVisibility() == View.GONE) {
            // Each amount subtracted is the hidden button's width at the moment this runs.
            if ( cutOptionsCloud!=null) {
                MarginLayoutParams lp = (MarginLayoutParams)cutOptionsCloud.getLayoutParams();
                // Cloud margins lose the full width, while the title and search cloud below shrink
                // only when their margin is at least that width, so those two never go below zero.
                lp.rightMargin -= shareBtn.getWidth();
                cutOptionsCloud.setLayoutParams(lp);
            }
            if (bookmarkSetCloud != null) {
                MarginLayoutParams lp = (MarginLayoutParams) bookmarkSetCloud.getLayoutParams();
                lp.rightMargin -= shareBtn.getWidth();
                bookmarkSetCloud.setLayoutParams(lp);
            }
            if (bookmarkUnsetCloud != null) {
                MarginLayoutParams lp = (MarginLayoutParams) bookmarkUnsetCloud.getLayoutParams();
                lp.rightMargin -= shareBtn.getWidth();
                bookmarkUnsetCloud.setLayoutParams(lp);
            }

            if ( titleTextView!=null) {
                MarginLayoutParams lp = (MarginLayoutParams)titleTextView.getLayoutParams();
                if ( lp.rightMargin>= shareBtn.getWidth())
                    lp.rightMargin -= shareBtn.getWidth();
                titleTextView.setLayoutParams(lp);
            }

            if(searchCloud != null){
                MarginLayoutParams lp = (MarginLayoutParams)searchCloud.getLayoutParams();
                if(lp.rightMargin >= shareBtn.getWidth())
                    lp.rightMargin -= shareBtn.getWidth();
                searchCloud.setLayoutParams(lp);
            }
        }


        // For a hidden bookmark button the bookmark clouds themselves are not moved; only the cut
        // cloud, title and search cloud shift.
        if (bookmarkBtn!=null && bookmarkBtn.getVisibility() == View.GONE){
            if ( cutOptionsCloud!=null) {
                MarginLayoutParams lp = (MarginLayoutParams)cutOptionsCloud.getLayoutParams();
                lp.rightMargin -= bookmarkBtn.getWidth();
                cutOptionsCloud.setLayoutParams(lp);
            }
            if ( titleTextView!=null) {
                MarginLayoutParams lp = (MarginLayoutParams)titleTextView.getLayoutParams();
                if ( lp.rightMargin >= bookmarkBtn.getWidth())
                    lp.rightMargin -= bookmarkBtn.getWidth();
                titleTextView.setLayoutParams(lp);
            }
            if(searchCloud != null){
                MarginLayoutParams lp = (MarginLayoutParams)searchCloud.getLayoutParams();
                if(lp.rightMargin >= bookmarkBtn.getWidth())
                    lp.rightMargin -= bookmarkBtn.getWidth();
                searchCloud.setLayoutParams(lp);
            }
        }
        // A hidden search button shifts only the cut cloud and the title.
        if (searchBtn!=null && searchBtn.getVisibility() == View.GONE){
            if ( cutOptionsCloud!=null) {
                MarginLayoutParams lp = (MarginLayoutParams)cutOptionsCloud.getLayoutParams();
                lp.rightMargin -= searchBtn.getWidth();
                cutOptionsCloud.setLayoutParams(lp);
            }
            if ( titleTextView!=null) {
                MarginLayoutParams lp = (MarginLayoutParams)titleTextView.getLayoutParams();
                if ( lp.rightMargin >= searchBtn.getWidth())
                    lp.rightMargin -= searchBtn.getWidth();
                titleTextView.setLayoutParams(lp);
            }

        }

        return v;
    }

    /**
     * Only acts while the overlay is visible; while it is hidden currRawPageIdx keeps its old
     * value, and refreshCurrentPages picks up the new one later. Any Throwable during the update
     * is caught and dropped, so callers never see a failure.
     */
    public void showPages(int[] rawPageIdx) {
        try {
            if ( isOverlayVisible()) {
                currRawPageIdx = rawPageIdx;
                // getCount depends on visibility, so this call also refills a strip that was empty
                // while hidden.
                notifyDataSetChanged();
                // Uses the first raw index as the strip position, which matches getView where a
                // position indexes pages directly.
                if ( thumbsListView!=null) thumbsListView.scrollToItem(currRawPageIdx[0]);
                if ( bookmarkBtn!=null) {
                    if ( activity.hasBookmark(rawPageIdx) ) {
                        bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
                    }
                    else {
                        bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
                    }
                }
            }
        }
        catch (Throwable exc) {}
    }

    public void refreshCurrentPages() {
        // Takes the activity's index array when none is stored or when the activity returns a
        // different array object; this is a reference test, so an equal array with other identity
        // still replaces the stored one.
        if ( currRawPageIdx==null && activity!=null) {
            currRawPageIdx = activity.getCurrRawPageIdx();
        }
        else if ( currRawPageIdx!=null && activity!=null && currRawPageIdx!=activity.getCurrRawPageIdx() ) {
            currRawPageIdx = activity.getCurrRawPageIdx();
        }
        if ( currRawPageIdx!=null) showPages(currRawPageIdx);
    }

    /**
     * Holds the views of one thumbnail item and is reused when the item is recycled; it is also
     * the tile listener, and its page field records which page it shows right now.
     */
    public class ThumbViewHolder implements TileRenderListener {
        protected PdfPage page;
        protected TextView pageNoTextView;
        protected ImageView singlePageImage, doublePageImage;
        protected View currMarkLayout, bookmarkIcon;
        public ThumbViewHolder(View v) {
            pageNoTextView = (TextView) v.findViewById(R.id.pdfOThumbPageNoTextView);
            singlePageImage = (ImageView) v.findViewById(R.id.pdfOThumbSinglePageImage);
            doublePageImage = (ImageView) v.findViewById(R.id.pdfOThumbDoublePageImage);
            bookmarkIcon = v.findViewById(R.id.pdfOThumbBookmark);
            currMarkLayout = v.findViewById(R.id.pdfOThumbCurrMarkLayout);
        }
        /**
         * requestThumbnail may return a ready bitmap at once; otherwise the image is set to null
         * so a recycled item does not keep the previous page's picture, and onTileReady fills it
         * in later.
         */
        public void bind(final PdfPage pdfPage, final int idx) {
            page = pdfPage;

            if (isPageBookmarked(page)) {
                bookmarkIcon.setVisibility(View.VISIBLE);
            }
            else {
                bookmarkIcon.setVisibility(View.INVISIBLE);
            }
            if (isCurrentPage(page))
                currMarkLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            else
                currMarkLayout.setBackgroundColor(Color.TRANSPARENT);
            pageNoTextView.setText(getPageLabel(page.getPageNumbers()));
            // A single page hides the double image with GONE, while a double page hides the single
            // image with INVISIBLE, so it still takes space.
            if (page.isSinglePage()) {
                doublePageImage.setVisibility(View.GONE);
                singlePageImage.setVisibility(View.VISIBLE);
                TileResult res = getActivity().getTileManager().requestThumbnail(idx, this);
                if (res!=null && res.getBitmap()!=null) {
                    singlePageImage.setImageBitmap(res.getBitmap());
                }
                else {
                    singlePageImage.setImageBitmap(null);
                }
            }
            else {
                doublePageImage.setVisibility(View.VISIBLE);
                TileResult res = getActivity().getTileManager().requestThumbnail(idx, this);
                if (res!=null && res.getBitmap()!=null) {
                    doublePageImage.setImageBitmap(res.getBitmap());
                }
                else {
                    doublePageImage.setImageBitmap(null);
                }
                singlePageImage.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onTileReady(final TileResult res, boolean fromMemCache) {
            // ignore results for a page this holder no longer shows
            if (page.getRawPageIdx()==res.pageIdx && res.getBitmap()!=null) {
                if (page.isSinglePage()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            singlePageImage.setImageBitmap(res.getBitmap());
                            singlePageImage.postInvalidate();
                        }
                    });
                }
                else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            doublePageImage.setImageBitmap(res.getBitmap());
                            doublePageImage.postInvalidate();
                        }
                    });
                }
            }
        }
    }

    /**
     * Hook for subclasses to supply their own holder; getView calls it only for newly inflated
     * items.
     */
    protected ThumbViewHolder createThumbHolder(final View view) {
        return new ThumbViewHolder(view);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.pdf_page_thumb_item, parent, false);
            convertView.setTag(createThumbHolder(convertView));
        }
        ThumbViewHolder holder = (ThumbViewHolder) convertView.getTag();
        holder.bind(pages[position], position);
        return convertView;
    }

    /**
     * A one-element array uses the single format, anything longer uses the double format with the
     * first two numbers; for example {4, 5} yields doublePageFormat filled with 4 and 5, and
     * further elements are ignored.
     */
    public String getPageLabel(int[] logicalPageIdx) {
        if (logicalPageIdx.length==1) {
            return String.format(singlePageFormat, logicalPageIdx[0]);
        }
        return String.format(doublePageFormat, logicalPageIdx[0], logicalPageIdx[1]);
    }

    public PdfReaderActivity getActivity() {
        return activity;
    }

    protected boolean isPageBookmarked(final PdfPage pdfPage) {
        return activity.hasBookmark(pdfPage);
    }

    protected boolean isRangeBookmarked(final int[] logicalPages){
        return activity.hasBookmark(logicalPages);
    }

    /**
     * Matches against the first stored index and, if there is one, the second; with currRawPageIdx
     * {6, 7} the thumbnails of raw pages 6 and 7 are both highlighted.
     */
    protected boolean isCurrentPage(final PdfPage pdfPage) {
        if ( currRawPageIdx==null)
            return false;
        if ( currRawPageIdx[0]==pdfPage.getRawPageIdx())
            return true;
        if ( currRawPageIdx.length>1 && currRawPageIdx[1]==pdfPage.getRawPageIdx())
            return true;
        return false;
    }

    @Override
    public int getCount() {
    	if ( !isOverlayVisible())
    		return 0;
        return pages.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Out-of-range positions return false without calling the activity; valid ones are turned into
     * the page's logical index and the activity's result is passed back.
     */
    protected boolean selectPage(int position, boolean disableAnim) {
        if ( position>=0 && position<pages.length) {
            return PdfReaderActivity.get().selectLogicalPageIdx(pages[position].getLogicalPageIdx(),disableAnim);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectPage(position, false);
    }

    @Override
    public void onClick(View v) {
        String files[];
        View floatingMenu = null;
        if ( v==bookmarkBtn) {
            outerLayout.setVisibility(View.VISIBLE);
            // Offers the remove cloud when the displayed range is already bookmarked, and the add
            // cloud otherwise.
            floatingMenu = isRangeBookmarked(currRawPageIdx)?bookmarkUnsetCloud:bookmarkSetCloud;
        }
        else if ( v==setBookmarkBtn ) {
            outerLayout.setVisibility(View.GONE);
            bookmarkSetCloud.setVisibility(View.GONE);
            activity.setBookmark(currRawPageIdx);
        }
        else if ( v==unsetBookmarkBtn ) {
            outerLayout.setVisibility(View.GONE);
            bookmarkUnsetCloud.setVisibility(View.GONE);
            activity.unsetBookmark(currRawPageIdx);
        }
        else if ( v==thumbGridBtn ) {
            // Started for result with REQUEST_SELECT_PAGE after the activity's properties are
            // copied into the intent, with a slide-in animation.
            Intent i = new Intent(activity, PdfIntentExtras.settings.thumbGridActivity);
            activity.writePropertiesToIntent(i);
            activity.startActivityForResult(i, PdfReaderActivity.REQUEST_SELECT_PAGE);
            activity.overridePendingTransition(R.anim.slide_in, 0);
        }
        else if ( v==shareBtn ) {
            outerLayout.setVisibility(View.VISIBLE);
            floatingMenu = shareOptionsCloud;
        }
        else if ( v==sharePageByEmailBtn ) {
            outerLayout.setVisibility(View.GONE);
            shareOptionsCloud.setVisibility(View.GONE);
            // Builds one cache file per displayed raw page, named with the share resource pattern
            // and that raw index.
            files = new String[currRawPageIdx.length];
            final File extCache = App.get().getExternalCacheDir();
            final File tmpFiles[] = new File[files.length];
            int i = 0;
            for (int pageIdx : currRawPageIdx) {
                files[i] = String.format(activity.getString(R.string.pdf_share_document_name), pageIdx);
                tmpFiles[i] = new File(extCache, files[i]);
                i++;
            }
            // The task is created before any render starts so that all renders report to one
            // counter; it also receives the logical page numbers for the subject.
            ShareTask shareTask = createShareTask(tmpFiles, activity.getCurrLogicalPageNo());
            activity.showBlockingProgress(R.string.pdf_generating_page_to_share, shareTask);
            for (int j=0; j<files.length; j++) {
                final PdfPage page = PdfReaderActivity.get().getPdfLib().getPage(currRawPageIdx[j]);
                // Each page is rendered as JPEG at quality 85, using the single or double width by
                // page type, and each finished file is reported to shareTask.
                activity.getTileManager().renderPageToFile(currRawPageIdx[j],
                        page.isSinglePage()?shareSingleWidthPx:shareDoubleWidthPx, shareHeightPx, tmpFiles[j], Bitmap.CompressFormat.JPEG, 85, shareTask);
            }
        }
        else if (v == searchBtn){
            if (outerLayout != null)
                outerLayout.setVisibility(View.VISIBLE);
            searchCloud.setVisibility(View.VISIBLE);

            searchEditText.requestFocus();
            // The keyboard appears only when the query is below the minimum length or there are no
            // results; otherwise existing results stay uncovered.
            if(searchEditText.getText().length() < activity.getTextSearch().getMinQueryLength() || activity.getTextSearch().getCount() == 0){
                inputMethodManager.showSoftInput(searchEditText, 0);
            }
        }
        else if (v == outerLayout) {  // when clicking on the outerLayout close all clouds
            outerLayout.setVisibility(View.GONE);
            if (bookmarkSetCloud != null)
                bookmarkSetCloud.setVisibility(View.GONE);
            if (bookmarkUnsetCloud != null)
                bookmarkUnsetCloud.setVisibility(View.GONE);
            if (shareOptionsCloud != null)
                shareOptionsCloud.setVisibility(View.GONE);
            if (cutOptionsCloud != null)
                cutOptionsCloud.setVisibility(View.GONE);
            if(searchCloud != null)
                searchCloud.setVisibility(View.GONE);
            // searchEditText is only assigned when the activity had a TextSearch, so closing
            // search hides the keyboard and resets that search here.
            if(searchEditText != null){
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), 0);
                activity.getTextSearch().reset();
            }
        }
        else if (v == cutOptionBtn) {
            outerLayout.setVisibility(View.VISIBLE);
            floatingMenu = cutOptionsCloud;
        }
        else if (v == rectCutBtn) {
            outerLayout.setVisibility(View.GONE);
            cutOptionsCloud.setVisibility(View.GONE);
            // If the cut mode cannot start the method returns at once and the toolbar stays;
            // floatingMenu is null on this path anyway.
            if (!activity.initCutRectMode())
                return;
            if (toggleEnabled)
                hideToolbar();
        }
        else if (v == freeCutBtn) {
            outerLayout.setVisibility(View.GONE);
            cutOptionsCloud.setVisibility(View.GONE);
            if (!activity.initCutFreeShapeMode())
                return;
            if (toggleEnabled)
                hideToolbar();
        }
        // Shown last, after the outer layout has been made visible by the opener branch.
        if ( floatingMenu!=null)
            floatingMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole overlay, which also makes getCount return 0.
     */
    public void hideToolbar() {
        if ( toggleEnabled)
            overlayView.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes whichever cloud is open, not only the share options, by clicking the outer layout.
     */
    public void closeShareOptions() {
        if ( outerLayout!=null && outerLayout.getVisibility() == View.VISIBLE) {
            outerLayout.performClick();
        }
    }

    public boolean isOverlayVisible() {
        if ( overlayView==null)
            return false;
        return overlayView.getVisibility()==View.VISIBLE;
    }

    /**
     * Works in two stages: an open cloud is closed first, otherwise the toolbar is hidden, and
     * neither happens when toggling is disabled.
     */
    public void closeOverlayOrHide() {
        if ( toggleEnabled) {
            if ( outerLayout!=null && outerLayout.getVisibility() == View.VISIBLE)
                outerLayout.performClick();
            else hideToolbar();
        }
    }

    /**
     * Hook for subclasses to supply their own task, for example one with a non-null email body.
     */
    protected ShareTask createShareTask(final File[] files, int[] logicalPageIdx) {
        return new ShareTask(files, logicalPageIdx);
    }

    /**
     * Counts outstanding page renders; when the count reaches zero it runs itself on the UI thread
     * to build the send intent, and a dialog cancel sets the flag that stops the sharing.
     */
    public class ShareTask implements ShareCallback, Runnable, DialogInterface.OnCancelListener {
        File files[];
        int pendingCount;
        int logicalPageIdx[];
        boolean cancelled = false;

        public ShareTask(final File[] files, int[] logicalPageIdx) {
            this.files = files;
            this.pendingCount = files.length;
            this.logicalPageIdx = logicalPageIdx;
        }

        @Override
        public void onFileRendered(final File file, int widthPx, int heightPx) {
            if (cancelled) {
                file.deleteOnExit();
                return;
            }
            pendingCount--;
            // share once every page image has been written
            if (pendingCount==0) {
                activity.runOnUiThread(this);
            }
        }

        /**
         * Joins the logical page numbers with ", ", so {12, 13} gives "12, 13", which is formatted
         * into the subject together with the app name.
         */
        protected String buildEmailSubject(int[] logicalPageIdx) {
            String subjFormat = activity.getString(R.string.pdf_share_page_email_subject);
            String pageNo = Integer.toString(logicalPageIdx[0]);
            for (int i=1; i<logicalPageIdx.length; i++) {
                pageNo = pageNo + ", " + logicalPageIdx[i];
            }
            return String.format(subjFormat, activity.getString(R.string.app_name), pageNo);
        }

        /**
         * Returns null here, and run adds EXTRA_TEXT, converted with Html.fromHtml, only when an
         * override returns a body.
         */
        protected String buildEmailBody(int[] logicalPageIdx) {
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancelled = true;
        }

        @Override
        public void run() {
            // The progress is hidden before the cancelled check, so it closes in both cases.
            activity.hideBlockingProgress();
            try {
                if ( !cancelled ) {
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.setType("text/html");
                    String subject = buildEmailSubject(logicalPageIdx);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    String msg = buildEmailBody(logicalPageIdx);
                    if (msg != null) sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg));
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (int i = 0; i < files.length; i++) {
                        // Before Android N plain file URIs are used; from N on a FileProvider
                        // content URI with authority package name plus ".fileprovider" is used, as
                        // the platform rejects file URIs passed to other apps.
                        if ( Build.VERSION.SDK_INT<Build.VERSION_CODES.N)
                            uris.add(Uri.fromFile(files[i]));
                        else {
                            Uri contentUri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName() + ".fileprovider", files[i]);
                            uris.add(contentUri);
                        }

                    }
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    try {
                        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_mail_choose_app)));
                    }
                    catch (ActivityNotFoundException e) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.NoEmail);
                        builder.setPositiveButton(R.string.OK, null);
                        final AlertDialog dialog = builder.create();
                        if ( !activity.isFinishing())
                            dialog.show();

                    }
                }

                // deleteOnExit removes the files only when the VM terminates, so they stay
                // readable after the chooser starts; this runs whether or not the share was
                // cancelled.
                for (int i=0; i<files.length; i++) files[i].deleteOnExit();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
