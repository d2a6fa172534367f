/*
 * Runs text search over a SearchTarget and feeds the results to a ListView. Every edit of the
 * search field calls search, which starts a worker thread for the query. The thread scans pages in
 * order and publishes a fresh results list after each page that has hits. refreshRows then posts a
 * rebuild of the row list to the main thread, where the adapter methods read it. currentQuery
 * serves as the cancel token: replacing or clearing it makes a running thread stop at its next
 * check.
 */
package com.obnomex.pdf.engine.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;

import de.berlinerzeitung.areader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search controller of the reader: watches the search field, scans the SearchTarget page by page
 * on a worker thread once the query is long enough, and lists the results as the pages are done.
 * Each page with hits gets a row with its hit count followed by one row per hit; while a scan
 * runs, a last row names the page being scanned. A tap on a row opens its page.
 */
public class TextSearch extends BaseAdapter implements AdapterView.OnItemClickListener, TextWatcher,
        TextView.OnEditorActionListener {

    /**
     * Compared against the trimmed query length, so "  ab " (two letters) counts as too short.
     */
    public static final int MIN_QUERY_LENGTH = 3;

    /**
     * Row kinds: a single hit, the hit count heading a page's hits, and the trailing row for the
     * page being scanned.
     */
    private static final int ROW_HIT = 0, ROW_COUNT = 1, ROW_SCANNING = 2;

    protected final SearchTarget target;
    protected EditText searchEditText;
    protected ListView resultListView;

    /**
     * Bound to the main looper, so row rebuilds and notifyDataSetChanged run on the UI thread even
     * when the scan thread asks for them.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Rows are touched only inside the posted rebuild and in the adapter and click callbacks, all
     * of which run on the main thread.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Never changed after it is assigned; every update builds a new list and swaps it in under the
     * lock, so the rebuild can walk its snapshot without holding the lock.
     */
    private List<SearchHit> results = new ArrayList<>();
    /**
     * Compared by identity; a new search or a reset replaces it, and the previous scan thread
     * returns at its next check.
     */
    private volatile SearchQuery currentQuery;
    /**
     * -1 while no scan runs; otherwise it is the raw index of the page being scanned and gets a
     * trailing row.
     */
    private int scanningPage = -1;

    public TextSearch(SearchTarget target) {
        this.target = target;
    }

    public void setSearchEditText(EditText editText) {
        searchEditText = editText;
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);
    }

    public void setResultListView(ListView listView) {
        resultListView = listView;
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    public int getMinQueryLength() {
        return MIN_QUERY_LENGTH;
    }

    /** Starts a search for the text, or reports the empty result when it is too short. */
    public synchronized void search(String text) {
        // Clearing the query first means a running scan sees a different query at its next check
        // and stops, so its late hits never mix into the new results.
        currentQuery = null;
        results = new ArrayList<>();
        scanningPage = -1;
        if (text.trim().length() >= getMinQueryLength()) {
            final SearchQuery query = new SearchQuery(text);
            currentQuery = query;
            // One thread per query; older threads are not joined and end on their own once they
            // see the query changed.
            new Thread("TextSearch") {
                @Override
                public void run() {
                    scan(query);
                }
            }.start();
            // Empties the list at once; the scanning row appears only when the thread sets
            // scanningPage.
            refreshRows();
        } else {
            // A short query reports the empty list, which rebuilds the rows and leaves the list
            // empty.
            onSearchResults(new SearchQuery(text), results);
        }
    }

    /**
     * Stops a running scan and drops what it found so far; the query text stays. Results of a
     * finished scan stay as well.
     */
    public synchronized void reset() {
        // Acts only while a scan is running; a finished scan has set scanningPage back to -1, so
        // its results are kept.
        if (currentQuery != null && scanningPage >= 0) {
            currentQuery = null;
            results = new ArrayList<>();
            scanningPage = -1;
            refreshRows();
        }
    }

    private void scan(SearchQuery query) {
        int count = target.getPageCount();
        // Raw page indices from 0 to count - 1, in order, so hits arrive grouped by ascending
        // page.
        for (int raw = 0; raw < count; raw++) {
            // The check and the update of scanningPage happen together under the lock, so a search
            // started in between cannot be overwritten by this stale thread.
            synchronized (this) {
                if (query != currentQuery) {
                    return;
                }
                scanningPage = raw;
            }
            // Shows the scanning row for the new page before its search, which may take a while.
            refreshRows();
            List<SearchHit> hits;
            // A page that fails is logged and skipped; the scan goes on with the next page.
            try {
                hits = target.search(query, raw);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (!hits.isEmpty()) {
                List<SearchHit> before;
                List<SearchHit> all;
                // Checked again because a new search may have started while target.search ran; the
                // copy plus the swap keeps published lists unchanged.
                synchronized (this) {
                    if (query != currentQuery) {
                        return;
                    }
                    before = results;
                    all = new ArrayList<>(before);
                    all.addAll(hits);
                    results = all;
                }
                onSearchUpdate(query, before, all);
            }
        }
        List<SearchHit> all;
        // Clearing scanningPage drops the scanning row in the final rebuild.
        synchronized (this) {
            if (query != currentQuery) {
                return;
            }
            scanningPage = -1;
            all = results;
        }
        refreshRows();
        onSearchResults(query, all);
    }

    /** Called on the scan thread when a page added hits: the results before it and all so far. */
    public synchronized void onSearchUpdate(SearchQuery query, List<SearchHit> currResults, List<SearchHit> newResults) {
        refreshRows();
    }

    /** Called on the scan thread when every page was scanned. */
    public synchronized void onSearchResults(SearchQuery query, List<SearchHit> results) {
        refreshRows();
    }

    /** Rebuilds the rows from the current results on the UI thread. */
    private void refreshRows() {
        ui.post(new Runnable() {
            @Override
            public void run() {
                List<SearchHit> hits;
                int scanning;
                // Takes both values together so the rows match a single state of the scan.
                synchronized (TextSearch.this) {
                    hits = results;
                    scanning = scanningPage;
                }
                rows.clear();
                // A count row goes before the first hit of each page, counting the run of hits
                // with that page. For hits on pages [4, 4, 7] the rows are count(4, 2), hit, hit,
                // count(7, 1), hit, plus the scanning row if a scan runs.
                for (int i = 0; i < hits.size(); i++) {
                    int raw = hits.get(i).getRawPageIdx();
                    if (i == 0 || hits.get(i - 1).getRawPageIdx() != raw) {
                        int n = 0;
                        for (int j = i; j < hits.size() && hits.get(j).getRawPageIdx() == raw; j++) {
                            n++;
                        }
                        rows.add(new Row(ROW_COUNT, raw, null, n));
                    }
                    rows.add(new Row(ROW_HIT, raw, hits.get(i), 0));
                }
                if (scanning >= 0) {
                    rows.add(new Row(ROW_SCANNING, scanning, null, 0));
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Null for count and scanning rows, which carry no hit.
        return rows.get(position).hit;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's raw page index.
        return rows.get(position).rawPage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // One view layout serves every row kind; the holder shows or hides its children to suit
        // the row.
        if (convertView == null) {
            convertView = createRowView(parent.getContext());
            convertView.setTag(createHitHolder(convertView));
        }
        HitViewHolder holder = (HitViewHolder) convertView.getTag();
        Row row = rows.get(position);
        holder.hit = row.hit;
        // Set before the show methods, because showScanning reads the page number from it.
        holder.pageIndices = pageNumbers(row.rawPage);
        if (row.type == ROW_HIT) {
            holder.bind(row.hit);
        } else if (row.type == ROW_COUNT) {
            holder.showCount(row.count);
        } else {
            holder.showScanning(new int[]{row.rawPage});
        }
        return convertView;
    }

    /**
     * Printed page numbers come from the open reader's page. Without a reader, the one-based index
     * is used, so raw page 0 gives [1].
     */
    private static int[] pageNumbers(int rawPage) {
        PdfReaderActivity reader = PdfReaderActivity.get();
        if (reader != null && reader.getPdfLib() != null) {
            return reader.getPdfLib().getPage(rawPage).getPageNumbers();
        }
        return new int[]{rawPage + 1};
    }

    private View createRowView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 8 dp converted to pixels, e.g. 16 px at density 2.
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        ImageView thumb = new ImageView(context);
        // HitViewHolder finds the children by these tags, so the tags must stay in step with it.
        thumb.setTag("thumbImage");
        row.addView(thumb);
        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setTag("progressSpinner");
        row.addView(spinner);
        TextView scanning = new TextView(context);
        scanning.setTag("scanningText");
        scanning.setPadding(pad, 0, pad, 0);
        row.addView(scanning);
        TextView text = new TextView(context);
        text.setTag("hitText");
        // Zero width with weight 1 gives the text all the width the other children leave.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    /**
     * Hook for a subclass to supply its own holder; it must still read the tagged children of
     * createRowView.
     */
    protected HitViewHolder createHitHolder(View view) {
        return new HitViewHolder(view);
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long rawHitIdx) {
        PdfReaderActivity reader = PdfReaderActivity.get();
        // Guard against a position that is out of range.
        if (reader == null || position < 0 || position >= rows.size()) {
            return;
        }
        if (searchEditText != null) {
            // Hides the keyboard so the opened page is not covered.
            InputMethodManager imm = (InputMethodManager) reader.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        // Every row kind opens its page, the scanning row included.
        reader.selectRawPageIdx(new int[]{rows.get(position).rawPage}, false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each change restarts the search, which cancels any scan that is running.
        search(s.toString());
    }

    /** The keyboard's search key searches again, e.g. after a reset. */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search(v.getText().toString());
            return true;
        }
        return false;
    }

    /**
     * hit is set only for ROW_HIT rows and count only for ROW_COUNT rows; rawPage is set for all
     * of them.
     */
    private static class Row {
        final int type;
        final int rawPage;
        final SearchHit hit;
        final int count;

        Row(int type, int rawPage, SearchHit hit, int count) {
            this.type = type;
            this.rawPage = rawPage;
            this.hit = hit;
            this.count = count;
        }
    }

    /**
     * Views of one result row. pageIndices holds the printed page numbers of the row's page.
     */
    public static class HitViewHolder {
        public SearchHit hit;
        public TextView hitText;
        public ImageView thumbImage;
        public View progressSpinner;
        public TextView scanningText;
        /**
         * Format string that takes the hit count as its single argument.
         */
        public String hitCountFormat;
        public int[] pageIndices;

        public HitViewHolder(View view) {
            hitText = (TextView) view.findViewWithTag("hitText");
            thumbImage = (ImageView) view.findViewWithTag("thumbImage");
            progressSpinner = view.findViewWithTag("progressSpinner");
            scanningText = (TextView) view.findViewWithTag("scanningText");
            hitCountFormat = view.getContext().getString(R.string.pdf_text_search_hit_count_format);
        }

        public void bind(SearchHit hit) {
            this.hit = hit;
            // Views are reused across row kinds, so each show method sets the visibility of all
            // four children.
            thumbImage.setVisibility(View.GONE);
            progressSpinner.setVisibility(View.GONE);
            scanningText.setVisibility(View.GONE);
            hitText.setVisibility(View.VISIBLE);
            hitText.setText(hit.getText());
        }

        public void showCount(int count) {
            thumbImage.setVisibility(View.GONE);
            progressSpinner.setVisibility(View.GONE);
            scanningText.setVisibility(View.GONE);
            hitText.setVisibility(View.VISIBLE);
            hitText.setText(String.format(hitCountFormat, count));
        }

        public void showScanning(int[] rawPages) {
            thumbImage.setVisibility(View.GONE);
            progressSpinner.setVisibility(View.VISIBLE);
            scanningText.setVisibility(View.VISIBLE);
            scanningText.setText(R.string.pdf_text_search_item_scanning);
            hitText.setVisibility(View.VISIBLE);
            // The text shows the first printed number in pageIndices, which getView has set for
            // this row's page.
            hitText.setText(String.valueOf(pageIndices[0]));
        }
    }
}
