/*
 * Keeps archived issues in memory as ArchivedDocument entries keyed by issue id, and persists them
 * as one JSON array in block 1 of the inherited store. load rebuilds the map from that block and
 * links each entry to the current catalog; save serializes the map back before the store writes
 * its file. Query methods merge live issues with stored ones, match them to publications by id or
 * code, then filter and sort them through finish. Public methods that touch the map are
 * synchronized on the archive, so map changes and saves do not interleave.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.PersistentStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The downloaded issues, each as it was when its download started, kept in an encrypted file.
 */
public class Archive extends PersistentStore {

    /**
     * LinkedHashMap keeps insertion order, which unsorted results follow; keying by id means one
     * entry per issue.
     */
    private final Map<Integer, ArchivedDocument> docs = new LinkedHashMap<>();

    public Archive(String path, byte[] key) {
        super(path, key);
    }

    /** Reads the file; false (and an empty archive) when it cannot be read. */
    @Override
    public synchronized boolean load() {
        // Cleared first, so any failed load leaves an empty archive rather than stale entries.
        docs.clear();
        if (!super.load()) {
            return false;
        }
        byte[] data = readBlock(1);
        if (data == null) {
            // A missing block counts as a successful load of an empty archive.
            return true;
        }
        try {
            JSONArray list = new JSONArray(new String(data, StandardCharsets.UTF_8));
            // Fetched once, so all entries link to the same catalog.
            Catalog catalog = Catalog.current();
            for (int i = 0; i < list.length(); i++) {
                ArchivedDocument doc = new ArchivedDocument(list.getJSONObject(i), catalog);
                docs.put(doc.getId(), doc);
            }
            return true;
        } catch (JSONException e) {
            // Entries read before the bad one are dropped too, so the archive is never left partly
            // loaded.
            docs.clear();
            return false;
        }
    }

