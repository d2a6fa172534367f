/*
 * Runs the topic monitor and serves bookmark and topic data to the module. Topics and the ids of
 * seen issues are kept in SharedPreferences and loaded once by the singleton that init() creates.
 * refreshTopicMonitor() searches the device's issues for all topics on its own thread. Its
 * refreshing, refreshAgain and cancelled flags, the running search and all results are guarded by
 * the instance lock. Every refresh, topic removal and markTopicHitsSeen() ends in countNewHits(),
 * which posts the new-hits count.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The search, topic monitor and bookmarks module: holds the app's callback, the bookmark lists
 * and the topic monitor. The topic monitor keeps the user's topics (search terms) and searches
 * the issues on the device for them when a session starts and when an issue was downloaded.
 * Hits in issues the user has not looked at in the topic monitor yet count as new; each change
 * of that count is posted as EV_NEW_TM_HITS_COUNT (data: the count).
 */
public class TMGSManager implements EventListener {

    public static final String EV_NEW_TM_HITS_COUNT = "EV_NEW_TM_HITS_COUNT";

    private static final String PREFS = "p4pTmgs";
    private static final String PREF_TOPICS = "topics";
    /**
     * Seen issue ids are stored as strings, because SharedPreferences only keeps string sets.
     */
    private static final String PREF_SEEN_ISSUES = "seenIssues";

    private static TMGSManager sInstance;

    private TmgsAppCallback callback;
    private final SharedPreferences prefs;
    private final List<String> topics = new ArrayList<>();
    private final Set<String> seenIssues = new HashSet<>();
    /**
     * Replaced as a whole by each complete refresh; removeTopic() is the only thing that changes
     * it in place.
     */
    private Map<String, List<TMGSSearch.Hit>> topicHits = new LinkedHashMap<>();
    /**
     * The ids of the issues searched by the last complete refresh; markTopicHitsSeen() marks
     * exactly these as seen.
     */
    private Set<Integer> searchedIssues = new HashSet<>();
    private int newHitsCount;
    private boolean refreshing;
    private boolean refreshAgain;
    private boolean cancelled;
    private TMGSSearch current;

