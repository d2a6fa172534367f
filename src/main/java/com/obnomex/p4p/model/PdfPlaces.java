/*
 * Parses a JSON object that maps issue ids to arrays of pdf-group ids into a lookup from issue id
 * to a comma-joined id list. It keeps the raw text so the same document can be cached and parsed
 * again later.
 */
package com.obnomex.p4p.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where supplements are placed: for each issue id, the pdf groups (publications) whose issues it
 * accompanies. Issues read it as their "pdfPlaces" property. See json-formats.md.
 */
public class PdfPlaces {

    /**
     * The text that parse was given; it is null only for the set made from null input.
     */
    private final String source;
    private final Map<Integer, String> places = new HashMap<>();

    private PdfPlaces(String source) {
        this.source = source;
    }

    /** null gives an empty set. */
    public static PdfPlaces parse(String json) throws JSONException {
        if (json == null) {
            return new PdfPlaces(null);
        }
        PdfPlaces result = new PdfPlaces(json);
        JSONObject root = new JSONObject(json);
        for (Iterator<String> it = root.keys(); it.hasNext(); ) {
            String issueId = it.next();
            JSONArray groups = root.getJSONArray(issueId);
            // Example: key "12" with [3, 5] stores "3,5" under 12, while an empty array stores an
            // empty string, which get returns instead of null.
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < groups.length(); i++) {
                if (i > 0) {
                    list.append(',');
                }
                list.append(groups.getInt(i));
            }
            result.places.put(Integer.parseInt(issueId), list.toString());
        }
        return result;
    }

    /** Comma list of pdf-group ids, or null. */
    String get(int issueId) {
        return places.get(issueId);
    }

    /** The document text (null for the empty set), for the cache. */
    String getSource() {
        return source;
    }
}
