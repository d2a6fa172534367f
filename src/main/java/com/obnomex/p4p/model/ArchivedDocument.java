/*
 * Wraps an issue as it was downloaded, so it can be stored as a record and later compared with the
 * catalog. toRecord writes the issue JSON with its publication id and code and the update mark,
 * and the JSON constructor reads that shape back. relink attaches a record to a newly loaded
 * catalog, which hasUpdate needs in order to find the current issue.
 */
package com.obnomex.p4p.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue as it was when it was downloaded. It has an update when the catalog now holds a newer
 * version of it, or when it was marked for one.
 */
public class ArchivedDocument extends Issue {

    private final String publicationCode;
    private boolean updateMarked;

    ArchivedDocument(Issue issue) {
        super(issue);
        Publication pub = issue.getPublication();
        // The code comes from the linked publication when there is one, else from the issue JSON,
        // where toRecord put it.
        this.publicationCode = pub != null ? pub.getCode() : issue.json.optString("publicationCode", null);
    }

    /** A stored record, linked to the catalog's publication if it still has it. */
    ArchivedDocument(JSONObject json, Catalog catalog) throws JSONException {
        super(new Issue(catalog != null ? catalog.getPublication(json.getJSONObject("issue").getInt("publicationId")) : null,
                json.getJSONObject("issue")));
        this.publicationCode = json.getJSONObject("issue").optString("publicationCode", null);
        this.updateMarked = json.optBoolean("update");
    }

    JSONObject toRecord() throws JSONException {
        // Copies the JSON through a string, so adding the two fields leaves the issue's own JSON
        // object unchanged.
        JSONObject issue = new JSONObject(toJson().toString());
        issue.put("publicationId", getPublicationId());
        issue.put("publicationCode", publicationCode);
        return new JSONObject().put("issue", issue).put("update", updateMarked);
    }

    String getPublicationCode() {
        return publicationCode;
    }

    /** Links the record to the publication of this id in the catalog (none: null). */
    void relink(Catalog catalog) {
        setPublication(catalog != null ? catalog.getPublication(getPublicationId()) : null);
    }

    public boolean hasUpdate() {
        if (updateMarked) {
            return true;
        }
        Publication pub = getPublication();
        Issue current = pub != null ? pub.findIssue(getId()) : null;
        // An issue that is gone from the catalog, or whose lastModified is equal or older, gives
        // no update.
        return current != null && current.getLastModified().after(getLastModified());
    }

    public boolean isUpdateAvailable() {
        return hasUpdate();
    }

    public void markForUpdate() {
        updateMarked = true;
    }
}
