/*
 * Binds a list of Issue documents into RecyclerView rows that show a cover, name, date, size,
 * price and download state. Each PdfViewHolder fills its views in setup and then stays live. It
 * registers on the EventBus under the document's zip event name so uiEvent can redraw the download
 * state, gets its cover through the ThumbListener callbacks and gets store prices through PayLib.
 * All rows use the one layout passed to the constructor, which is also returned as the view type
 * so onCreateViewHolder can inflate it directly. Items come only from setItems, and until then the
 * list is null and the adapter shows no rows.
 */
package com.obnomex.baseapp.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.support.DateFormatter;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.ArchivedDocument;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PriceItem;
import com.obnomex.util.FormatUtil;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbCache;
import com.obnomex.util.thumbs.ThumbListener;

import de.berlinerzeitung.areader.R;

import pay.lib.core.PayLib;
import pay.lib.core.PayLibItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeSupplementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Null until setItems is called, which getItemCount counts as zero rows.
     */
    protected List<Issue> items;
    MainActivity activity;
    /**
     * Layout resource for every row; it doubles as the view type and also selects the
     * prospekt-style date range in setup.
     */
    protected int layoutResId;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates PdfViewHolder instances.
        final PdfViewHolder pdfHolder = (PdfViewHolder) holder;

        // A recycled holder is set up again for the new issue, which re-registers it for zip
        // events and reloads its thumb and zip state.
        pdfHolder.setup(items.get(position));

        pdfHolder.itemView.setOnClickListener(new RegionItemClickListener(this, position, pdfHolder));
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int layout) {
        View listItem = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);

        return new PdfViewHolder(listItem);

    }



    public HomeSupplementsAdapter(MainActivity activity, int layoutResId){
        this.activity = activity;
        this.layoutResId = layoutResId;
    }


    @Override
    public long getItemId(int position) {
        // Uses the document id as the row id, so items must be set before this is called.
        return items.get(position).getDocumentId();
    }

    @Override
    public int getItemViewType(int position) {
        return layoutResId;
    }


    @Override
    public int getItemCount() {
        if(items == null){
            return 0;
        }
        return items.size();
    }


    /**
     * Row holder that is also the listener for its thumb, its zip events and its price data, so
     * each callback updates this row's views directly.
     */
    public class PdfViewHolder extends RecyclerView.ViewHolder implements ThumbListener, EventListener, PayLib.PayLibDataListener {

        protected Issue mPdfDocument;
        /**
         * Archive entry for the issue, which may be null; it only decides the update mark in state
         * 3.
         */
        protected ArchivedDocument mArchivedPdfDocument;
        protected ZipDir mZip;
        protected String mZipDirEventName;
        protected View mRoot;
        protected Thumb mThumb;
        ImageView mCover;
        TextView mItemHomeSupplementsDownloadProgressText;
        TextView mItemHomeSupplementsPdfNameText;
        TextView mItemHomeSupplementsPdfDateText;
        TextView mItemHomeSupplementsPdfSizeText;
        protected View mItemSupplementsMainDownloadLayer;
        protected View mItemHomeSupplementsBuyMark;

        protected TextView mItemHomeSupplementsPdfPriceText;

        protected ProgressBar mItemHomeSupplementsDownloadProgressBar;

        protected View mItemHomeSupplementsDownloadMark;
        protected View mLoadingView;
        protected View mItemHomeSupplementsUpdateMark;

        /**
         * Fills every view for the issue and hooks the holder up to zip, thumb and price updates.
         * Any Throwable raised along the way is caught and dropped, so a failing step leaves the
         * remaining views as they were.
         */
        public void setup(Issue issue) {
            try {

                mPdfDocument = issue;
                mArchivedPdfDocument = App.get().archive().getArchivedDocument(mPdfDocument);

                // The holder keeps the current event name so uiEvent can ignore updates that still
                // arrive for an issue this holder showed before it was recycled.
                mZipDirEventName = mPdfDocument.getZipDirEventName();
                EventBus.register(mZipDirEventName, this);

                mZip = App.get().getZipDirForDoc(mPdfDocument);

                // Draws the download or purchase marks for the current zip state; a null zip
                // leaves them unchanged.
                setupZipState(mZip);
                loadThumb(false);


                mItemHomeSupplementsPdfNameText.setText(mPdfDocument.getName());

                // Prospekt rows show a validity range. With validUntil set, the two dates go on
                // separate lines as "from -" and "till"; otherwise only the start date appears.
                if(layoutResId == R.layout.item_home_prospekts){
                    String dateRangeStr;
                    Date valid_from = mPdfDocument.getDate();
                    Date valid_till = mPdfDocument.getValidUntil();

                    if(valid_till == null){
                        dateRangeStr = DateFormatter.shortDateFormat.format(valid_from);
                    }else{
                        dateRangeStr = String.format("%s -\n%s",
                            DateFormatter.shortDateFormat.format(valid_from), DateFormatter.shortDateFormat.format(valid_till));
                    }

                    mItemHomeSupplementsPdfDateText.setText(dateRangeStr);
                }else {
                    mItemHomeSupplementsPdfDateText.setText(DateFormatter.dayMonthYearFormat.format(mPdfDocument.getDate()));
                }

                // the size is only shown for a downloaded document
                if ((mZip != null) && (mZip.getState() == 3)) {
                    mItemHomeSupplementsPdfSizeText.setText(DateFormatter.formatSizeMb(mPdfDocument.getFileSize()));
                    mItemHomeSupplementsPdfSizeText.setVisibility(View.VISIBLE);
                } else {
                    mItemHomeSupplementsPdfSizeText.setVisibility(View.GONE);
                }



                // A price is looked up only for issues the user has no access to and that are not
                // free; the result arrives later in payLibItemDataLoaded.
                if(!App.get().abo().hasDocAccess(mPdfDocument) && !mPdfDocument.isFree()){
                    ArrayList<PriceItem> prices = new ArrayList<>();
                    if(mPdfDocument != null){
                        PriceItem priceItem = mPdfDocument.getPriceItem();
                        if(priceItem != null){
                            prices.add(priceItem);
                        }

                        // With no price item, the price text is cleared and hidden but keeps its
                        // space (INVISIBLE).
                        if(prices.size() > 0){
                            PayLib.getInstance().loadItemData(this, PriceItem.collectProductIds(prices), DeviceIdentity.get().getAccountUid());
                        }else{
                            mItemHomeSupplementsPdfPriceText.setText("");
                            mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);
                        }
                    }
                }

            }catch (Throwable e){

            }


        }


        public PdfViewHolder(View listItemRoot) {
            super(listItemRoot);
            mCover = (ImageView) listItemRoot.findViewById(R.id.itemHomeSupplementsCoverImg);
            mItemHomeSupplementsDownloadProgressText = (TextView) listItemRoot.findViewById(R.id.itemHomeSupplementsDownloadProgressText);
            mItemHomeSupplementsPdfNameText = (TextView) listItemRoot.findViewById(R.id.itemHomeSupplementsPdfNameText);
            mItemHomeSupplementsPdfDateText = (TextView) listItemRoot.findViewById(R.id.itemHomeSupplementsPdfDateText);
            mItemHomeSupplementsPdfSizeText = (TextView) listItemRoot.findViewById(R.id.itemHomeSupplementsPdfSizeText);
            mItemSupplementsMainDownloadLayer = listItemRoot.findViewById(R.id.itemHomeSupplementsDownloadLayer);
            mItemHomeSupplementsDownloadProgressBar = (ProgressBar) listItemRoot.findViewById(R.id.itemHomeSupplementsDownloadProgressBar);
            mItemHomeSupplementsBuyMark = listItemRoot.findViewById(R.id.itemHomeSupplementsBuyMark);

            mItemHomeSupplementsPdfPriceText = (TextView) listItemRoot.findViewById(R.id.itemHomeSupplementsPdfPriceText);

            mItemHomeSupplementsDownloadMark = listItemRoot.findViewById(R.id.itemHomeSupplementsDownloadMark);
            mLoadingView = listItemRoot.findViewById(R.id.itemHomeSupplementsLoadingLayer);
            mItemHomeSupplementsUpdateMark = listItemRoot.findViewById(R.id.itemHomeSupplementsUpdateMark);
            mRoot = listItemRoot;
        }

        public ArchivedDocument getArchivedPdfDocument() {
            return mArchivedPdfDocument;
        }

        /**
         * Asks the shared ThumbCache for the cover, keyed by thumb URL and by the last-modified
         * time as text, so a changed document gets a new thumb. If the bitmap is already there it
         * is shown now and the loading layer is hidden; otherwise the loading layer stays until
         * thumbAvailable or thumbError.
         */
        public void loadThumb(boolean cacheOnly) {
            mRoot.setTag(this);
            mThumb = ThumbCache.getInstance().getThumb(mPdfDocument.getThumbUrl(cacheOnly), "" + mPdfDocument.getLastModified().getTime(), this);

            Bitmap bm = mThumb.getBitmap();
            mLoadingView.setVisibility(bm == null ? View.VISIBLE : View.GONE);
            mCover.setImageBitmap(bm);
        }


        @Override
        public void payLibItemDataLoaded(List<PayLibItem> items) {
            for(PayLibItem item : items){
                try {
                    if(mItemHomeSupplementsPdfPriceText != null) {
                        mItemHomeSupplementsPdfPriceText.setText(item.getPrice());
                    }
                    break;
                }catch (Throwable e){
                    mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);
                }
            }
        }


        @Override
        public boolean uiEvent(String key, Object message) {
            // Accepts only events for the zip of the issue bound right now; the message is taken
            // as the new ZipDir and stored before redrawing.
            if (key.equals(mZipDirEventName)) {
                setupZipState(mZip = (ZipDir) message);
                return true;
            }
            return false;
        }

        /**
         * Sets the marks and progress views from the zip state. State 0 offers buying or shows
         * nothing, state 3 may show the update mark, and states 1 and 2 show progress. Any other
         * state changes nothing.
         */
        protected void setupZipState(ZipDir zip) {
            if (zip == null) {
                return;
            }
            mZip = zip;
            switch (mZip.getState()) {
                case 0: {
                    // not downloaded: offer download or purchase
                    mItemSupplementsMainDownloadLayer.setVisibility(View.INVISIBLE);
                    if (!App.get().abo().hasDocAccess(mPdfDocument) && !mPdfDocument.isFree()) {
                        mItemHomeSupplementsBuyMark.setVisibility(View.VISIBLE);
                        if(mItemHomeSupplementsPdfPriceText != null) {
                            mItemHomeSupplementsPdfPriceText.setVisibility(View.VISIBLE);
                        }
                        mItemHomeSupplementsDownloadMark.setVisibility(View.INVISIBLE);
                    } else {
                        mItemHomeSupplementsDownloadMark.setVisibility(View.INVISIBLE);
                        mItemHomeSupplementsBuyMark.setVisibility(View.INVISIBLE);
                        if(mItemHomeSupplementsPdfPriceText != null) {
                            mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                }
                case 3: {
                    // downloaded
                    if (mArchivedPdfDocument != null && mArchivedPdfDocument.isUpdateAvailable()) {
                        mItemHomeSupplementsUpdateMark.setVisibility(View.VISIBLE);
                    } else {
                        mItemHomeSupplementsUpdateMark.setVisibility(View.INVISIBLE);
                    }
                    mItemSupplementsMainDownloadLayer.setVisibility(View.INVISIBLE);
                    mItemHomeSupplementsBuyMark.setVisibility(View.INVISIBLE);
                    if(mItemHomeSupplementsPdfPriceText != null) {
                        mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);
                    }
                    mItemHomeSupplementsDownloadMark.setVisibility(View.INVISIBLE);
                    break;
                }
                case 1:
                case 2: {
                    // download in progress: show the progress
                    ZipDownload downloadStatus = mZip.getDownload();
                    // With no download object yet, the progress reads 0 of 1000, so the bar is
                    // empty.
                    if (downloadStatus == null) {
                        final int min = 0, max = 1000;
                        mItemHomeSupplementsDownloadProgressText.setText(FormatUtil.formatProgress(min, max));
                        mItemHomeSupplementsDownloadProgressBar.setMax(max);
                        mItemHomeSupplementsDownloadProgressBar.setProgress(min);
                    } else {
                        mItemHomeSupplementsDownloadProgressText.setText(FormatUtil.formatProgress(downloadStatus.getProgress(), downloadStatus.getProgressMax()));
                        mItemHomeSupplementsDownloadProgressBar.setMax(downloadStatus.getProgressMax());
                        mItemHomeSupplementsDownloadProgressBar.setProgress(downloadStatus.getProgress());
                    }
                    mItemHomeSupplementsDownloadProgressText.setVisibility(View.VISIBLE);
                    mItemHomeSupplementsDownloadProgressBar.setVisibility(View.VISIBLE);
                    mItemHomeSupplementsDownloadProgressBar.invalidate();
                    mItemSupplementsMainDownloadLayer.setVisibility(View.VISIBLE);
                    mItemHomeSupplementsUpdateMark.setVisibility(View.INVISIBLE);
                    mItemHomeSupplementsDownloadMark.setVisibility(View.INVISIBLE);
                    mItemHomeSupplementsBuyMark.setVisibility(View.INVISIBLE);
                    if(mItemHomeSupplementsPdfPriceText != null) {
                        mItemHomeSupplementsPdfPriceText.setVisibility(View.INVISIBLE);
                    }
                    break;
                }

            }
        }

        @Override
        public boolean thumbAvailable(Thumb thumb) {
            // Ignores callbacks for a thumb requested earlier, before this holder was rebound to
            // another issue.
            if (thumb != mThumb) {
                return false;
            }

            Bitmap bm = thumb.getBitmap();
            // The cover starts transparent and fades to full opacity only when a bitmap arrived,
            // so a null bitmap leaves it transparent.
            mCover.setAlpha(0f);
            mCover.setImageBitmap(bm);

            if(bm != null) {
                mCover.animate().alpha(1f);
            }

            mLoadingView.setVisibility(View.GONE);
            return true;
        }

        public void thumbError(Thumb thumb, int errCode) {
            //Error loading image
            mCover.setImageBitmap(null);

            if (mLoadingView != null) {
                // Hiding is posted to the view's message queue so it runs on the UI thread.
                mLoadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadingView != null) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the list reference and redraws every row. The adapter holds the given list itself,
     * so later changes to it show only after another notify.
     */
    public void setItems(List<Issue> docs) {
        this.items = docs;
        notifyDataSetChanged();
    }

}
