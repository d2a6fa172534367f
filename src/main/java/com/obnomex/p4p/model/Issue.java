/*
 * One catalog issue, with its fields read once from the catalog JSON and the rest read on demand
 * from that same JSON object, which is kept for the archive. The publication links the issue to
 * its catalog, which provides its products and pdf places; an archived copy may have none. Many
 * getters are plain aliases of the same field. Equality and hashing use the id only, so a copy or
 * an archived issue equals the catalog issue with the same id. Three comparators sort by date.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One issue (document) of a publication, read from the catalog JSON (see json-formats.md). The
 * JSON it was read from is kept, so the archive can store the issue as it was downloaded.
 */
public class Issue {

    /** Oldest first. */
    public static final Comparator<Issue> BY_DATE = new Comparator<Issue>() {
        @Override
        public int compare(Issue a, Issue b) {
            return a.getDate().compareTo(b.getDate());
        }
    };

    /** Newest first; equal dates put the later modified one first. */
    public static final Comparator<Issue> DATE_ORDER = new Comparator<Issue>() {
        @Override
        public int compare(Issue a, Issue b) {
            // Arguments are swapped, giving descending order; at equal dates the later
            // lastModified sorts first.
            int c = b.getDate().compareTo(a.getDate());
            return c != 0 ? c : b.getLastModified().compareTo(a.getLastModified());
        }
    };

    /** The preferred version first: the newest. */
    public static final Comparator<Issue> COMPARATOR = DATE_ORDER;

    /**
     * Package-visible, so ArchivedDocument can read a stored publicationCode from it.
     */
    final JSONObject json;
    private final int id;
    private final int publicationId;
    private Publication publication;
    private final String name;
    private final String type;
    private final Date date;
    private final Date endDate;
    private final Date releaseDate;
    private final Date lastModified;
    private final Map<String, String> properties = new HashMap<>();

