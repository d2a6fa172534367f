/*
 * Wraps the product-info JSON. parse checks every product and bundle up front and keeps the raw
 * arrays, while forPublication filters them per publication into PriceItems tied to that
 * publication, and getBundles resolves bundle entries against a Catalog. The whole-document
 * instance therefore has no price items, so sku lookups only find anything on a filtered view.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The products (price items) and bundles the server sells, from the product info document (see
 * json-formats.md). A publication's own view of it (Publication.getProductInfo) holds only the
 * products of that publication.
 */
public class ProductInfo {

    private final String source;
    private final JSONArray products;
    private final JSONArray bundles;
    private final List<PriceItem> items;

    private ProductInfo(String source, JSONArray products, JSONArray bundles, List<PriceItem> items) {
        this.source = source;
        this.products = products;
        this.bundles = bundles;
        this.items = items;
    }

    public static ProductInfo parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray products = root.optJSONArray("products");
        JSONArray bundles = root.optJSONArray("bundles");
        // every product must be readable, so a broken document is refused as a whole
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            // Parsed with no publication and then discarded, so that a missing sku or type fails
            // here rather than later in forPublication.
            PriceItem.parse(null, p);
            JSONArray pubs = p.optJSONArray("publications");
            for (int j = 0; pubs != null && j < pubs.length(); j++) {
                pubs.getInt(j);
            }
        }
        for (int i = 0; bundles != null && i < bundles.length(); i++) {
            bundles.getJSONObject(i).getString("sku");
        }
        // Missing arrays become empty ones, so the other methods can loop without null checks.
        return new ProductInfo(json, products != null ? products : new JSONArray(),
                bundles != null ? bundles : new JSONArray(), Collections.<PriceItem>emptyList());
    }

    static ProductInfo empty() {
        return new ProductInfo("{}", new JSONArray(), new JSONArray(), Collections.<PriceItem>emptyList());
    }

    /** The products sold for the publication: those listing its id, and those listing none. */
    ProductInfo forPublication(Publication pub) {
        List<PriceItem> list = new ArrayList<>();
        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                JSONArray pubs = p.optJSONArray("publications");
                // A product with no publications list is sold for every publication; for example,
                // a list [3, 7] sells it only for ids 3 and 7.
                boolean sold = pubs == null;
                for (int j = 0; pubs != null && j < pubs.length(); j++) {
                    sold |= pubs.getInt(j) == pub.getId();
                }
                if (sold) {
                    // Each publication gets its own PriceItem objects, parsed again from the same
                    // JSON.
                    list.add(PriceItem.parse(pub, p));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e); // checked in parse()
        }
        // The view shares the source and the arrays, so its getSource still gives the full
        // document.
        return new ProductInfo(source, products, bundles, Collections.unmodifiableList(list));
    }

    /** The bundles, resolved against the catalog. */
    Bundle.BundleList getBundles(Catalog catalog) {
        List<Bundle> list = new ArrayList<>();
        for (int i = 0; i < bundles.length(); i++) {
            JSONObject b = bundles.optJSONObject(i);
            // Missing ids read as 0 through optInt; an unknown publication or issue leaves that
            // part of the Bundle null rather than dropping the bundle.
            Publication pub = catalog.getPublication(b.optInt("publicationId"));
            Issue issue = pub != null ? pub.findIssue(b.optInt("issueId")) : null;
            list.add(new Bundle(b.optString("sku"), pub, issue));
        }
        return new Bundle.BundleList(list);
    }

    /** The products in document order; empty for the whole document. */
    public List<PriceItem> getPriceItems() {
        return items;
    }

    public PriceItem findPriceItem(String sku) {
        for (PriceItem item : items) {
            // The sku match ignores case, unlike containsProductId, which compares exactly.
            if (item.getSku().equalsIgnoreCase(sku)) {
                return item;
            }
        }
        return null;
    }

    public boolean containsProductId(String productId) {
        for (PriceItem item : items) {
            if (item.getProductId().equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /** The document text, for the cache. */
    String getSource() {
        return source;
    }
}