    @Override
    public synchronized boolean save() {
        try {
            JSONArray list = new JSONArray();
            for (ArchivedDocument doc : docs.values()) {
                list.put(doc.toRecord());
            }
            // Block 1 must be written before super.save writes the file; a JSON error returns
            // false without writing anything.
            writeBlock(1, list.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return false;
        }
        return super.save();
    }

    /** Links the stored issues to the publications of the current catalog. */
    public synchronized void refresh() {
        Catalog catalog = Catalog.current();
        for (ArchivedDocument doc : docs.values()) {
            doc.relink(catalog);
        }
    }

    /** Adds the issue; replace puts its current version over one already stored. */
    public synchronized void add(Issue issue, boolean replace) {
        // Without replace, an issue already stored keeps its earlier version; e.g. calling
        // add(issue, false) twice stores only the first.
        if (replace || !docs.containsKey(issue.getId())) {
            docs.put(issue.getId(), new ArchivedDocument(issue));
        }
    }

    public void addIssue(Issue issue, boolean replace) {
        add(issue, replace);
    }

    public synchronized void remove(Issue issue) {
        docs.remove(issue.getId());
    }

    public void removeDoc(Issue issue) {
        remove(issue);
    }

    /** Removes the issues and saves. */
    public synchronized void deleteDocs(List<Issue> issues) {
        for (Issue issue : issues) {
            docs.remove(issue.getId());
        }
        // Saves once after all removals, not once per issue.
        save();
    }

    /** Empties the archive; save writes that to the file at once. */
    public synchronized void clear(boolean save) {
        docs.clear();
        if (save) {
            save();
        }
    }

    /** An update of the document follows: it counts as having one until it is stored anew. */
    public synchronized void prepareUpdate(ArchivedDocument doc) {
        doc.markForUpdate();
        // Saved at once so the update mark survives a restart that comes before the new version is
        // stored.
        save();
    }

    public synchronized ArchivedDocument findIssue(int id) {
        return docs.get(id);
    }

    public ArchivedDocument getIssue(int id) {
        return findIssue(id);
    }

    public synchronized List<Issue> getAllIssues() {
        // Returns a copy, so callers can change the list without touching the archive.
        return new ArrayList<Issue>(docs.values());
    }

    /** The stored version of the issue, else the issue itself. */
    public synchronized Issue getArchivedIssue(Issue issue) {
        ArchivedDocument doc = docs.get(issue.getId());
        return doc != null ? doc : issue;
    }

    /** The stored version of the issue; for an issue not stored, one made from it (no update). */
    public synchronized ArchivedDocument getArchivedDocument(Issue issue) {
        ArchivedDocument doc = docs.get(issue.getId());
        // The document made here is not added to the archive.
        return doc != null ? doc : new ArchivedDocument(issue);
    }

    private static boolean inGroup(ArchivedDocument doc, Publication group) {
        // A group without a code matches by id only.
        return doc.getPublicationId() == group.getId()
                || (group.getCode() != null && group.getCode().equals(doc.getPublicationCode()));
    }

    private static ArrayList<Issue> finish(ArrayList<Issue> list, boolean newestFirst, DocAccessChecker filter) {
        if (filter != null) {
            // Walking backwards keeps the indices of the items not yet checked valid while
            // removing.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!filter.hasDocAccess(list.get(i))) {
                    list.remove(i);
                }
            }
        }
        if (newestFirst) {
            // Sorting happens after filtering, so only the kept issues are ordered.
            Collections.sort(list, Issue.DATE_ORDER);
        }
        return list;
    }

    /**
     * The given issues of the group (the stored version where there is one) and the stored issues
     * of the group they miss; newest first if asked; only those the filter opens, if one is given.
     */
    public ArrayList<Issue> getIssues(Publication group, List<Issue> issues, boolean newestFirst,
                                      DocAccessChecker filter) {
        List<Publication> groups = new ArrayList<>();
        groups.add(group);
        return getIssuesForGroups(groups, issues, newestFirst, filter);
    }

    /** The stored issues of the group, found by its id or by its code. */
    public ArrayList<Issue> getIssues(Publication group, String code, boolean newestFirst,
                                      DocAccessChecker filter) {
        List<Publication> groups = new ArrayList<>();
        groups.add(group);
        return getIssuesForGroups(groups, code, newestFirst, filter);
    }

    public synchronized ArrayList<Issue> getIssuesForGroups(List<Publication> groups, List<Issue> issues,
                                                            boolean newestFirst, DocAccessChecker filter) {
        Map<Integer, Issue> result = new LinkedHashMap<>();
        // Given issues come first, in their order, each replaced by its stored version if there is
        // one.
        for (Issue issue : issues) {
            result.put(issue.getId(), getArchivedIssue(issue));
        }
        for (ArchivedDocument doc : docs.values()) {
            for (Publication group : groups) {
                // Stored issues are matched only by publication id here, not by code; containsKey
                // keeps an issue listed once even when it matches several groups.
                if (!result.containsKey(doc.getId()) && doc.getPublicationId() == group.getId()) {
                    result.put(doc.getId(), doc);
                }
            }
        }
        return finish(new ArrayList<>(result.values()), newestFirst, filter);
    }

    /**
     * The stored issues of those groups that have the code (all groups for a null code), found
     * by the group's id, and the stored issues whose publication had the code.
     */
    public synchronized ArrayList<Issue> getIssuesForGroups(List<Publication> groups, String code,
                                                            boolean newestFirst, DocAccessChecker filter) {
        ArrayList<Issue> result = new ArrayList<>();
        for (ArchivedDocument doc : docs.values()) {
            // Example: for code "X", a doc whose publication code was "X" matches whatever groups
            // are given; a doc of group 5 also matches if group 5's code is "X", and matches for
            // any group when code is null.
            boolean match = code != null && code.equals(doc.getPublicationCode());
            for (Publication group : groups) {
                match |= doc.getPublicationId() == group.getId() && (code == null || code.equals(group.getCode()));
            }
            if (match) {
                result.add(doc);
            }
        }
        return finish(result, newestFirst, filter);
    }

    /** The stored documents of the group (null: all); see getIssues. */
    public synchronized List<ArchivedDocument> getDocs(Publication group, boolean newestFirst,
                                                       DocAccessChecker filter) {
        List<ArchivedDocument> result = new ArrayList<>();
        for (ArchivedDocument doc : docs.values()) {
            // Unlike getIssuesForGroups, membership goes through inGroup, so a stored document
            // also belongs to a group whose code equals its publication code.
            if ((group == null || inGroup(doc, group))
                    && (filter == null || filter.hasDocAccess(doc))) {
                result.add(doc);
            }
        }
        if (newestFirst) {
            Collections.sort(result, Issue.DATE_ORDER);
        }
        return result;
    }
}
