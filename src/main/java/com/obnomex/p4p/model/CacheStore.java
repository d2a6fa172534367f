/*
 * Caches the last server documents together with their modification strings in one JSON block of a
 * persistent store, behind a process-wide singleton. load replaces memory from the store, the save
 * and set methods change memory only, and save writes everything back. The cached regional
 * settings count only for the country they were fetched for. Every access is synchronized on the
 * instance.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.DeviceAccountStorage;
import com.obnomex.util.PersistentStore;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last server documents (app info, regional settings, product info, pdf places) with their
 * modification dates, kept in the encrypted p4p cache store so the app can start offline.
 * Everything lives in memory once loaded; save() writes it back.
 */
public class CacheStore {

    private static CacheStore sInstance;

    /**
     * Becomes true after any read or after regional settings are stored, even when the store was
     * empty; isValidFor needs it.
     */
    private boolean loaded;
    private String country;
    private AppInfo appInfo;
    private RegionalSettings regionalSettings;
    private String regionalModified;
    private ProductInfo productInfo;
    private String productInfoModified;
    private PdfPlaces pdfPlaces;
    private String pdfPlacesModified;

    public static synchronized CacheStore getInstance() {
        if (sInstance == null) {
            sInstance = new CacheStore();
        }
        return sInstance;
    }

    /** The store file; null while it cannot be opened. */
    protected PersistentStore openStore() {
        return DeviceAccountStorage.getInstance().getP4pCacheStorage("state");
    }

    /** Reads the stored documents, replacing those in memory. A store that cannot be read, or a
     * broken document, leaves the cache empty. */
    public synchronized void load() {
        // The app info saved in this run belongs to no country and is newer than the stored one,
        // so a reload keeps it (init saves it before it reloads for the device's country).
        AppInfo saved = appInfo;
        try {
            read();
        } finally {
            if (saved != null) {
                appInfo = saved;
            }
        }
    }

    /**
     * Clears every field first, so nothing from an earlier load or another country survives a
     * reload. A missing store or block leaves the cache empty but marked loaded.
     */
    private void read() {
        loaded = true;
        country = null;
        appInfo = null;
        regionalSettings = null;
        productInfo = null;
        pdfPlaces = null;
        regionalModified = productInfoModified = pdfPlacesModified = null;
        PersistentStore store = openStore();
        byte[] data = store != null ? store.readBlock(1) : null;
        if (data == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            country = root.optString("country", null);
            regionalModified = root.optString("regionalModified", null);
            productInfoModified = root.optString("productInfoModified", null);
            pdfPlacesModified = root.optString("pdfPlacesModified", null);
            if (root.has("appInfo")) {
                appInfo = AppInfo.fromCache(root.getString("appInfo"));
            }
            if (root.has("regionalSettings")) {
                regionalSettings = RegionalSettings.parse(root.getString("regionalSettings"), country);
            }
            if (root.has("productInfo")) {
                productInfo = ProductInfo.parse(root.getString("productInfo"));
            }
            if (root.has("pdfPlaces")) {
                pdfPlaces = PdfPlaces.parse(root.getString("pdfPlaces"));
            }
        } catch (JSONException e) {
            country = null;
            appInfo = null;
            regionalSettings = null;
            productInfo = null;
            pdfPlaces = null;
        }
    }

    public synchronized boolean save() {
        PersistentStore store = openStore();
        if (store == null) {
            return false;
        }
        try {
            JSONObject root = new JSONObject();
            // With org.json, putting a null value removes the key, so unknown modification strings
            // are left out and read back as null.
            root.put("country", country);
            root.put("regionalModified", regionalModified);
            root.put("productInfoModified", productInfoModified);
            root.put("pdfPlacesModified", pdfPlacesModified);
            if (appInfo != null) {
                root.put("appInfo", appInfo.toCache());
            }
            if (regionalSettings != null) {
                root.put("regionalSettings", regionalSettings.getSource());
            }
            if (productInfo != null) {
                root.put("productInfo", productInfo.getSource());
            }
            if (pdfPlaces != null) {
                // A place set without a source is stored as an empty object, so read still parses
                // a place set instead of leaving it null.
                root.put("pdfPlaces", pdfPlaces.getSource() != null ? pdfPlaces.getSource() : "{}");
            }
            // The whole cache is always block 1, which read also uses; the result of save is
            // whether the store saved.
            store.writeBlock(1, root.toString().getBytes(StandardCharsets.UTF_8));
            return store.save();
        } catch (JSONException e) {
            return false;
        }
    }

    /** true when the cache holds regional settings fetched for this country. */
    public synchronized boolean isValidFor(String country) {
        // The country is compared ignoring case, so cached settings for "DE" are valid for "de".
        return loaded && regionalSettings != null && this.country != null
                && this.country.equalsIgnoreCase(country);
    }

    public synchronized AppInfo getAppInfo() {
        return appInfo;
    }

    public synchronized void saveAppInfo(AppInfo info) {
        appInfo = info;
    }

    public synchronized RegionalSettings getRegionalSettings() {
        return regionalSettings;
    }

    public synchronized void saveRegionalSettings(RegionalSettings settings) {
        // The country is taken from the settings, so the settings and their country never
        // disagree.
        regionalSettings = settings;
        country = settings != null ? settings.getCountry() : null;
        loaded = true;
    }

    /** The epoch when unknown. */
    public synchronized Date getRegionalModifiedDate() {
        // The raw modification string is kept as the server sent it and is parsed only on each
        // call.
        return AppInfo.parseDate(regionalModified);
    }

    public synchronized void setRegionalModified(String modified) {
        regionalModified = modified;
    }

    public synchronized ProductInfo getProductInfo() {
        return productInfo;
    }

    public synchronized void saveProductInfo(ProductInfo info) {
        productInfo = info;
    }

    public synchronized Date getProductInfoModifiedDate() {
        return AppInfo.parseDate(productInfoModified);
    }

    public synchronized void setProductInfoModified(String modified) {
        productInfoModified = modified;
    }

    public synchronized PdfPlaces getPdfPlaces() {
        return pdfPlaces;
    }

    public synchronized void savePdfPlaces(PdfPlaces places) {
        pdfPlaces = places;
    }

    public synchronized Date getPdfPlacesModifiedDate() {
        return AppInfo.parseDate(pdfPlacesModified);
    }

    public synchronized void setPdfPlacesModified(String modified) {
        pdfPlacesModified = modified;
    }
}
