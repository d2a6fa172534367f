/*
 * Holds the publications built from a JSON list and gives the per-publication products and pdf
 * places to them and their issues. Setting new product info clears the per-publication products,
 * which are then rebuilt lazily on demand. Lookups by id search the publications in list order.
 * current() reaches the catalog of the running app's state.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The publications (pdf groups) with their issues, and the products and pdf places that belong
 * to them. The regional settings are the catalog the app state shows.
 */
public class Catalog implements AppState {

    /** The catalog of the app's current state, or null before init. */
    static Catalog current() {
        // Returns null when no app exists yet, or when the app has no state yet.
        com.obnomex.p4p.App app = com.obnomex.p4p.App.get();
        com.obnomex.p4p.AppState state = app != null ? app.getState() : null;
        return state != null ? state.getCatalog() : null;
    }

    private final ArrayList<Publication> publications = new ArrayList<>();
    /**
     * Starts as the empty product info, so the lookups never need a null check.
     */
    private ProductInfo productInfo = ProductInfo.empty();
    /**
     * Caches the product subset of each publication, keyed by publication id.
     */
    private final Map<Integer, ProductInfo> productsByPublication = new HashMap<>();
    private PdfPlaces pdfPlaces;

    Catalog(JSONArray list) throws JSONException {
        // A null list gives a catalog with no publications.
        for (int i = 0; list != null && i < list.length(); i++) {
            publications.add(new Publication(this, list.getJSONObject(i)));
        }
    }

    /** Sets the products the publications sell; null sells none. */
    public synchronized void setProductInfo(ProductInfo info) {
        productInfo = info != null ? info : ProductInfo.empty();
        // The cached subsets were cut from the old product info, so they are dropped and rebuilt
        // on the next productsOf call.
        productsByPublication.clear();
    }

    synchronized ProductInfo getProductInfo() {
        return productInfo;
    }

    /** The bundles of the product info. */
    public Bundle.BundleList getBundles() {
        return getProductInfo().getBundles(this);
    }

    synchronized ProductInfo productsOf(Publication pub) {
        // The first call for a publication computes its subset, and later calls reuse it until
        // setProductInfo runs again.
        ProductInfo products = productsByPublication.get(pub.getId());
        if (products == null) {
            products = productInfo.forPublication(pub);
            productsByPublication.put(pub.getId(), products);
        }
        return products;
    }

    public synchronized void setPdfPlaces(PdfPlaces places) {
        pdfPlaces = places;
    }

    synchronized String getPdfPlacesFor(int issueId) {
        // Gives null when no pdf places are set or none exist for the issue.
        return pdfPlaces != null ? pdfPlaces.get(issueId) : null;
    }

    public ArrayList<Publication> getPublications() {
        // Returns the live list, not a copy; getPdfGroups returns the same list.
        return publications;
    }

    public List<Publication> getPdfGroups() {
        return publications;
    }

    public Publication getPublication(int id) {
        for (Publication pub : publications) {
            if (pub.getId() == id) {
                return pub;
            }
        }
        return null;
    }

    public Publication getPdfGroup(int id) {
        return getPublication(id);
    }

    public Issue findIssue(int id) {
        // When two publications hold the same id, the one earlier in the list wins.
        for (Publication pub : publications) {
            Issue issue = pub.findIssue(id);
            if (issue != null) {
                return issue;
            }
        }
        return null;
    }

    /**
     * The issue as one of its versions (html, pdf): its publication holds only the issues of the
     * same day and name; null when no publication has it.
     */
    public Issue findVersion(int id) {
        Issue issue = findIssue(id);
        return issue != null ? new Publication(issue.getPublication(), issue).findIssue(id) : null;
    }

    @Override
    public Issue getIssue(int id) {
        return findIssue(id);
    }

    /** All issues of all publications. */
    @Override
    public List<Issue> getIssues() {
        List<Issue> all = new ArrayList<>();
        for (Publication pub : publications) {
            all.addAll(pub.getIssues());
        }
        return all;
    }

    /** The issues of all publications dated on the given day. */
    public List<Issue> getIssuesForDate(Date date) {
        List<Issue> result = new ArrayList<>();
        for (Publication pub : publications) {
            for (Issue issue : pub.getIssues()) {
                // Compares the day only, so issues dated at any time on that day are included.
                if (Publication.sameDay(issue.getDate(), date)) {
                    result.add(issue);
                }
            }
        }
        return result;
    }

    /** The product with this sku in any publication, or null. */
    public PriceItem findPriceItem(String sku) {
        for (Publication pub : publications) {
            // The first publication that has the sku wins.
            PriceItem item = pub.findPriceItem(sku);
            if (item != null) {
                return item;
            }
        }
        return null;
    }
}
