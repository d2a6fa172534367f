/*
 * Builds a publication from its catalog JSON object, filling defaults for absent fields and
 * reading its issues, then answers lookups over those issues by id, by day and by product. Product
 * questions go through the owning Catalog, which supplies this publication's filtered ProductInfo.
 * A second constructor derives a group holding copies of the issues that share one issue's day and
 * name, with the copies pointing at the new group. Identity rests on the numeric id alone.
 */
package com.obnomex.p4p.model;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A publication, also called pdf group: one edition (region), the supplements ("BLG") or the
 * leaflets ("PRP"), with its issues newest first. Read from the catalog JSON (see
 * json-formats.md); its products come from the product info the catalog holds.
 */
public class Publication {

    public static final Comparator<Publication> BY_NAME = new Comparator<Publication>() {
        @Override
        public int compare(Publication a, Publication b) {
            // Compares names ignoring case; a publication without a name gets the empty string, so
            // a null never reaches this comparison.
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    public static final Comparator<Publication> COMPARATOR = BY_NAME;

    private final Catalog catalog;
    private final int id;
    private final String code;
    private final String name;
    private final String title;
    private final boolean hidden;
    private final int aboPublicationId;
    private final String updateUrl;
    private final String customTemplate;
    private final Region region;
    private final Settings settings;
    private final Vector<Issue> issues = new Vector<>();

    Publication(Catalog catalog, JSONObject json) throws JSONException {
        this.catalog = catalog;
        this.id = json.getInt("id");
        this.code = json.optString("code", null);
        this.name = json.optString("name", "");
        // Defaults chain here: the title falls back to the name, which falls back to the empty
        // string, and the abo publication falls back to this publication's own id.
        this.title = json.optString("title", name);
        this.hidden = json.optBoolean("hidden", false);
        this.aboPublicationId = json.optInt("aboPublicationId", id);
        this.updateUrl = json.optString("updateUrl", null);
        this.customTemplate = json.optString("customTemplate", null);
        JSONObject r = json.optJSONObject("region");
        // Without a region object, both region key and code are the publication code; within one,
        // each missing field also takes the code.
        this.region = r == null ? new Region(code, code) : new Region(r.optString("key", code), r.optString("code", code));
        this.settings = new Settings(json.optJSONObject("settings"));
        JSONArray list = json.optJSONArray("issues");
        for (int i = 0; list != null && i < list.length(); i++) {
            issues.add(new Issue(this, list.getJSONObject(i)));
        }
        // Sorted with Issue.DATE_ORDER; the first-match lookups below return the first issue in
        // this order, and getLatestIssue takes element 0.
        java.util.Collections.sort(issues, Issue.DATE_ORDER);
    }

    /**
     * The versions of an issue (html, pdf) as a group of their own: the publication's issues
     * dated on the issue's day under its name, each belonging to this group.
     */
    Publication(Publication pub, Issue issue) {
        this.catalog = pub.catalog;
        this.id = pub.id;
        this.code = pub.code;
        this.name = pub.name;
        this.title = pub.title;
        this.hidden = pub.hidden;
        this.aboPublicationId = pub.aboPublicationId;
        this.updateUrl = pub.updateUrl;
        this.customTemplate = pub.customTemplate;
        this.region = pub.region;
        this.settings = pub.settings;
        // Only issues matching both the day and the exact name are copied, in the parent's order;
        // the copies get this group as their publication, while the parent's issues keep theirs.
        for (Issue other : pub.issues) {
            if (sameDay(other.getDate(), issue.getDate()) && other.getName().equals(issue.getName())) {
                Issue version = new Issue(other);
                version.setPublication(this);
                issues.add(version);
            }
        }
    }

    /** The region of an edition; key names region-specific texts, e.g. "impressum.<key>". */
    public static class Region {
        private final String key;
        private final String code;

        Region(String key, String code) {
            this.key = key;
            this.code = code;
        }

        public String getKey() {
            return key;
        }

        public String getCode() {
            return code;
        }
    }

    /** Reader settings of the publication. */
    public static class Settings {
        private final JSONObject json;

        Settings(JSONObject json) {
            // A missing settings object becomes an empty one, so every getter returns its default.
            this.json = json != null ? json : new JSONObject();
        }

        /** Pages readable in a preview: 0 none, negative all. */
        public int getPreviewPageCount() {
            return json.optInt("previewPageCount", 0);
        }

        public boolean isPdfAvEnabled() {
            return json.optBoolean("pdfAvEnabled", false);
        }

        public int getDoublePageMode() {
            return json.optInt("doublePageMode", 0);
        }

        public int getCoverMode() {
            return json.optInt("coverMode", 0);
        }

        public int getZoomMode() {
            return json.optInt("zoomMode", 0);
        }

        public boolean isPortrait50Zoom() {
            return json.optBoolean("portrait50Zoom", false);
        }

        public boolean isLandscape50Zoom() {
            return json.optBoolean("landscape50Zoom", false);
        }
    }

    Catalog getCatalog() {
        return catalog;
    }

    public int getId() {
        return id;
    }

    /** "DEFAULT" for the main edition, "BLG..." supplements, "PRP..." leaflets, else a region. */
    public String getCode() {
        return code;
    }

    public String getType() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The name the screens show: the catalog's "title", else the name. */
    public String getTitle() {
        return title;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Region getRegion() {
        return region;
    }

    public Settings getSettings() {
        return settings;
    }

    public Settings getPdfSettings() {
        return settings;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    /** Name of the PDF-AV template the publication brings, or null. */
    public String getCustomTemplate() {
        return customTemplate;
    }

    public String getCustomTemplateName() {
        return customTemplate;
    }

    /** Newest first. */
    public Vector<Issue> getIssues() {
        // The live Vector is returned, so a caller that changes it changes this publication's
        // issues.
        return issues;
    }

    public Issue getLatestIssue() {
        return issues.isEmpty() ? null : issues.firstElement();
    }

    public Issue findIssue(int issueId) {
        for (Issue issue : issues) {
            if (issue.getId() == issueId) {
                return issue;
            }
        }
        return null;
    }

    public Issue getIssueById(int issueId) {
        return findIssue(issueId);
    }

    /** The issue dated on the same day, or null. */
    public Issue findIssueOn(Date date) {
        for (Issue issue : issues) {
            if (sameDay(issue.getDate(), date)) {
                return issue;
            }
        }
        return null;
    }

    public Issue getIssueByDate(Date date) {
        return findIssueOn(date);
    }

    /** The newest issue dated on or before the given day, or null. */
    public Issue getIssueAt(Date date) {
        for (Issue issue : issues) {
            // Takes the first issue not after the given instant, or any issue on the same day even
            // if later in that day; for example, when asked for noon, an issue at 18:00 that day
            // counts.
            if (!issue.getDate().after(date) || sameDay(issue.getDate(), date)) {
                return issue;
            }
        }
        return null;
    }

    /** The newest issue that the product sells, or null. */
    public Issue findIssueFor(PriceItem item) {
        // Scans each issue's own price items by exact sku and returns the first issue that lists
        // it.
        for (Issue issue : issues) {
            for (PriceItem p : issue.getPriceItems()) {
                if (p.getSku().equals(item.getSku())) {
                    return issue;
                }
            }
        }
        return null;
    }

    /** The products of this publication. */
    public ProductInfo getProductInfo() {
        // Delegates to the catalog; hasProduct, findPriceItem and getPriceItem all go through
        // here.
        return catalog.productsOf(this);
    }

    public ProductInfo getProductGroup() {
        return getProductInfo();
    }

    public boolean hasProduct(String sku) {
        return findPriceItem(sku) != null;
    }

    public PriceItem findPriceItem(String sku) {
        return getProductInfo().findPriceItem(sku);
    }

    /** The first subscription product that is (probe true) or is not a probe abo; or null. */
    public PriceItem getPriceItem(boolean probe) {
        for (PriceItem item : getProductInfo().getPriceItems()) {
            // Only types 3 to 8 qualify, and the first match in product order wins; for example,
            // getPriceItem(true) finds a sku containing probeabo.
            if (item.isAbo() && PriceItem.isProbeAbo(item.getSku()) == probe) {
                return item;
            }
        }
        return null;
    }

    /** The publication that sells the subscriptions of this one: itself unless the catalog names
     * another. */
    public Publication getAboPublication() {
        Publication pub = catalog.getPublication(aboPublicationId);
        // An id the catalog does not know yields this publication, so the result is never null.
        return pub != null ? pub : this;
    }

    static boolean sameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        // Compares calendar year and day of year in the default time zone, so two dates on one
        // calendar day match whatever their hours; a null on either side never matches.
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use the id alone, so a version group from the second constructor
        // equals its parent publication.
        return o instanceof Publication && ((Publication) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "Publication{" + id + ", " + code + ", " + name + "}";
    }
}
