/*
 * Shows issues in a RecyclerView, each bound to an IssueViewHolder that draws the cover thumbnail,
 * the date in three parts, the size and the download state. Taps go to HomeItemClickListener,
 * which calls back into openDoc. openDoc opens a downloaded issue (with an update popup first when
 * one is pending) or starts a download when none exists yet. Each bound holder registers on the
 * EventBus under its issue's event name and redraws its download state when a ZipDir is posted
 * under that name, while cover bitmaps arrive later through ThumbListener. Until setIssues is
 * called the list is null and the adapter reports zero items.
 */
package com.obnomex.baseapp.adapter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.MMApp;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.support.DateFormatter;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.ArchivedDocument;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.FormatUtil;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbCache;
import com.obnomex.util.thumbs.ThumbListener;

import de.berlinerzeitung.areader.R;

import java.util.List;

public class HomeIssueAdapter extends RecyclerView.Adapter {

    /**
     * Read directly by HomeItemClickListener at click time, so it must still match the positions
     * bound earlier; setIssues stores the caller's list reference.
     */
    protected List<Issue> issues;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates IssueViewHolder.
        IssueViewHolder holder = (IssueViewHolder) viewHolder;
        holder.setup(issues.get(position));
        // A new listener replaces the one left on a recycled view and captures the position as of
        // this bind, which is looked up in issues when tapped.
        holder.itemView.setOnClickListener(new HomeItemClickListener(this, position, holder));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, so it can be inflated
        // directly; attachToRoot is false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new IssueViewHolder(view);
    }

    /**
     * Used by openDoc to show the update popup.
     */
    MainActivity activity;

    public HomeIssueAdapter(MainActivity orgCurrActivity) {
        activity = orgCurrActivity;
    }

    @Override
    public int getItemCount() {
        return issues == null ? 0 : issues.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView uses this only when stable ids are enabled on the adapter.
        return issues.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the same layout, which doubles as the view type handed to
        // onCreateViewHolder.
        return R.layout.item_home_main_issue;
    }

    /**
     * Does nothing for a null issue or for ZipDir states other than 0 and 3, such as a download in
     * progress; a null holder skips the update check and opens the document directly.
     */
    protected void openDoc(Issue pdf, IssueViewHolder holder) {
        if (pdf == null)
            return;

        ZipDir zip = App.get().getZipDirForDoc(pdf);

        // state 3: downloaded, state 0: not downloaded yet
        if (zip.getState() == 3) {
            // Check Update
            if (holder != null && App.get().archive().getArchivedDocument(pdf).hasUpdate() && DeviceIdentity.isUpdateCheckEnabled()) {
                activity.issueUpdatePopupShow(pdf, holder);
            } else {
                App.get().getCurrActivity().openPdf(pdf, -1, false);
            }
        } else if (zip.getState() == 0) {
            App.get().downloadDoc(pdf);
        }

    }

    public void setIssues(List<Issue> issues) {
        this.issues = issues;
        // Redraws every item, since the new list may differ in size and order.
        notifyDataSetChanged();
    }


    /**
     * Holds the state of one bound issue; setup overwrites all of it on each bind, and the holder
     * also receives thumbnail callbacks and EventBus events for that issue.
     */
    public class IssueViewHolder extends RecyclerView.ViewHolder implements ThumbListener, EventListener {
        ImageView mCover;
        protected View mItemHomeMainDownloadLayer;
        protected View mLoadingView;
        protected ProgressBar mItemHomeMainDownloadProgressBar;
        TextView mItemHomeMainDownloadProgressText;
        TextView mItemHomeMainPdfDateText;
        TextView mItemHomeMainPdfDateText2;
        TextView mItemHomeMainPdfDateText3;
        TextView mItemHomeMainPdfSize;
        protected View mItemHomeMainBuyMark;
        protected View mItemHomeMainUpdateMark;
        protected View mItemHomeMainDownloadMark;
        protected View mFreeIssueMark;
        protected View mRoot;

        /**
         * The thumb most recently requested; thumbAvailable compares against it so callbacks meant
         * for an earlier binding are ignored.
         */
        protected Thumb mThumb;
        protected ZipDir mZip;
        /**
         * The name registered in setup and matched in uiEvent.
         */
        protected String mZipDirEventName;
        protected Issue mPdfDocument;
        protected ArchivedDocument mArchivedPdfDocument;

        public IssueViewHolder(View itemView) {
            super(itemView);

            mCover = itemView.findViewById(R.id.itemHomeMainCoverImg);
            mItemHomeMainDownloadProgressText = itemView.findViewById(R.id.itemHomeMainDownloadProgressText);
            mItemHomeMainPdfDateText = itemView.findViewById(R.id.itemHomeMainPdfDateText);
            mItemHomeMainPdfDateText2 = itemView.findViewById(R.id.itemHomeMainPdfDateText2);
            mItemHomeMainPdfDateText3 = itemView.findViewById(R.id.itemHomeMainPdfDateText3);
            mItemHomeMainPdfSize = itemView.findViewById(R.id.itemHomeMainPdfSize);
            mItemHomeMainDownloadLayer = itemView.findViewById(R.id.itemHomeMainDownloadLayer);
            mItemHomeMainDownloadProgressBar = itemView.findViewById(R.id.itemHomeMainDownloadProgressBar);
            mItemHomeMainBuyMark = itemView.findViewById(R.id.itemHomeMainBuyMark);
            mItemHomeMainDownloadMark = itemView.findViewById(R.id.itemHomeMainDownloadMark);
            mLoadingView = itemView.findViewById(R.id.itemHomeMainLoadingLayer);
            mItemHomeMainUpdateMark = itemView.findViewById(R.id.itemHomeMainUpdateMark);
            mFreeIssueMark = itemView.findViewById(R.id.itemHomeFreeMark);
            mRoot = itemView;
        }

        private boolean isSundayIssue() {
            return false;
        }

        public ArchivedDocument getArchivedPdfDocument() {
            return mArchivedPdfDocument;
        }

        /**
         * The cache key combines the cover URL with the issue's last-modified time as a string, so
         * a changed issue asks for a new thumbnail; if no bitmap is ready yet, the loading layer
         * stays visible until thumbAvailable or thumbError.
         */
        public void loadThumb(boolean first) {
            mRoot.setTag(this);

            mThumb = ThumbCache.getInstance().getThumb(mPdfDocument.getCoverUrl(first),
                    Long.toString(mPdfDocument.getLastModified().getTime()), this);
            Bitmap bmp = mThumb.getBitmap();
            mLoadingView.setVisibility(bmp == null ? View.VISIBLE : View.GONE);
            mCover.setImageBitmap(bmp);
        }

        public void setup(Issue issue) {
            try {
                mPdfDocument = issue;

                // Looked up before setupZipState, which reads it to decide whether to show the
                // update mark.
                mArchivedPdfDocument = App.get().archive().getArchivedDocument(mPdfDocument);
                mZipDirEventName = mPdfDocument.getEventName();
                // Registered before the ZipDir is read, so a state change posted under this name
                // after this point is redrawn by uiEvent.
                EventBus.register(mZipDirEventName, this);

                mZip = App.get().getZipDirForDoc(mPdfDocument);

                // Always loads the cover with first set to true.
                loadThumb(true);
                setupZipState(mZip);

                mItemHomeMainPdfDateText.setText(DateFormatter.formatWeekday(issue.getDate()));
                mItemHomeMainPdfDateText2.setText(DateFormatter.formatDayMonth(issue.getDate()));
                mItemHomeMainPdfDateText3.setText(DateFormatter.formatYear(issue.getDate()));

                // The size is shown only for a downloaded issue (state 3); a null ZipDir hides it.
                if (mZip != null && mZip.getState() == 3) {
                    mItemHomeMainPdfSize.setText(DateFormatter.formatSizeMb(mPdfDocument.getSize()));
                    mItemHomeMainPdfSize.setVisibility(View.VISIBLE);
                } else {
                    mItemHomeMainPdfSize.setVisibility(View.GONE);
                }

                // Example: a free issue in state 0 shows the mark; the same issue in state 3, or
                // with a null ZipDir, keeps it INVISIBLE, which keeps its layout space.
                int freeMarkVisibility = View.INVISIBLE;
                if (MMApp.get().isFreeIssue(mPdfDocument) && mZip != null &&
                        mZip.getState() != 3) {
                    freeMarkVisibility = View.VISIBLE;
                }

                mFreeIssueMark.setVisibility(freeMarkVisibility);
            } catch (Throwable tr) {
                // errors while binding the item are ignored
            }

        }

        /**
         * A null ZipDir leaves every view as it was; states other than 0 to 3 change nothing
         * either.
         */
        protected void setupZipState(ZipDir zip) {
            if (zip == null) {
                return;
            }

            mZip = zip;

            switch (mZip.getState()) {
                case 0: // not downloaded
                    mItemHomeMainDownloadLayer.setVisibility(View.INVISIBLE);
                    mItemHomeMainUpdateMark.setVisibility(View.INVISIBLE);

                    if (MMApp.get().hasDocAccess(mPdfDocument)) {
                        mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                        mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                    } else {
                        mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                        mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                    }

                    break;
                case 1:
                case 2: // download in progress
                    ZipDownload dl = mZip.getDownload();
                    // Before a download object exists, shows 0 out of a maximum of 1000.
                    if (dl == null) {
                        mItemHomeMainDownloadProgressText.setText(FormatUtil.formatProgress(0, 1000));
                        mItemHomeMainDownloadProgressBar.setMax(1000);
                        mItemHomeMainDownloadProgressBar.setProgress(0);
                    } else {
                        // Example: progress 250 with max 1000 fills a quarter of the bar, and
                        // FormatUtil.formatProgress(250, 1000) supplies the text.
                        mItemHomeMainDownloadProgressText.setText(FormatUtil.formatProgress(dl.getProgress(), dl.getProgressMax()));

                        mItemHomeMainDownloadProgressBar.setMax(dl.getProgressMax());
                        mItemHomeMainDownloadProgressBar.setProgress(dl.getProgress());
                    }

                    mItemHomeMainDownloadProgressText.setVisibility(View.VISIBLE);
                    mItemHomeMainDownloadProgressBar.setVisibility(View.VISIBLE);
                    // Forces the bar to redraw with the new max and progress.
                    mItemHomeMainDownloadProgressBar.invalidate();

                    mItemHomeMainDownloadLayer.setVisibility(View.VISIBLE);
                    mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                    mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                    mItemHomeMainUpdateMark.setVisibility(View.INVISIBLE);
                    break;
                case 3: // downloaded
                    // The update mark is visible only when the archived copy reports an update;
                    // the download layer is hidden either way.
                    if (mArchivedPdfDocument != null && mArchivedPdfDocument.hasUpdate()) {
                        mItemHomeMainUpdateMark.setVisibility(View.VISIBLE);
                        mItemHomeMainDownloadLayer.setVisibility(View.INVISIBLE);
                    } else {
                        mItemHomeMainUpdateMark.setVisibility(View.INVISIBLE);
                        mItemHomeMainDownloadLayer.setVisibility(View.INVISIBLE);

                        mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                        mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);
                    }

                    mItemHomeMainDownloadLayer.setVisibility(View.INVISIBLE);
                    mItemHomeMainBuyMark.setVisibility(View.INVISIBLE);
                    mItemHomeMainDownloadMark.setVisibility(View.INVISIBLE);

                    break;
            }

        }

        @Override
        public boolean thumbAvailable(Thumb thumb) {
            // A thumb other than the one last requested belongs to an earlier binding of this
            // recycled holder; returning false leaves it unapplied.
            if (thumb != mThumb) {
                return false;
            }

            Bitmap bmp = mThumb.getBitmap();
            // The cover starts transparent and fades in only when a bitmap exists, while a null
            // bitmap leaves it cleared and transparent.
            mCover.setAlpha(0f);
            mCover.setImageBitmap(bmp);
            if (bmp != null) {
                mCover.animate().alpha(1.0f);
            }
            mLoadingView.setVisibility(View.GONE);
            return true;
        }

        /**
         * Clears the cover whichever thumb failed; hiding the loading layer is posted to the
         * view's message queue so it runs on the UI thread.
         */
        public void thumbError(Thumb thumb, int err) {
            mCover.setImageBitmap(null);
            if (mLoadingView != null) {
                mLoadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadingView != null)
                            mLoadingView.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        public boolean uiEvent(String name, Object value) {
            // Only events under the current issue's name are handled, and their value is cast to
            // ZipDir; returning true reports the event as handled.
            if (name.equals(mZipDirEventName)) {
                mZip = (ZipDir) value;
                setupZipState(mZip);
                return true;
            }

            return false;
        }
    }

    /**
     * Adds right spacing after every item and left spacing only before the item at adapter
     * position 0.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int leftSpacing, rightSpacing;

        /**
         * Constructor for the ItemDecoration
         *
         * @param left  Space before the first item
         * @param right Space after each item
         */
        public SpacingItemDecoration(int left, int right) {
            this.leftSpacing = left;
            this.rightSpacing = right;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

            // Item offsets depending on the position of the item - first item has a larger
            // left margin
            outRect.right = rightSpacing;
            // Example: with left 32 and right 8, the first item gets 32 on the left and 8 on the
            // right, and every other item 0 and 8; a view with no adapter position gets no left
            // spacing.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = leftSpacing;
            }
        }
    }

    /**
     * Posted under EVENT_NAME by HomeItemClickListener with position 0 just before it opens the
     * first issue in the list.
     */
    public static class PositionEvent {
        public static final String EVENT_NAME = "b$a";
        int positionToMove;

        public PositionEvent(int postionToMove) {
            this.positionToMove = postionToMove;
        }

        public int getPositionToMove() {
            return positionToMove;
        }

        @Override
        public String toString() {
            return "HomeFragmentAdapterEvent{" +
                    "positionToMove=" + positionToMove +
                    '}';
        }
    }

}
