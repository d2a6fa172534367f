/*
 * Reads a search URL template from the issue folder at construction and answers per-page queries
 * from a single cached server reply. The first search call with a new SearchQuery object fetches
 * all hits, and later calls for other pages filter that list by raw page index. search is
 * synchronized, so page calls that come in together wait for the one fetch instead of each calling
 * the server.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.util.FormatUtil;
import com.obnomex.util.Http;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-text search of an issue on a server. An issue folder that offers it holds
 * textsearch.json, {"url": "https://.../search?q={query}"}; {query} is replaced by the URL-encoded
 * query. The server answers {"hits": [{"page": rawPageIdx, "text": "snippet"}, ...]}. The answer
 * is fetched once per query, when its first page is asked for.
 */
public class ServerTextSearch implements SearchTarget {

    public static final String CONFIG_FILE = "textsearch.json";

    private final PdfDocument pdf;
    private String urlTemplate;
    private SearchQuery fetchedQuery;
    private List<SearchHit> fetchedHits;

    public ServerTextSearch(File pdfDir, PdfDocument pdf) {
        this.pdf = pdf;
        try {
            String url = new JSONObject(FormatUtil.readFileText(new File(pdfDir, CONFIG_FILE))).optString("url", "");
            // A URL without the {query} placeholder means no search, as does a missing or
            // unparsable config file (the catch below).
            urlTemplate = url.contains("{query}") ? url : null;
        } catch (Exception e) {
            urlTemplate = null;
        }
    }

    /** True when the issue folder names a search URL. */
    public boolean isAvailable() {
        return urlTemplate != null;
    }

    @Override
    public int getPageCount() {
        return pdf.getPageCount();
    }

    @Override
    public synchronized List<SearchHit> search(SearchQuery query, int rawPageIdx) throws Exception {
        // Compared by identity: a new SearchQuery object fetches again even with the same text,
        // while page calls with the same object reuse the reply.
        if (query != fetchedQuery) {
            // When fetch throws, fetchedQuery stays unchanged, so the next call tries again.
            fetchedHits = fetch(query);
            fetchedQuery = query;
        }
        List<SearchHit> l = new ArrayList<>();
        // Keeps the server's order of hits within the page.
        for (SearchHit hit : fetchedHits) {
            if (hit.getRawPageIdx() == rawPageIdx) {
                l.add(hit);
            }
        }
        return l;
    }

    private List<SearchHit> fetch(SearchQuery query) throws Exception {
        // Sends the typed text, trimmed but neither lower-cased nor space-collapsed; matching is
        // left to the server.
        String url = urlTemplate.replace("{query}", URLEncoder.encode(query.getText().trim(), "UTF-8"));
        Http.HttpResult<String> res = Http.get(url);
        if (!res.isSuccess()) {
            throw new IOException("search failed: " + res.getError());
        }
        // A reply without "hits" gives no hits; an entry without "page" throws a JSONException,
        // and a missing "text" gives an empty snippet.
        JSONArray arr = new JSONObject(res.getData()).optJSONArray("hits");
        List<SearchHit> hits = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject h = arr.getJSONObject(i);
            hits.add(new SearchHit(h.getInt("page"), h.optString("text", "")));
        }
        return hits;
    }
}
