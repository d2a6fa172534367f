/*
 * Runs the reader screen for a single issue PDF on top of the shared PdfReaderActivity. It reads
 * the issue's properties and an optional article id from the launch intent, and writes them back
 * so a recreated screen gets them again. It inserts advert pages after fixed page indices and
 * renders them with AdvertPageFragment. Once loading finishes, a background thread builds per-page
 * ressort names and a ressort list from the resort media. The UI thread then refreshes the overlay
 * and opens the pending article, if any. The PdfOverlay inner class drives the toolbar,
 * thumbnails, search, bookmarks, print, share and ressort panel, and TextSearchController shows
 * search hit counts.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.print.PrintHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.audio.AudioPlayerHelper;
import com.obnomex.baseapp.audio.MMMediaBrowserService;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.pdf.PdfOverlayAdapter;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileRenderListener;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfFragment;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfSelection;
import com.obnomex.pdf.engine.PageSlot;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.engine.search.SearchHit;
import com.obnomex.pdf.engine.search.SearchQuery;
import com.obnomex.pdf.engine.search.SearchTarget;
import com.obnomex.pdf.engine.search.ServerTextSearch;
import com.obnomex.pdf.engine.search.TextSearch;
import com.obnomex.p4p.content.ContentResolver;
import com.obnomex.util.FormatUtil;

import de.berlinerzeitung.areader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class PdfActivity extends PdfReaderActivity {

    /**
     * Intent extra keys read in readPropertiesFromIntent and written back in
     * writePropertiesToIntent, so each value survives a round trip through a new intent.
     */
    public static final String EXTRA_PDF_DOCUMENT_NAME = "extra_pdf_document_name";
    public static final String EXTRA_PDF_GROUP_NAME = "extra_pdf_group_name";
    public static final String EXTRA_PDF_COVER_URL = "extra_pdf_cover_url";
    public static final String EXTRA_PDF_COVER_TAG = "extra_pdf_cover_tag";
    public static final String EXTRA_HTML_EXTERNAL_BROWSER_URL_PREFFIXES = "extraHtmlExternalBrowseeUrlPreffixes";
    public static final String EXTRA_IS_BEILAGEN = "extra_is_beilagen";
    public static final String EXTRA_PDF_ARTICLE_ID_TAG = "extra_pdf_article_id_tag";

    /**
     * Static, so the pending article id outlives this activity instance when it is recreated. null
     * means it has not been read from an intent yet; each new launch resets it to null. "" means
     * none is pending or it was already handled. readPropertiesFromIntent reads the intent only
     * while this is null.
     */
    protected static String mOpenedArticleIdTag;
    /**
     * Issue properties taken from the intent: the name labels tracked screens, the group name
     * fills the mail subject, and the cover URL and tag load the ressort panel cover. The two
     * share URLs are only passed on when set.
     */
    protected String mDocName, mGroupName, mCoverImgUrl, mCoverImgTag, mShareGenUrl, mShareSendUrl;
    /**
     * Holds the URLs that handleUrl sends to an outside viewer. It is filled from the string list
     * extra and always non-null after readPropertiesFromIntent.
     */
    protected Set<String> mUrlBlackList;
    protected ArrayList<String> mUrlBlackListAL;
    private boolean mIsBeilagen;
    /**
     * Page indices after which an advert slot is inserted. The position in this list becomes the
     * advert index handed to AdvertPageFragment, e.g. 3→0, 6→1, 15→2.
     */
    private final List<Integer> advertPagesIdx = Arrays.asList(3, 6, 15);
    /**
     * Indexed by raw page. mResorts holds a name only where a new ressort starts and "" where it
     * continues; mResortsFilled repeats the current name on every page. Both stay null until
     * ResortLoaderThread finishes.
     */
    protected String[] mResorts, mResortsFilled;
    /**
     * One entry per distinct ressort name, at the first page where it starts. It feeds the ressort
     * panel adapter.
     */
    protected List<ResortItem> mResortsList;
    /**
     * Covers the reader while a pending article is being opened. It is shown in post-create and
     * hidden once autoOpenArticle has handled the id.
     */
    protected View loadingView;
    /**
     * Created lazily by getAds.
     */
    protected AdsCache mAds;

    @Override
    protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState) {
        // A new launch reads the article id of its own intent; a recreated reader keeps its own.
        if (savedInstanceState == null) {
            mOpenedArticleIdTag = null;
        }
        // On smartphones the reader is locked to portrait. This is done before the base creation
        // runs.
        if (MMApp.get().isSmartphone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState) {
        // The view is shown only if the intent carried a non-empty article id, so the reader is
        // hidden until that article opens.
        loadingView = findViewById(R.id.pdfLoadingView);
        if (loadingView != null) {
            loadingView.setVisibility(mOpenedArticleIdTag != null && !mOpenedArticleIdTag.isEmpty() ? View.VISIBLE : View.GONE);
        }
        //Setup tracking
        try {
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
            AnalyticsTracker.init(this, FirebaseAnalytics.getInstance(this));
        } catch (Exception ignore) {
        }
        // savedInstanceState is passed on so the audio helper can restore its own state. It is
        // then started, resumed and stopped from onStart, onResume and onStop.
        AudioPlayerHelper.initialize(this, savedInstanceState, MMMediaBrowserService.class,
                null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored tracking preference is applied on each start, not just once at creation.
        AnalyticsTracker.applyTrackingPreference();
        AudioPlayerHelper.start(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioPlayerHelper.stop(this);
    }

    @Override
    protected void onCustomPageSelected(PdfFragment pdfFragment, int customPageIdx) {
        // Custom pages are the inserted advert slots. There the toolbar is made INVISIBLE, which
        // keeps its layout space, and onPdfPageSelected shows it again on real PDF pages.
        if (mOverlayController != null) {
            ((PdfOverlay) mOverlayController).toolbarLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPdfPageSelected(PdfSelection sel, int currentFragmentIdx, int[] currPdfPageIndices, int[] currPdfPages, int[] pdfPageIndices) {
        if (mOverlayController != null) {
            ((PdfOverlay) mOverlayController).toolbarLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the user comes back after the pending article was handled, the id is "" and the
        // loading view is hidden.
        if (loadingView != null && (mOpenedArticleIdTag == null || mOpenedArticleIdTag.isEmpty())) {
            loadingView.setVisibility(View.GONE);
        }
        AudioPlayerHelper.resume(this);
    }

    /**
     * Opens the article whose id is pending, then sets the id to "" so this runs at most once per
     * launch. With a null or empty id it does nothing.
     */
    private void autoOpenArticle() {
        if (mOpenedArticleIdTag != null && !mOpenedArticleIdTag.isEmpty()) {
            // Scans each media index in order and uses the first ResortItem whose article id
            // matches. If the media set is null, the loop never runs and the no-match path below
            // applies.
            for (int i = 0; getPdfMedia() != null && i < getPdfMedia().size(); i++) {
                List<ContentResolver.MediaItem> l = getPdfMedia().itemsAt(i);
                if (l != null) {
                    for (ContentResolver.MediaItem item : l) {
                        if (item instanceof ContentResolver.ResortItem &&
                                ((ContentResolver.ResortItem) item).getArticleId().equals(mOpenedArticleIdTag)) {
                            // If PdfAVActivity does not start, the loading view is hidden here. If
                            // it does start, the view stays until onResume finds the id cleared.
                            if (!PdfAVActivity.startPdfAv(this, item, mPdfMedia)) {
                                if (loadingView != null) {
                                    loadingView.setVisibility(View.GONE);
                                }
                            }
                            mOpenedArticleIdTag = "";
                            return;
                        }
                    }
                }
            }
            // No matching article was found: the id is dropped and the reader revealed.
            mOpenedArticleIdTag = "";
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPdfLoadingFinished(boolean success) {
        // On failure, no ressorts load and no article opens automatically: a pending article id
        // is dropped and the loading view hidden.
        if (!success) {
            autoOpenArticle();
            return;
        }
        // Ressorts are built off the UI thread; without media, the ressort button is hidden and no
        // article can open.
        if (getPdfHasMedia()) {
            Thread thread = new ResortLoaderThread();
            thread.start();
        } else {
            if (mOverlayController != null) {
                ((PdfOverlay) mOverlayController).ressortToggleBtn.setVisibility(View.INVISIBLE);
            }
            autoOpenArticle();
        }
    }

    /**
     * Returns the first slot whose index equals advertIdx, or null if the document has no such
     * page.
     */
    private PageSlot findPageForAdvert(List<PageSlot> pages, int advertIdx) {
        for (PageSlot page : pages) {
            if (page.getIndex() == advertIdx) {
                return page;
            }
        }
        return null;
    }

    /**
     * Appends an advert slot right after each slot whose index is in advertPagesIdx, unless
     * isBeilagenPdf() is true. The list passed in is changed in place and returned.
     */
    private List<PageSlot> pdfProcessPagesForAdverts(List<PageSlot> pages) {
        if (isBeilagenPdf()) {
            return pages;
        }
        // Works from the last advert index to the first, so each insert lands after pages that
        // were already handled. With slots 0..20 the list grows by 3; with slots 0..9 only pages 3
        // and 6 get adverts.
        for (int i = advertPagesIdx.size() - 1; i >= 0; i--) {
            int pageIdx = advertPagesIdx.get(i);
            PageSlot advertPage = findPageForAdvert(pages, pageIdx);
            if (advertPage != null) {
                int location = pages.indexOf(advertPage);
                // The new slot repeats the page index. Its last argument is the advert page index,
                // which getCustomFragment maps back to an advert number.
                pages.add(location + 1, new PageSlot(advertPage.getIndex(), new int[]{advertPage.getIndex()}, pageIdx));
            }
        }
        return pages;
    }

    @Override
    protected List<PageSlot> pdfProcessPagesForLandscape(PdfDocument pdf) {
        // Both orientations get adverts the same way, after the base class has laid out its slots.
        return pdfProcessPagesForAdverts(super.pdfProcessPagesForLandscape(pdf));
    }

    @Override
    protected List<PageSlot> pdfProcessPagesForPortrait(PdfDocument pdf) {
        return pdfProcessPagesForAdverts(super.pdfProcessPagesForPortrait(pdf));
    }

    /**
     * Created on first use and reused afterwards. It reads from an "ads" folder under the PDF
     * directory.
     */
    public AdsCache getAds() {
        if (mAds == null) {
            mAds = new AdsCache(new File(getPdfDir(), "ads"));
        }
        return mAds;
    }


    @Override
    public void exit() {
        super.exit();
        // Runs after super.exit(), so the pop animation replaces the default transition of the
        // closing activity.
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    //[[ Custom / Inline HTML pages

    @Override
    protected PdfFragment getCustomFragment(int pageType, PageSlot pageSlot) {
        // The slot's tag is cast to an advert page index and looked up in advertPagesIdx, e.g. 15
        // becomes 2. A value that is not in the list gives -1.
        int advertId = (int) pageSlot.getTag();
        Bundle args = new Bundle();
        args.putInt(PdfFragment.ARG_PAGE_FRAGMENT_IDX, pageType);
        args.putInt("argAdvertIndex", advertPagesIdx.indexOf(advertId));
        PdfFragment pdfFrag = new AdvertPageFragment();
        pdfFrag.setArguments(args);
        return pdfFrag;
    }

    public boolean isBeilagenPdf() {
        return mIsBeilagen;
    }


    @Override
    public boolean windowSoftInputAdjustResizeCrosswordsPageOnly() {
        return true;
    }


    @Override
    protected PdfOverlayAdapter initOverlay() {
        return new PdfOverlay();
    }

    @Override
    public void onBackPressed() {
        // A back press reports RESULT_CANCELED, while the back-to-kiosk button reports RESULT_OK,
        // so the caller can tell the two apart.
        setResult(RESULT_CANCELED);
        exit();
    }

    @Override
    public boolean onPdfMediaClick(List<ContentResolver.MediaItem> l) {
        // Only the first item of the list decides the route. Audio and resort items open
        // PdfAVActivity with the full media set, and everything else goes to the base handling.
        ContentResolver.MediaItem media = l.get(0);
        if (media != null) {
            if (media instanceof ContentResolver.AudioItem || media instanceof ContentResolver.ResortItem) {
                return PdfAVActivity.startPdfAv(this, media, mPdfMedia);
            }
        }
        return super.onPdfMediaClick(l);
    }

    /**
     * Returns true when sUrl, compared as a whole string, is in mUrlBlackList. In that case the
     * URL is handed to an ACTION_VIEW intent. A failure to start the activity is swallowed, and
     * the URL still counts as handled.
     */
    public boolean handleUrl(String sUrl) {
        boolean usedInAtt = false;
        if (mUrlBlackList.contains(sUrl)) {
            try {
                Intent webIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(sUrl)
                );
                startActivity(webIntent);
            } catch (Throwable t) {
            }
            usedInAtt = true;
        }
        return usedInAtt;
    }

    @Override
    protected TextSearch initTextSearch(PdfDocument pdf) {
        // Server search is preferred when enabled and available. Otherwise local search over the
        // PDF text layer is used, and only when it is enabled and the document has one.
        if (isServerTextSearchEnabled()) {
            ServerTextSearch serverSearch = new ServerTextSearch(getPdfDir(), pdf);
            if (serverSearch.isAvailable()) {
                mTextSearchController = new TextSearchController(serverSearch);
            } else if (isLocalTextSearchEnabled() && pdf.hasTextLayer()) {
                mTextSearchController = new TextSearchController(pdf);
            }
        } else if (isLocalTextSearchEnabled() && pdf.hasTextLayer()) {
            mTextSearchController = new TextSearchController(pdf);
        } else {
            mTextSearchController = null;
        }

        return mTextSearchController;
    }

    @Override
    protected void readPropertiesFromIntent() {
        // The base properties are read first; the fields below then add this screen's extras.
        super.readPropertiesFromIntent();
        mDocName = getIntent().getStringExtra(EXTRA_PDF_DOCUMENT_NAME);
        mGroupName = getIntent().getStringExtra(EXTRA_PDF_GROUP_NAME);
        mCoverImgUrl = getIntent().getStringExtra(EXTRA_PDF_COVER_URL);
        mCoverImgTag = getIntent().getStringExtra(EXTRA_PDF_COVER_TAG);
        mShareGenUrl = getIntent().getStringExtra("extra_av_share_gen");
        mShareSendUrl = getIntent().getStringExtra("extra_av_share_send");
        mIsBeilagen = getIntent().getBooleanExtra(EXTRA_IS_BEILAGEN, false);
        // Only the first intent read since the launch sets the id; see mOpenedArticleIdTag.
        if (mOpenedArticleIdTag == null) {
            mOpenedArticleIdTag = getIntent().getStringExtra(EXTRA_PDF_ARTICLE_ID_TAG);
        }
        // A new set is built on each read, so URLs from an earlier intent do not carry over.
        mUrlBlackList = new HashSet<>();
        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_HTML_EXTERNAL_BROWSER_URL_PREFFIXES);
        if (urls != null) {
            mUrlBlackList.addAll(urls);
        }
    }

    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);
        intent.putExtra(EXTRA_PDF_DOCUMENT_NAME, mDocName);
        intent.putExtra(EXTRA_PDF_GROUP_NAME, mGroupName);
        intent.putExtra(EXTRA_PDF_COVER_URL, mCoverImgUrl);
        intent.putExtra(EXTRA_PDF_COVER_TAG, mCoverImgTag);
        intent.putExtra(EXTRA_IS_BEILAGEN, mIsBeilagen);
        if (mShareGenUrl != null) {
            intent.putExtra("extra_av_share_gen", mShareGenUrl);
        }
        if (mShareSendUrl != null) {
            intent.putExtra("extra_av_share_send", mShareSendUrl);
        }
        // After autoOpenArticle the value here is "", so a new intent built from this one carries
        // no pending article.
        intent.putExtra(EXTRA_PDF_ARTICLE_ID_TAG, mOpenedArticleIdTag);
        // The set is copied into an ArrayList because the extra is read back with
        // getStringArrayListExtra.
        intent.putExtra(EXTRA_HTML_EXTERNAL_BROWSER_URL_PREFFIXES, new ArrayList<>(mUrlBlackList));
    }

    /**
     * A TextSearch that also updates this activity's hit counter and loading bar. The views are
     * looked up once, in the constructor.
     */
    class TextSearchController extends TextSearch {

        protected TextView hitCountText;
        protected View searchLoadingBar;

        public TextSearchController(SearchTarget searchTarget) {
            super(searchTarget);
            hitCountText = (TextView) findViewById(R.id.pdfSearchHitCountText);
            searchLoadingBar = findViewById(R.id.pdfSearchLoadingProgressBar);
        }

        @Override
        protected HitViewHolder createHitHolder(View view) {
            return new SearchHitViewHolder(view);
        }


        @Override
        public synchronized void onSearchResults(SearchQuery query, final List<SearchHit> results) {
            super.onSearchResults(query, results);
            final int count = results.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hitCountText.setText(Html.fromHtml(getString(R.string.pdfSearchHeaderFormat, count)), TextView.BufferType.SPANNABLE);
                    searchLoadingBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public synchronized void onSearchUpdate(SearchQuery query, List<SearchHit> currResults, List<SearchHit> newResults) {
            super.onSearchUpdate(query, currResults, newResults);
            final int count = newResults.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hitCountText.setText(Html.fromHtml(getString(R.string.pdfSearchHeaderFormat, count)), TextView.BufferType.SPANNABLE);
                    searchLoadingBar.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public synchronized void onItemClick(AdapterView<?> list, View view, int position, long rawHitIdx) {
            super.onItemClick(list, view, position, rawHitIdx);
        }

        class SearchHitViewHolder extends TextSearch.HitViewHolder {

            public SearchHitViewHolder(View view) {
                super(view);
            }


            @Override
            public void bind(SearchHit hit) {
                // hit is stored before the text is set, so the base holder can use it when a row
                // is clicked.
                this.hit = hit;
                // remove spaces before punctuation and after opening quotes or brackets
                String modStr = hit.getText();
                // Drops whitespace before punctuation, then after an opening quote or bracket. For
                // example, "( a , b !" becomes "(a, b!".
                modStr = modStr.replaceAll("\\s+([.,!?;:])", "$1");
                modStr = modStr.replaceAll("([„(])\\s+", "$1");
                hitText.setText(modStr);
                thumbImage.setVisibility(View.GONE);
                progressSpinner.setVisibility(View.GONE);
                scanningText.setVisibility(View.GONE);
            }

            @Override
            public void showCount(int count) {
                try {
                    thumbImage.setVisibility(View.GONE);
                    progressSpinner.setVisibility(View.GONE);
                    scanningText.setVisibility(View.GONE);
                    hitText.setVisibility(View.VISIBLE);
                    hitText.setText(String.format(hitCountFormat, count));
                } catch (Throwable t) {
                }
            }

            @Override
            public void showScanning(int[] rawPages) {
                try {
                    thumbImage.setVisibility(View.GONE);
                    progressSpinner.setVisibility(View.GONE);
                    scanningText.setVisibility(View.VISIBLE);
                    hitText.setVisibility(View.VISIBLE);
                    scanningText.setText(R.string.pdf_text_search_item_scanning);
                    hitText.setText(PdfReaderActivity.get().getOverlayController().getPageLabel(pageIndices));
                } catch (Throwable t) {
                }
            }


        }

    }

    /**
     * Overlay shown over the pages. It adds the thumbnail toggle, print button, back-to-kiosk
     * button and ressort panel to the base overlay, and routes all their clicks through onClick.
     */
    class PdfOverlay extends PdfOverlayAdapter {

        View searchOverlayLayout;
        View thumbsToggleBtn;
        View toolbarLayout;
        View printBtn;
        View backToKioskBtn;
        View ressortToggleBtn, ressortContainer;
        ListView ressortList;
        GridView thumbsGridView;
        ImageView coverImg;
        protected ResortAdapter ressortAdapter;

        /**
         * Closes the panel only when its toggle is active. It also hides searchOverlayLayout,
         * which the panel shares as a backdrop.
         */
        public void closeRessortPanel() {
            if (ressortToggleBtn.isActivated()) {
                ressortToggleBtn.setActivated(false);
                ressortContainer.setVisibility(View.GONE);
                searchOverlayLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected View initViews() {
            View rootView = super.initViews();
            thumbsToggleBtn = rootView.findViewById(R.id.pdfThumbsToggleBtn);
            thumbsToggleBtn.setOnClickListener(this);
            searchOverlayLayout = rootView.findViewById(R.id.pdfOverlaySearchOuterLayout);
            searchOverlayLayout.setOnClickListener(this);
            // The page indices are captured here and later read by the bookmark button.
            currRawPageIdx = getCurrRawPageIdx();

            toolbarLayout = rootView.findViewById(R.id.pdfOverlayToolbarLayout);
            // The print button is looked up in the activity's views, not under the overlay root.
            printBtn = getActivity().findViewById(R.id.pdfOverlayPrintOptionBtn);
            printBtn.setOnClickListener(this);

            backToKioskBtn = rootView.findViewById(R.id.pdfBackToKioskButton);
            backToKioskBtn.setOnClickListener(this);
            ressortToggleBtn = rootView.findViewById(R.id.pdfRessortToggleBtn);
            ressortToggleBtn.setOnClickListener(this);

            ressortContainer = rootView.findViewById(R.id.pdfRessortContainer);
            ressortContainer.setOnClickListener(this);
            coverImg = (ImageView) rootView.findViewById(R.id.pdfRessortCoverImg);
            // The cover tag is the Glide signature, so a new tag loads a fresh image instead of
            // the disk-cached one.
            Glide.with(getActivity())
                    .load(mCoverImgUrl)
                    .signature(new ObjectKey(mCoverImgTag))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(coverImg);
            ressortList = (ListView) rootView.findViewById(R.id.pdfResortList);
            // Only smartphones use the grid for thumbnails; other devices use the base class's
            // thumbsListView.
            if (MMApp.get().isSmartphone()) {
                thumbsGridView = (GridView) rootView.findViewById(R.id.pdfOverlayThumbsGridView);
                thumbsGridView.setAdapter(this);
                thumbsGridView.setOnItemClickListener(this);
            }
            // The share button is hidden when sending pages by email is turned off.
            if (!getPdfSendPageByEmail()) {
                shareBtn.setVisibility(View.GONE);
            }
            return rootView;
        }

        @Override
        public void showPages(int[] rawPageIndices) {
            super.showPages(rawPageIndices);
            // A two-page spread logs one screen per logical page, e.g. "Name page: 4" and "Name
            // page: 5". Nothing is logged without a document name.
            if (mDocName != null) {
                AnalyticsTracker.trackScreen(PdfActivity.this, mDocName + " page: " + getCurrLogicalPageNo()[0]);
                if (getCurrLogicalPageNo().length > 1) {
                    AnalyticsTracker.trackScreen(PdfActivity.this, mDocName + " page: " + getCurrLogicalPageNo()[1]);
                }
            }
        }

        @Override
        public void closeShareOptions() {
            // performClick routes through onClick, so the panels close with the same state changes
            // as a tap.
            if (outerLayout != null && outerLayout.getVisibility() == View.VISIBLE) {
                outerLayout.performClick();
            }
            if (searchOverlayLayout != null && searchOverlayLayout.getVisibility() == View.VISIBLE) {
                searchOverlayLayout.performClick();
            }
        }

        @Override
        public String getPageLabel(int[] rawPageIndices) {
            String text;
            // A first raw index of 1 always gets firstPageLabel. Otherwise one index fills
            // singlePageFormat, and two, e.g. [4, 5], fill doublePageFormat with 4 and 5.
            if (rawPageIndices[0] == 1) {
                text = firstPageLabel;
            } else if (rawPageIndices.length == 1) {
                text = String.format(singlePageFormat, rawPageIndices[0]);
            } else {
                text = String.format(doublePageFormat, rawPageIndices[0], rawPageIndices[1]);
            }
            return text;
        }

        @Override
        protected PdfOverlayAdapter.ThumbViewHolder createThumbHolder(View view) {
            return new ThumbViewHolder(view);
        }

        @Override
        protected PdfOverlayAdapter.ShareTask createShareTask(File[] pdfPngs, int[] currRawPageIdx) {
            return new PageMailContent(pdfPngs, currRawPageIdx);
        }


        @Override
        public void onClick(View v) {
            // While the shared backdrop is visible, any click closes search, thumbnails and the
            // ressort panel. It then falls through to the base handler as a click on outerLayout.
            // A second tap on the ressort or thumbnail button therefore closes its panel here.
            if (searchOverlayLayout != null &&
                    (searchOverlayLayout.getVisibility() == View.VISIBLE || v == searchOverlayLayout)) {

                searchBtn.setActivated(false);
                searchOverlayLayout.setVisibility(View.GONE);

                if (thumbsToggleBtn.isActivated()) {
                    if (MMApp.get().isSmartphone()) {
                        thumbsGridView.setVisibility(View.GONE);
                    } else {
                        thumbsListView.setVisibility(View.INVISIBLE);
                    }
                    thumbsToggleBtn.setActivated(false);
                }
                if (ressortToggleBtn.isActivated()) {
                    ressortToggleBtn.setActivated(false);
                    ressortContainer.setVisibility(View.GONE);
                }
                v = outerLayout;
            } else if (v == thumbsToggleBtn || thumbsListView.getVisibility() == View.VISIBLE) {

                if (thumbsToggleBtn.isActivated()) {
                    if (MMApp.get().isSmartphone()) {
                        thumbsGridView.setVisibility(View.INVISIBLE);
                    } else {
                        thumbsListView.setVisibility(View.INVISIBLE);
                    }
                    searchOverlayLayout.setVisibility(View.GONE);
                    thumbsToggleBtn.setActivated(false);
                } else {
                    if (MMApp.get().isSmartphone()) {
                        thumbsGridView.setVisibility(View.VISIBLE);
                    } else {
                        thumbsListView.setVisibility(View.VISIBLE);
                    }
                    searchOverlayLayout.setVisibility(View.VISIBLE);
                    thumbsToggleBtn.setActivated(true);
                }
                return;
            } else if (v == searchBtn) {
                // Search stays closed while cut mode is active. The keyboard opens when the query
                // is shorter than the minimum, or long enough but with no hits. With a minimum of
                // 3, "ab" opens it, while "abc" with 5 hits does not.
                if (searchOverlayLayout != null && !isCutModeActive()) {
                    searchOverlayLayout.setVisibility(View.VISIBLE);
                    searchCloud.setVisibility(View.VISIBLE);
                    searchBtn.setActivated(true);
                    searchEditText.requestFocus();
                    if ((searchEditText.getText().length() >= getActivity().getTextSearch().getMinQueryLength() && getActivity().getTextSearch().getCount() == 0) ||
                            searchEditText.getText().length() < getActivity().getTextSearch().getMinQueryLength()) {
                        inputMethodManager.showSoftInput(searchEditText, 0);
                    }
                }

                return;
            } else if (v == bookmarkBtn) {
                // Toggles a bookmark on the pages captured in currRawPageIdx; only adding one
                // shows a confirmation.
                if (isRangeBookmarked(currRawPageIdx)) {
                    removeBookmark(currRawPageIdx);
                } else {
                    addBookmark(currRawPageIdx);
                    showMsgOkDialog(0, R.string.pdf_merk_added, 0, null);
                }
                return;
            } else if (v == shareBtn) {
                // handled by the base overlay below
            } else if (v == printBtn) {
                try {
                    // A single landscape page is rendered at the double-page width; anything else
                    // uses the single width.
                    int[] currPdfPages = getCurrRawPageIdx();
                    if (currPdfPages.length == 1 && getPdfLib().getPage(currPdfPages[0]).isLandscape()) {
                        new PrintPageTask(currPdfPages, shareDoubleWidthPx, shareHeightPx);
                    } else {
                        new PrintPageTask(currPdfPages, shareSingleWidthPx, shareHeightPx);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return;
            } else if (v == backToKioskBtn) {

                setResult(RESULT_OK);
                exit();
                return;
            } else if (v == ressortToggleBtn) {
                if (ressortToggleBtn.isActivated()) {
                    ressortToggleBtn.setActivated(false);
                    ressortContainer.setVisibility(View.GONE);
                    searchOverlayLayout.setVisibility(View.GONE);
                } else {
                    ressortToggleBtn.setActivated(true);
                    ressortContainer.setVisibility(View.VISIBLE);
                    searchOverlayLayout.setVisibility(View.VISIBLE);
                }
                // The adapter is created on the first toggle once the loader has built the list,
                // and keeps that list instance.
                if (ressortAdapter == null && mResortsList != null) {
                    ressortAdapter = new ResortAdapter(mResortsList);
                    ressortList.setAdapter(ressortAdapter);
                }
                return;
            } else if (v == ressortContainer) {
                this.closeRessortPanel();
                return;
            }
            super.onClick(v);

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picking a thumbnail closes the thumbnail panel and backdrop before the base class
            // jumps to the page.
            if (MMApp.get().isSmartphone()) {
                thumbsGridView.setVisibility(View.INVISIBLE);
            } else {
                thumbsListView.setVisibility(View.INVISIBLE);
            }
            searchOverlayLayout.setVisibility(View.GONE);
            thumbsToggleBtn.setActivated(false);
            super.onItemClick(parent, view, position, id);
        }

        // renders the given pages one after another and passes each bitmap to the print helper
        class PrintPageTask implements TileRenderListener, Runnable, DialogInterface.OnCancelListener {

            /**
             * Set when the progress dialog is cancelled. Tile callbacks then stop printing further
             * pages.
             */
            boolean cancelled = false;
            String titlePrefix;
            int[] rawPageIdx;
            int tileIndex = 0;
            int pageWidth;
            int pageHeight;

            @Override
            public void onTileReady(TileManager.TileResult tr, boolean isLast) {
                // After cancelling, no further tiles are printed or requested.
                if (cancelled) {
                    return;
                }

                if (tr.getBitmap() != null) {

                    // Titles use one-based page numbers. Raw index 4 with the prefix "Title: "
                    // becomes "Title: 5".
                    final String imgTitle = titlePrefix + (rawPageIdx[tileIndex] + 1);
                    final Bitmap bitmap = tr.getBitmap();
                    final Context context = PdfActivity.this;
                    if (context != null && bitmap != null) {
                        try {
                            PrintHelper helper = new PrintHelper(context);

                            helper.setScaleMode(PrintHelper.SCALE_MODE_FIT);

                            helper.printBitmap(imgTitle, bitmap);
                        } catch (Exception e) {
                        }
                    }


                }

                // A tile without a bitmap still moves on to the next page. Tiles that are already
                // available come back at once and are handled here directly; the rest arrive later
                // through this listener.
                tileIndex++;
                if (tileIndex < rawPageIdx.length) {
                    TileManager.TileResult tr0 = getTileManager().requestTile(rawPageIdx[tileIndex], false, true, pageWidth, pageHeight, this);
                    if (tr0 != null && tr0.getBitmap() != null) {
                        onTileReady(tr0, tr0.isFinal());
                    }
                    return;
                }

                // All pages are done, so run() hides the progress dialog on the UI thread.
                runOnUiThread(this);
            }

            public PrintPageTask(int[] currPdfPages, int tileWidthPx, int tileHeightPx) {
                this.rawPageIdx = currPdfPages;
                this.pageWidth = tileWidthPx;
                this.pageHeight = tileHeightPx;
                // The progress dialog is shown first, with this task as its cancel listener, so
                // the user can cancel while rendering.
                showBlockingProgress(R.string.printGeneratingPage, this);


                titlePrefix = getPdfTitle() + ": ";
                // The first page is requested here. Later pages are requested one at a time from
                // onTileReady, keeping the pages in order.
                TileManager.TileResult tr = getTileManager().requestTile(rawPageIdx[tileIndex], false, true, pageWidth, pageHeight, this);
                if (tr != null && tr.getBitmap() != null) {
                    onTileReady(tr, tr.isFinal());
                }
            }


            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled = true;
            }

            @Override
            public void run() {
                hideBlockingProgress();
            }
        }

        class ThumbViewHolder extends PdfOverlayAdapter.ThumbViewHolder {

            TextView ressortText;
            TextView pageNoText;
            ImageView singlePageImg;
            ImageView doublePageImg;
            View bookmarkView;
            View currMarkView;

            public ThumbViewHolder(View view) {
                super(view);
                ressortText = (TextView) view.findViewById(R.id.pdfOThumbRessortTextView);
                pageNoText = (TextView) view.findViewById(R.id.pdfOThumbPageNoTextView);
                singlePageImg = (ImageView) view.findViewById(R.id.pdfOThumbSinglePageImage);
                doublePageImg = (ImageView) view.findViewById(R.id.pdfOThumbDoublePageImage);
                bookmarkView = view.findViewById(R.id.pdfOThumbBookmark);
                currMarkView = view.findViewById(R.id.pdfOThumbCurrMarkLayout);
            }

            @Override
            public void bind(PdfPage page, int pageIndex) {
                // Tablets use the base binding. Smartphones get their own layout with a bookmark
                // marker, current-page mark, label and a single thumbnail image.
                if (MMApp.get().isTablet()) {
                    super.bind(page, pageIndex);
                } else {
                    if (isPageBookmarked(page)) {
                        bookmarkView.setVisibility(View.VISIBLE);
                    } else {
                        bookmarkView.setVisibility(View.INVISIBLE);
                    }

                    if (isCurrentPage(page)) {
                        currMarkView.setBackgroundColor(getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
                    } else {
                        currMarkView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    pageNoText.setText(getPageLabel(page.getPageNumbers()));

                    doublePageImg.setVisibility(View.GONE);
                    singlePageImg.setVisibility(View.VISIBLE);
                    // A cached thumbnail is shown at once. Otherwise the image is cleared so a
                    // recycled view does not show another page, and onTileReady fills it in later.
                    TileManager.TileResult tr = getActivity().getTileManager().requestThumbnail(pageIndex, this);
                    if (tr != null && tr.getBitmap() != null) {
                        singlePageImg.setImageBitmap(tr.getBitmap());
                    } else {
                        singlePageImg.setImageBitmap(null);
                    }
                }
                // The ressort name is set on both device types. It stays "" until the loader has
                // finished.
                ressortText.setText(getRessort(pageIndex));

            }

            @Override
            public void onTileReady(final TileManager.TileResult tr, boolean hasChanges) {
                if (MMApp.get().isTablet()) {
                    super.onTileReady(tr, hasChanges);
                } else {
                    // The bitmap is set through the main looper, so the callback may arrive on any
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            singlePageImg.setImageBitmap(tr.getBitmap());
                            singlePageImg.postInvalidate();
                        }
                    });
                }
            }
        }

        private class PageMailContent extends PdfOverlayAdapter.ShareTask {

            public PageMailContent(File[] pdfPngs, int[] currRawPageIdx) {
                super(pdfPngs, currRawPageIdx);
            }

            @Override
            protected String buildEmailBody(int[] currRawPageIdx) {
                return getString(R.string.sendPdfPageMailBody);
            }


            @Override
            protected String buildEmailSubject(int[] currRawPageIdx) {
                // The subject shows one page, e.g. "4", or a range, e.g. "4-5". Without indices
                // the page part stays blank, and the group name is always filled in.
                if (currRawPageIdx == null) {
                    return String.format("Seite %s aus der Ausgabe %s", "", mGroupName);
                } else {
                    StringBuilder pageNo = new StringBuilder().append(currRawPageIdx[0]);
                    if (currRawPageIdx.length > 1) {
                        pageNo.append("-").append(currRawPageIdx[1]);
                    }
                    return String.format("Seite %s aus der Ausgabe %s", pageNo.toString(), mGroupName);
                }
            }
        }

    }

    /**
     * Reads ads.json from the given folder.
     */
    class AdsCache {

        protected File adsDir;

        protected AdsCache(File adsDir) {
            this.adsDir = adsDir;
            File adsJsonF = new File(adsDir, "ads.json");
            JSONObject adsJson;
            try {
                // A missing or unreadable file, or invalid JSON, falls back to an empty JSON
                // object.
                String txt = FormatUtil.readFileText(adsJsonF);
                adsJson = new JSONObject(txt);
            } catch (Throwable t) {
                adsJson = new JSONObject();
            }

        }

    }

    //[[ navigation panel
    class ResortLoaderThread extends Thread {

        @Override
        public void run() {
            try {
                List<ResortItem> resortsList = new ArrayList<ResortItem>();
                String lastResort = "";
                String[] resorts = new String[getAllPdfRawPages().length];
                String[] resortsFilled = new String[getAllPdfRawPages().length];

                for (int i = 0; i < resorts.length; i++) {
                    // Per raw page, the first ResortItem with a usable category decides the page.
                    // Pages without media get "" in both arrays.
                    List<ContentResolver.MediaItem> l = getPdfMedia().itemsAt(i);
                    if (l != null && !l.isEmpty()) {
                        for (ContentResolver.MediaItem item : l) {
                            if (item instanceof ContentResolver.ResortItem) {
                                final JSONObject json = ((ContentResolver.ResortItem) item).getArticleJson();
                                final String resort = json.optString("category", "");

                                // Runs before the blank check, and lastResort starts as "". So
                                // blank categories on leading pages give "" in both arrays; after
                                // a real ressort they are skipped in favour of the next item.
                                if (resort.equals(lastResort)) {
                                    resorts[i] = "";
                                    resortsFilled[i] = resort;
                                    break;
                                }
                                if (resort.trim().isEmpty()) {
                                    continue;
                                }

                                // If no item on a page sets a value, its entries stay null. For
                                // categories A, A, B, A the arrays become [A, "", B, A] and [A, A,
                                // B, A], and the list becomes [A@0, B@2].
                                resorts[i] = resort;
                                resortsFilled[i] = resort;
                                lastResort = resort;
                                // ResortItem equality compares names only, so a ressort that
                                // returns later keeps its first page in the list.
                                if (!resortsList.contains(new ResortItem(resort, i))) {
                                    resortsList.add(new ResortItem(resort, i));
                                }
                                break;
                            }
                        }
                    } else {
                        resorts[i] = "";
                        resortsFilled[i] = "";
                    }
                }
                // The list and arrays are assigned only once complete; until then getRessort and
                // getRessortFilled return "" and the ressort panel shows no list.
                mResortsList = resortsList;
                mResorts = resorts;
                mResortsFilled = resortsFilled;

                // The article opens only after the ressort data is built, on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is refreshed before the article opens, so thumbnails pick up
                        // the ressort names.
                        if (mOverlayController != null) {
                            mOverlayController.notifyDataSetChanged();
                        }
                        autoOpenArticle();
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }

    /**
     * Simple item for ressort-listview
     */
    class ResortItem {
        String name;
        int pageIdx;

        public ResortItem(String name, int pageIdx) {
            this.name = name;
            this.pageIdx = pageIdx;
        }

        /**
         * Two items are equal when their names match; pageIdx is ignored, as the loader's contains
         * check needs.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof ResortItem))
                return false;
            return name.equals(((ResortItem) obj).name);
        }

    }

    class ResortAdapter extends BaseAdapter {

        List<ResortItem> resorts;

        public ResortAdapter(List<ResortItem> resorts) {
            this.resorts = resorts;
        }

        @Override
        public int getCount() {
            return resorts.size();
        }

        @Override
        public Object getItem(int position) {
            return resorts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are inflated once and then reused with their holder. Each call sets the
            // holder's item, so a reused row jumps to its current ressort.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(PdfReaderActivity.get());
                convertView = inflater.inflate(R.layout.pdf_reader_resort_list_item, parent, false);
                convertView.setTag(new ResortViewHolder(convertView));
            }
            ResortViewHolder holder = (ResortViewHolder) convertView.getTag();
            holder.item = resorts.get(position);
            holder.nameText.setText(holder.item.name);
            return convertView;
        }
    }

    class ResortViewHolder implements View.OnClickListener {

        ResortItem item;
        TextView nameText;

        public ResortViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.pdfResortNameText);
            nameText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Jumps to the ressort's first page and then closes the panel.
            if (v == nameText) {
                selectRawPageIdx(new int[]{item.pageIdx}, true);
                if (mOverlayController != null) {
                    ((PdfOverlay) mOverlayController).closeRessortPanel();
                }
            }
        }

    }

    //]]

    public String getRessort(int pageIndex) {
        // Returns "" until the loader has finished. After that, pageIndex must be below the raw
        // page count the loader used.
        if (mResorts == null) {
            return "";
        }
        return mResorts[pageIndex];
    }

    public String getRessortFilled(int pageIndex) {
        // Like getRessort, but every page carries its current ressort name.
        if (mResortsFilled == null) {
            return "";
        }
        return mResortsFilled[pageIndex];
    }


}
