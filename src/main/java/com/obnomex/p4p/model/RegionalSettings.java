/*
 * Wraps one parsed regional settings JSON document. The constructor hands the "publications" array
 * to Catalog, keeps the raw text for the cache and parses the optional "assets" array. parse() is
 * the only way to build one, so the kept text and the parsed tree always match. findProduct() then
 * searches the catalog's publications.
 */
package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The regional settings document of one country segment: the catalog of publications and issues,
 * and the regional assets. See json-formats.md.
 */
public class RegionalSettings extends Catalog {

    private final String source;
    private final String country;
    private final AppInfo.Asset[] regionalAssets;

    private RegionalSettings(String source, String country, JSONObject root) throws JSONException {
        // "publications" is required: getJSONArray throws a JSONException when it is missing, so
        // parse() fails. A missing "assets" array is passed on as null by optJSONArray instead.
        super(root.getJSONArray("publications"));
        this.source = source;
        this.country = country;
        this.regionalAssets = AppInfo.parseAssets(root.optJSONArray("assets"));
    }

    /** country is the device country the settings were fetched for. */
    public static RegionalSettings parse(String json, String country) throws JSONException {
        return new RegionalSettings(json, country, new JSONObject(json));
    }

    public String getCountry() {
        return country;
    }

    /** Texts fetched in the background: key, URL and modification date. */
    public AppInfo.Asset[] getRegionalAssets() {
        return regionalAssets;
    }

    /** The product with this product id, or null. */
    public PriceItem findProduct(String productId) {
        // Returns the first match, in the order of the publications and then of their price items.
        for (Publication pub : getPublications()) {
            for (PriceItem item : pub.getProductInfo().getPriceItems()) {
                if (item.getProductId().equals(productId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The document text, for the cache. */
    String getSource() {
        return source;
    }
}
