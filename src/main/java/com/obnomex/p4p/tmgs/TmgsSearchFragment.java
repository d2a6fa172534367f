/*
 * Drives one list screen whose behaviour depends on the mode argument: a text field, a filter bar
 * and a ListView of Row entries shown by RowAdapter. In global search the field starts a
 * TMGSSearch over TMGSSearch.getSearchableIssues, and onSearchUpdate rebuilds the rows from each
 * progress update. In topic monitor mode the field adds topics to TMGSManager and the rows come
 * from its topic hits. In bookmarks mode the rows come from TMGSManager.getBookmarks under the
 * current filter. onResume subscribes to EventBus events that refresh the list through uiEvent,
 * and a tap on a row either offers to remove a topic or hands a TmgsBookmark to the app callback.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;

import de.berlinerzeitung.areader.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The module's list screen (layout p4p_tmgs_search_fragment), in one of three modes:
 * the search over the issues on the device (GlobalSearchFragment), the topic monitor (the field
 * adds a topic; each topic is listed with its hits; a tap on a topic offers to remove it) and the
 * bookmark list (BOOKMARKS_ORGANIZE). Search hits and bookmarks open through the app's callback;
 * search and bookmarks are narrowed by the filter bar.
 */
public class TmgsSearchFragment extends P4PFragment implements TMGSFilterController.FiltersChangedListener,
        TMGSSearch.Listener, EventListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    /**
     * The argument keys written by newInstance and read in onCreateView.
     */
    static final String ARG_MODE = "tmgsSearchMode";
    static final String ARG_QUERY = "tmgsSearchQuery";

    /** A global search is made as GlobalSearchFragment. */
    public static TmgsSearchFragment newInstance(TMGSSearch.SearchMode mode, String query) {
        // GLOBAL_SEARCH gives the GlobalSearchFragment subclass and the other modes give this
        // class. query may be null, and only the global mode reads it.
        TmgsSearchFragment f = mode == TMGSSearch.SearchMode.GLOBAL_SEARCH ? new GlobalSearchFragment() : new TmgsSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode.name());
        args.putString(ARG_QUERY, query);
        f.setArguments(args);
        return f;
    }

    /**
     * Set from the arguments in onCreateView; every other method relies on it being set.
     */
    protected TMGSSearch.SearchMode mode;
    private EditText searchEdit;
    private View progress;
    private TextView infoText;
    private TMGSFilterController filterController;
    /**
     * The running search, or null when none is running. onSearchUpdate compares against it to drop
     * updates from searches that were replaced or cancelled.
     */
    private TMGSSearch search;
    /**
     * Final and made with the fragment, so the same adapter is reattached when the view is created
     * again.
     */
    private final RowAdapter adapter = new RowAdapter();

    /**
     * The callback is looked up on every use instead of being cached, so it always follows the
     * manager's current callback.
     */
    private static TmgsAppCallback callback() {
        return TMGSManager.get().getAppCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must not be null and must hold a SearchMode constant name, because valueOf
        // throws on any other name; so the fragment has to be made through newInstance.
        mode = TMGSSearch.SearchMode.valueOf(getArguments().getString(ARG_MODE));
        View root = inflater.inflate(R.layout.p4p_tmgs_search_fragment, container, false);
        searchEdit = root.findViewById(R.id.p4p_tmgs_search_edit);
        searchEdit.setOnEditorActionListener(this);
        progress = root.findViewById(R.id.p4p_tmgs_progress);
        infoText = root.findViewById(R.id.p4p_tmgs_info_text);
        ListView list = root.findViewById(R.id.p4p_tmgs_result_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        View back = root.findViewById(R.id.p4p_tmgs_back_btn);
        back.setVisibility(mode == TMGSSearch.SearchMode.GLOBAL_SEARCH ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search is cancelled first so that no update reaches the fragment after it is
                // left.
                cancelSearch();
                hideKeyboard();
                callback().onSearchFragmentBackPressed(TmgsSearchFragment.this, getP4PActivity());
            }
        });

        filterController = new TMGSFilterController((ViewGroup) root, this);
        // The provider asks the callback each time it is called, so the filter bar always sees
        // current dates and groups.
        filterController.setTMGSFilterControllerDataProvider(new TMGSFilterDataProvider() {
            @Override
            public Date getMinDate() {
                return callback().getMinSelectableDate();
            }

            @Override
            public List<Publication> getRegionGroups() {
                return callback().getSearchablePdfGroups(mode);
            }

            @Override
            public Date getMaxDate() {
                return callback().getMaxSearchDate();
            }

            @Override
            public String getDateRangeLimitParam() {
                return callback().getSelectableDateRangeLimitParam();
            }
        });

        switch (mode) {
            case BOOKMARKS_ORGANIZE:
                searchEdit.setVisibility(View.GONE);
                filterController.setFilter(callback().getDefaultBookmarksFilter(), false);
                break;
            case TOPIC_MONITOR:
                searchEdit.setHint(R.string.p4p_tmgs_topic_hint);
                // Topics are not filtered, so the filter bar is hidden.
                root.findViewById(R.id.p4p_tmgs_filter_bar).setVisibility(View.GONE);
                break;
            default:
                filterController.setFilter(defaultSearchFilter(), false);
                // The text is put into the field before startSearch, because startSearch reads the
                // query from the field.
                String query = getArguments().getString(ARG_QUERY);
                if (query != null) {
                    searchEdit.setText(query);
                    startSearch();
                }
        }
        return root;
    }

    /** From the earliest selectable date on, in the groups the user has chosen. */
    private TMGSFilter defaultSearchFilter() {
        List<Publication> groups = callback().getSearchablePdfGroups(mode);
        TMGSFilter.Builder b = new TMGSFilter.Builder().minDate(callback().getMinSelectableDate()).setRegionGroups(groups);
        if (groups != null) {
            for (Publication group : groups) {
                b.setPdfGroup(group, group != null && callback().isUserSelectedGroup(group));
            }
        }
        return b.prepare().build();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mode == TMGSSearch.SearchMode.BOOKMARKS_ORGANIZE) {
            EventBus.register("cloudBookmarkContentUpdated", this);
            showBookmarks();
        } else if (mode == TMGSSearch.SearchMode.TOPIC_MONITOR) {
            EventBus.register(TMGSManager.EV_NEW_TM_HITS_COUNT, this);
            TMGSManager m = TMGSManager.get();
            // Refreshes only when no refresh is running and some topic has no hits entry yet. With
            // topics [a, b] and hits for only a, containsAll is false, so a refresh starts.
            if (!m.isRefreshing() && !m.getTopicHits().keySet().containsAll(m.getTopics())) {
                m.refreshTopicMonitor();
            }
            // Shows the current state at once; topics without hits appear as pending until a
            // refresh event arrives.
            showTopics();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling before the view goes makes onSearchUpdate ignore the worker's remaining
        // posts.
        cancelSearch();
        super.onDestroyView();
    }

    /** Refreshes the list while the screen is shown; unsubscribes otherwise. */
    @Override
    public boolean uiEvent(String name, Object data) {
        if (!isResumed()) {
            return false;
        }
        // Global search never registers, so only topic monitor mode reaches the else branch.
        if (mode == TMGSSearch.SearchMode.BOOKMARKS_ORGANIZE) {
            showBookmarks();
        } else {
            showTopics();
        }
        return true;
    }

    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        if (mode == TMGSSearch.SearchMode.BOOKMARKS_ORGANIZE) {
            showBookmarks();
        } else if (TMGSSearch.isSearchable(searchEdit.getText().toString())) {
            startSearch();
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void hideKeyboard() {
        hideKeyboard(searchEdit);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts the search or done IME action, or a hardware Enter key going down; everything
        // else returns false so the field handles it as usual.
        if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE
                && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }
        hideKeyboard();
        if (mode == TMGSSearch.SearchMode.TOPIC_MONITOR) {
            String topic = searchEdit.getText().toString();
            // Topics use the same length rule as searches.
            if (TMGSSearch.isSearchable(topic)) {
                TMGSManager.get().addTopic(topic);
                // The field is cleared only when the topic was accepted, so rejected text stays
                // for editing.
                searchEdit.setText("");
                showTopics();
            } else {
                showInfo(getString(R.string.p4p_tmgs_query_too_short));
            }
        } else {
            // The field is hidden in bookmarks mode, so only global search gets here.
            startSearch();
        }
        return true;
    }

    private void cancelSearch() {
        if (search != null) {
            search.cancel();
            search = null;
        }
    }

    /** Searches the issues of the current filter for the text in the field. */
    protected void startSearch() {
        // The old search is cancelled and the rows are cleared first, so hits of two queries never
        // mix.
        cancelSearch();
        adapter.setRows(new ArrayList<Row>());
        String text = searchEdit.getText().toString();
        if (!TMGSSearch.isSearchable(text)) {
            showInfo(getString(R.string.p4p_tmgs_query_too_short));
            return;
        }
        List<Issue> issues = TMGSSearch.getSearchableIssues(callback(), mode, filterController.getCurrentFilter());
        if (issues.isEmpty()) {
            // A different message from "no hits": there was nothing to scan at all.
            showInfo(getString(R.string.p4p_tmgs_no_issues));
            return;
        }
        search = new TMGSSearch(text, issues);
        progress.setVisibility(View.VISIBLE);
        search.start(this);
    }

    @Override
    public void onSearchUpdate(TMGSSearch s, List<TMGSSearch.Hit> hits, Issue scanning) {
        // s != search drops updates of cancelled or replaced searches, and !isAdded drops updates
        // after the fragment has left, since getString needs it attached.
        if (s != search || !isAdded()) {
            return;
        }
        // Every update carries all hits so far, so the rows are rebuilt in full each time.
        List<Row> rows = new ArrayList<>();
        for (TMGSSearch.Hit hit : hits) {
            rows.add(hitRow(hit));
        }
        adapter.setRows(rows);
        if (scanning != null) {
            progress.setVisibility(View.VISIBLE);
            showInfo(getString(R.string.p4p_tmgs_searching, issueTitle(scanning)));
        } else {
            // Clearing search marks that none is running, so a later cancelSearch does nothing.
            search = null;
            progress.setVisibility(View.GONE);
            showInfo(hits.isEmpty() ? getString(R.string.p4p_tmgs_no_hits) : null);
        }
    }

    /** Each topic with its hits; the hits count as seen once listed. */
    private void showTopics() {
        TMGSManager m = TMGSManager.get();
        List<String> topics = m.getTopics();
        Map<String, List<TMGSSearch.Hit>> hits = m.getTopicHits();
        List<Row> rows = new ArrayList<>();
        for (String topic : topics) {
            List<TMGSSearch.Hit> topicHits = hits.get(topic);
            // A topic with no entry in the map shows as pending; an entry, even an empty one,
            // shows its hit count.
            Row r = new Row(topic, topicHits != null
                    ? getString(R.string.p4p_tmgs_topic_hits, topicHits.size())
                    : getString(R.string.p4p_tmgs_topic_pending));
            // Setting topic marks this row as a topic header, and a tap on it offers removal.
            r.topic = topic;
            rows.add(r);
            if (topicHits != null) {
                for (TMGSSearch.Hit hit : topicHits) {
                    rows.add(hitRow(hit));
                }
            }
        }
        adapter.setRows(rows);
        progress.setVisibility(m.isRefreshing() ? View.VISIBLE : View.GONE);
        showInfo(topics.isEmpty() ? getString(R.string.p4p_tmgs_no_topics) : null);
        // Hits are marked seen only when there are new ones, so opening the screen with nothing
        // new does not call the manager.
        if (m.getTmNewHitsCount() > 0) {
            m.markTopicHitsSeen();
        }
    }

    private void showBookmarks() {
        List<Row> rows = new ArrayList<>();
        for (TmgsBookmark b : TMGSManager.get().getBookmarks(filterController.getCurrentFilter())) {
            Row r = new Row(issueTitle(b.getIssue()), b.getAction() == TmgsBookmark.ACTION_ARTICLE
                    ? getString(R.string.p4p_tmgs_bookmark_article)
                    : getString(R.string.p4p_tmgs_page, b.getPageIdx() + 1));
            r.target = b;
            rows.add(r);
        }
        adapter.setRows(rows);
        showInfo(rows.isEmpty() ? getString(R.string.p4p_tmgs_no_bookmarks) : null);
    }

    private Row hitRow(TMGSSearch.Hit hit) {
        Row r = new Row(issueTitle(hit.getIssue()) + ", " + getString(R.string.p4p_tmgs_page, hit.getPageNumber()), hit.getText());
        // The hit's issue is both the issue and the doc, so that issue itself is opened at the
        // hit's raw page.
        r.target = TmgsBookmark.forPage(hit.getIssue(), hit.getIssue(), hit.getRawPageIdx());
        return r;
    }

    private String issueTitle(Issue issue) {
        // A new SimpleDateFormat is made on each call, giving day, month and four-digit year
        // joined by dots.
        return getString(R.string.p4p_tmgs_issue_title, issue.getTitle(),
                new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(issue.getDate()));
    }

    private void showInfo(String text) {
        infoText.setText(text);
        // null hides the info line; any other text, even an empty one, shows it.
        infoText.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Row row = adapter.getItem(position);
        // Topic rows are checked first; topic header rows never have a target.
        if (row.topic != null) {
            new AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.p4p_tmgs_remove_topic, row.topic))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TMGSManager.get().removeTopic(row.topic);
                            showTopics();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (row.target != null) {
            Issue doc = row.target.getDoc();
            // Blocks the tap only when the document's ZipDir state is not 3 and the callback
            // reports no network.
            if (doc != null && App.get().getZipDirForDoc(doc).getState() != 3 && callback().noNetworkForTMGSAction()) {
                Toast.makeText(requireContext(), R.string.p4p_tmgs_no_network, Toast.LENGTH_LONG).show();
                return;
            }
            // The "handled" result of the callback is not used here.
            callback().onBookmarkClicked(this, row.target);
        }
    }

    /**
     * Every row has a title, and text is optional. topic is set only on topic headers and target
     * only on hit and bookmark rows.
     */
    private static class Row {
        final String title;
        final String text;
        String topic;
        TmgsBookmark target;

        Row(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    private static class RowAdapter extends BaseAdapter {
        /**
         * Replaced as a whole by setRows and never changed in place; every caller passes a fresh
         * list.
         */
        private List<Row> rows = new ArrayList<>();

        void setRows(List<Row> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Row getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids are not stable across setRows.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused, and every field is set on every call so that a reused view keeps
            // no text from an old row.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.p4p_tmgs_result_item, parent, false);
            }
            Row row = rows.get(position);
            ((TextView) convertView.findViewById(R.id.p4p_tmgs_item_title)).setText(row.title);
            TextView text = convertView.findViewById(R.id.p4p_tmgs_item_text);
            text.setText(row.text);
            // null or empty text hides the second line, so the title alone fills the row.
            text.setVisibility(row.text != null && !row.text.isEmpty() ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