    Issue(Publication publication, JSONObject json) throws JSONException {
        this.json = json;
        this.publication = publication;
        this.id = json.getInt("id");
        // A linked publication overrides any publicationId in the JSON; unlinked issues take the
        // id from the JSON, and 0 when it is absent.
        this.publicationId = publication != null ? publication.getId() : json.optInt("publicationId");
        this.name = json.optString("name", "");
        // A missing type counts as "pdf".
        this.type = json.optString("type", "pdf");
        this.date = parseDate(json.getString("date"));
        this.endDate = json.has("endDate") ? parseDate(json.getString("endDate")) : null;
        // The defaults chain: without a releaseDate the issue date is used, and without a
        // lastModified the release date is used, so an issue with neither has lastModified equal
        // to its date.
        this.releaseDate = json.has("releaseDate") ? parseDate(json.getString("releaseDate")) : date;
        this.lastModified = json.has("lastModified") ? parseDate(json.getString("lastModified")) : releaseDate;
        JSONObject props = json.optJSONObject("properties");
        if (props != null) {
            for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                String key = it.next();
                properties.put(key, props.getString(key));
            }
        }
    }

    /** A copy of another issue, for the archive's own subclass and for the versions of an issue. */
    Issue(Issue other) {
        // The JSON object is shared with the original, not copied.
        this.json = other.json;
        this.publication = other.publication;
        this.id = other.id;
        this.publicationId = other.publicationId;
        this.name = other.name;
        this.type = other.type;
        this.date = other.date;
        this.endDate = other.endDate;
        this.releaseDate = other.releaseDate;
        this.lastModified = other.lastModified;
        this.properties.putAll(other.properties);
    }

    /** Dates are "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", in the default time zone. */
    static Date parseDate(String s) throws JSONException {
        try {
            // Ten characters or fewer are parsed as a day only, at midnight; longer strings need
            // the time part. A parse failure becomes a JSONException.
            if (s.length() <= 10) {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
            }
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
        } catch (ParseException e) {
            throw new JSONException("bad date: " + s);
        }
    }

    /** true unless the path names an HTML document. */
    public static boolean isPdf(String path) {
        // A null path counts as pdf, because it matches neither HTML ending. The check ignores
        // case, so ".HTM" is HTML too.
        String p = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return !p.endsWith(".html") && !p.endsWith(".htm");
    }

    /** The issues of the given type ("pdf" or "html"), in list order. */
    public static List<Issue> filterByType(String type, List<Issue> issues) {
        List<Issue> result = new ArrayList<>();
        for (Issue issue : issues) {
            // type must not be null; issues whose type is null simply do not match.
            if (type.equals(issue.getType())) {
                result.add(issue);
            }
        }
        return result;
    }

    void setPublication(Publication publication) {
        this.publication = publication;
    }

    public int getId() {
        return id;
    }

    public int getIssueId() {
        return id;
    }

    public int getDocumentId() {
        return id;
    }

    public int getPdfId() {
        return id;
    }

    /** The publication (pdf group) the issue belongs to; null for an archived issue whose
     * publication is no longer in the catalog. */
    public Publication getPublication() {
        return publication;
    }

    public Publication getGroup() {
        return publication;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getGroupId() {
        return publicationId;
    }

    public int getTitleId() {
        return publicationId;
    }

    /** The name of the issue's region group, as the downloads list shows it. */
    public String getRegionGroupId() {
        // Empty when the issue has no publication.
        return publication != null ? publication.getTitle() : "";
    }

    public String getName() {
        return name;
    }

    public String getDocumentName() {
        return name;
    }

    public String getTitle() {
        // Falls back to the name when the JSON has no title.
        return json.optString("title", name);
    }

    /** "pdf" or "html". */
    public String getType() {
        return type;
    }

    public boolean isPdf() {
        return "pdf".equals(type);
    }

    public boolean isHtml() {
        return "html".equals(type);
    }

    public Date getDate() {
        return date;
    }

    public Date getDocumentDate() {
        return date;
    }

    public Date getPublicationDate() {
        return date;
    }

    public Date getIssueDate() {
        return date;
    }

    /** The last day of a multi-day issue (leaflets), else null. */
    public Date getEndDate() {
        return endDate;
    }

    public Date getValidUntil() {
        return endDate;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public Date getLastUpdate() {
        return lastModified;
    }

    /** Size of the download in bytes. */
    public long getSize() {
        return json.optLong("size");
    }

    public long getFileSize() {
        return getSize();
    }

    public int getPageCount() {
        return json.optInt("pageCount");
    }

    /** The cover image; false asks for the small thumbnail where one exists. */
    public String getCoverUrl(boolean large) {
        String cover = json.optString("coverUrl", null);
        if (large) {
            return cover;
        }
        // Small asks for thumbUrl and falls back to coverUrl; the result is null when neither
        // exists.
        return json.optString("thumbUrl", cover);
    }

    public String getThumbUrl(boolean large) {
        return getCoverUrl(large);
    }

    public String getImageUrl(boolean large) {
        return getCoverUrl(large);
    }

    /** The ZIP holding the issue. */
    public String getZipUrl() {
        return json.optString("zipUrl", null);
    }

    /** The ZIP holding the preview pages. */
    public String getPreviewZipUrl() {
        return json.optString("previewZipUrl", null);
    }

    /** Name of the event its download folder posts on each state change. */
    public String getDocId() {
        // For example, id 42 gives "issue.42"; the key and event-name getters all return this
        // string.
        return "issue." + id;
    }

    public String getKey() {
        return getDocId();
    }

    public String getEventName() {
        return getDocId();
    }

    public String getZipDirEventName() {
        return getDocId();
    }

    public String getMirrorUrlFormat() {
        return json.optString("mirrorUrlFormat", null);
    }

    public String getPdfKey() {
        return json.optString("pdfKey", null);
    }

    public String getPdfUrlTemplate() {
        return json.optString("pdfUrlTemplate", null);
    }

    /** Pages are fetched one by one (page-per-download) when a page template exists. */
    public boolean isPpd() {
        return getPdfUrlTemplate() != null;
    }

    public String getAkamaiUrlTemplate() {
        return json.optString("akamaiUrlTemplate", null);
    }

    public boolean usesAkamai() {
        return getAkamaiUrlTemplate() != null;
    }

    public String getDocumentKey() {
        return json.optString("documentKey", null);
    }

    public boolean isVariableLayout() {
        return json.optBoolean("variableLayout", false);
    }

    /** Server-side free issue: readable without a purchase. */
    public boolean isFree() {
        return json.optBoolean("free", false);
    }

    /** Sold only through subscriptions. */
    public boolean isAboOnly() {
        return json.optBoolean("aboOnly", false);
    }

    /**
     * A property of the issue, e.g. "public" or "pdfPlaces" (comma list of pdf-group ids). A
     * missing "pdfPlaces" comes from the catalog's PdfPlaces, if any.
     */
    public String getProperty(String key) {
        String value = properties.get(key);
        // The fallback needs a publication, so an unlinked archived issue gets only its own
        // property.
        if (value == null && "pdfPlaces".equals(key) && publication != null) {
            value = publication.getCatalog().getPdfPlacesFor(id);
        }
        return value;
    }

    /**
     * The products that sell this issue: those named in its "skus", else all products of its
     * publication. In the product info's order.
     */
    public List<PriceItem> getPriceItems() {
        if (publication == null) {
            // An unlinked issue sells nothing.
            return Collections.emptyList();
        }
        List<PriceItem> all = publication.getProductInfo().getPriceItems();
        // Without a "skus" array, every product of the publication sells the issue; an empty array
        // sells none.
        JSONArray skus = json.optJSONArray("skus");
        if (skus == null) {
            return all;
        }
        List<PriceItem> items = new ArrayList<>();
        // Outer loop over the products keeps the product info's order: skus b,a against products
        // a,b,c gives a,b. A sku listed twice adds its product twice.
        for (PriceItem item : all) {
            for (int i = 0; i < skus.length(); i++) {
                if (item.getSku().equals(skus.optString(i))) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public Collection<PriceItem> getProducts() {
        return getPriceItems();
    }

    /** The first single-issue product, or null. */
    public PriceItem getSinglePriceItem() {
        for (PriceItem item : getPriceItems()) {
            if (item.isSinglePurchase()) {
                return item;
            }
        }
        return null;
    }

    public PriceItem getPriceItem() {
        return getSinglePriceItem();
    }

    /** The store product id of the single-issue product, or null. */
    public String getProductId() {
        PriceItem item = getSinglePriceItem();
        return item != null ? item.getProductId() : null;
    }

    public boolean hasFreeAccess() {
        return isFree();
    }

    public boolean hasPaidAccess() {
        App app = App.get();
        // A free issue never counts as paid access, and without an app or abo model there is none.
        return !isFree() && app != null && app.abo() != null && app.abo().hasDocAccess(this);
    }

    /** The JSON the issue was read from. */
    JSONObject toJson() {
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so issues of different types or publications with one id are
        // equal; hashCode returns the id to match.
        return o instanceof Issue && ((Issue) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Issue{" + id + ", " + name + "}";
    }
}