    private TMGSManager(TmgsAppCallback callback) {
        this.callback = callback;
        prefs = App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // Topics are stored as a JSON array of strings; a malformed value leaves no topics
            // instead of failing.
            JSONArray a = new JSONArray(prefs.getString(PREF_TOPICS, "[]"));
            for (int i = 0; i < a.length(); i++) {
                topics.add(a.getString(i));
            }
        } catch (JSONException e) {
            topics.clear();
        }
        // Copies into its own set, so the set returned by getStringSet is never modified.
        seenIssues.addAll(prefs.getStringSet(PREF_SEEN_ISSUES, Collections.<String>emptySet()));
        // Each "evZipDirReady" event starts a refresh through uiEvent().
        EventBus.register("evZipDirReady", this);
    }

    /** Made once; a later call only hands over the callback. */
    public static synchronized void init(TmgsAppCallback callback) {
        // The instance keeps its first preferences and topics; a later call only swaps the
        // callback.
        if (sInstance == null) {
            sInstance = new TMGSManager(callback);
        } else {
            sInstance.callback = callback;
        }
    }

    /** null before init. */
    public static synchronized TMGSManager get() {
        return sInstance;
    }

    public TmgsAppCallback getAppCallback() {
        return callback;
    }

    /** The stored bookmarks in the issues of the filter's groups that it accepts. */
    public List<TmgsBookmark> getBookmarks(TMGSFilter filter) {
        CloudBookmarks store = CloudBookmarks.get();
        if (store == null) {
            return new ArrayList<>();
        }
        List<Issue> issues = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        // Issues of every offered group are gathered and deduplicated by id in first-seen order;
        // TmgsBookmark.collect then applies the filter.
        for (Publication group : filter.getRegionGroups()) {
            for (Issue issue : App.get().archive().getIssues(group, group.getIssues(), true, null)) {
                if (ids.add(issue.getId())) {
                    issues.add(issue);
                }
            }
        }
        return TmgsBookmark.collect(store, issues, filter);
    }

    public synchronized List<String> getTopics() {
        return new ArrayList<>(topics);
    }

    /** Adds the topic (when long enough and new) and searches again. */
    public void addTopic(String topic) {
        // The check runs on the untrimmed text, but the trimmed text is stored, so "  x " and "x"
        // count as one topic.
        if (!TMGSSearch.isSearchable(topic)) {
            return;
        }
        synchronized (this) {
            String t = topic.trim();
            if (topics.contains(t)) {
                return;
            }
            topics.add(t);
            saveTopics();
        }
        // Called after the lock is released, so the new search already includes the topic.
        refreshTopicMonitor();
    }

    public void removeTopic(String topic) {
        synchronized (this) {
            // Removal needs the exact stored text. The topic's hits go away now, and the count is
            // recomputed without a new search.
            topics.remove(topic);
            topicHits.remove(topic);
            saveTopics();
        }
        countNewHits();
    }

    private void saveTopics() {
        prefs.edit().putString(PREF_TOPICS, new JSONArray(topics).toString()).apply();
    }

    /** The hits of each topic found by the last search, in the order of the topics. */
    public synchronized Map<String, List<TMGSSearch.Hit>> getTopicHits() {
        return new LinkedHashMap<>(topicHits);
    }

    public synchronized int getTmNewHitsCount() {
        return newHitsCount;
    }

    /** True while the topics are searched. */
    public synchronized boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Searches the issues on the device for every topic on a worker thread, then posts the new
     * hits count. A call while a search runs makes it start over once done.
     */
    public void refreshTopicMonitor() {
        synchronized (this) {
            // A call during a refresh only flags a rerun. So at most one search thread runs, and
            // several calls collapse into a single rerun.
            if (refreshing) {
                refreshAgain = true;
                return;
            }
            refreshing = true;
            refreshAgain = false;
            cancelled = false;
        }
        new Thread("TMGSTopicMonitor") {
            @Override
            public void run() {
                Map<String, List<TMGSSearch.Hit>> hits = new LinkedHashMap<>();
                Set<Integer> searched = new HashSet<>();
                boolean complete = false;
                try {
                    List<String> topicList = getTopics();
                    // With no topics, no issues are looked up and the refresh stores empty
                    // results.
                    List<Issue> issues = topicList.isEmpty() ? Collections.<Issue>emptyList()
                            : TMGSSearch.getSearchableIssues(callback, TMGSSearch.SearchMode.TOPIC_MONITOR, null);
                    for (Issue issue : issues) {
                        searched.add(issue.getId());
                    }
                    for (String topic : topicList) {
                        TMGSSearch search = new TMGSSearch(topic, issues);
                        synchronized (TMGSManager.this) {
                            if (cancelled) {
                                break;
                            }
                            // The running search is published so that cancelRefresh() can stop it.
                            current = search;
                        }
                        hits.put(topic, search.run());
                    }
                    // A cancel during the last topic still reaches this point; the check below
                    // keeps such results out.
                    complete = true;
                } catch (RuntimeException e) {
                    Log.e("TMGSManager", "topic search failed", e);
                }
                boolean again;
                synchronized (TMGSManager.this) {
                    // A failed or cancelled run keeps the previous hits and searched issues.
                    if (complete && !cancelled) {
                        topicHits = hits;
                        searchedIssues = searched;
                    }
                    refreshing = false;
                    current = null;
                    again = refreshAgain;
                }
                // Counted and posted even when the run failed, after the lock is released.
                countNewHits();
                if (again) {
                    refreshTopicMonitor();
                }
            }
        }.start();
    }

    /** Stops a running topic search; what it found is dropped. */
    public synchronized void cancelRefresh() {
        cancelled = true;
        // Clearing refreshAgain keeps the cancelled run from starting over.
        refreshAgain = false;
        if (current != null) {
            current.cancel();
        }
    }

    /** The user has seen the hits: every issue searched so far no longer counts as new. */
    public void markTopicHitsSeen() {
        synchronized (this) {
            for (Integer id : searchedIssues) {
                seenIssues.add(String.valueOf(id));
            }
            // A copy is saved, so the set handed to the editor is not the one changed later.
            prefs.edit().putStringSet(PREF_SEEN_ISSUES, new HashSet<>(seenIssues)).apply();
        }
        countNewHits();
    }

    private void countNewHits() {
        int count = 0;
        synchronized (this) {
            for (Map.Entry<String, List<TMGSSearch.Hit>> e : topicHits.entrySet()) {
                // Skips hits of topics removed since the search. Every hit in an unseen issue
                // counts: hits in issues 1, 1 and 2, with only issue 1 seen, give a count of 1.
                if (!topics.contains(e.getKey())) {
                    continue;
                }
                for (TMGSSearch.Hit hit : e.getValue()) {
                    if (!seenIssues.contains(String.valueOf(hit.getIssue().getId()))) {
                        count++;
                    }
                }
            }
            newHitsCount = count;
        }
        // Posted outside the lock, even when the count has not changed.
        EventBus.post(EV_NEW_TM_HITS_COUNT, count);
    }

    /** A finished download may hold hits. */
    @Override
    public boolean uiEvent(String name, Object data) {
        // The only event registered is "evZipDirReady", so every event received starts a refresh.
        // If one is already running, it reruns once finished.
        refreshTopicMonitor();
        return true;
    }
}
