/*
 * Holds the app info JSON tree and answers every query by reading that tree on demand, so only the
 * messages and the Last-Modified time are kept apart from it. A served document enters through
 * parse, which merges the variant object into the top level, and setHeaders then records the
 * response time. toCache writes both out, and fromCache restores them without fetching the
 * messages again. Dates are read leniently: a missing or unparseable value becomes the epoch, so
 * callers always get a Date and never null.
 */
package com.obnomex.p4p.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app info document the init URL serves: server URLs, modification dates of the other
 * documents, country segments, parameters, settings sections, messages and adverts. See
 * json-formats.md. Dates are "yyyy-MM-dd HH:mm:ss".
 */
public class AppInfo {

    private final JSONObject root;
    /**
     * Set from the response header or from the cache; while it is null, getLastModified falls back
     * to the document's own field.
     */
    private Date lastModified;
    /**
     * Filled once by loadMessages during parse or fromCache; every getter call returns this same
     * object.
     */
    private AppMessages appMessages;

    private AppInfo(JSONObject root) {
        this.root = root;
    }

    /**
     * Reads the document. An object under the app variant's name (e.g. "Android") replaces the
     * top-level values it names. The messages it lists are fetched (see AppMessages).
     */
    public static AppInfo parse(String json, String appVariant) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject variant = appVariant != null ? root.optJSONObject(appVariant) : null;
        if (variant != null) {
            // Each key of the variant object overwrites the top-level value, e.g. variant
            // {"baseUrl":"b"} over a top-level "baseUrl":"a" makes getBaseUrl return "b". Keys the
            // variant lacks keep their top-level values, and the variant object itself stays in
            // the tree.
            for (Iterator<String> it = variant.keys(); it.hasNext(); ) {
                String key = it.next();
                root.put(key, variant.get(key));
            }
        }
        AppInfo info = new AppInfo(root);
        // Passes connected as true, unlike fromCache, so the messages a fresh document lists may
        // be fetched.
        info.loadMessages(true);
        return info;
    }

    /** Reads a document stored by toCache(); its messages are not fetched again. */
    public static AppInfo fromCache(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        AppInfo info = new AppInfo(root);
        // lastModifiedMillis exists only when toCache had a Last-Modified time to store; without
        // it getLastModified uses the document's lastModified field.
        if (root.has("lastModifiedMillis")) {
            info.lastModified = new Date(root.getLong("lastModifiedMillis"));
        }
        info.loadMessages(false);
        return info;
    }

    /** The document (after the variant was applied) with the Last-Modified time, for the cache. */
    String toCache() throws JSONException {
        // Copies through the text so that adding lastModifiedMillis leaves the live tree
        // untouched; the cached text already holds the merged variant values, so fromCache need
        // not merge again.
        JSONObject copy = new JSONObject(root.toString());
        if (lastModified != null) {
            copy.put("lastModifiedMillis", lastModified.getTime());
        }
        return copy.toString();
    }

    private void loadMessages(boolean connected) {
        // Without a "messages" object AppMessages still loads, with every message off.
        appMessages = AppMessages.load(root.optJSONObject("messages"), connected);
    }

    /** Takes the Last-Modified time of the response that carried the document. */
    public void setHeaders(Headers headers) {
        Date date = headers != null ? headers.getDate("Last-Modified") : null;
        // A missing or unparseable header leaves any earlier time in place instead of clearing it.
        if (date != null) {
            lastModified = date;
        }
    }

    /** Last-Modified of the document, else its "lastModified", else the epoch. */
    public Date getLastModified() {
        if (lastModified != null) {
            return lastModified;
        }
        return parseDate(root.optString("lastModified", null));
    }

    /**
     * Makes a new SimpleDateFormat on each call because that class is not thread-safe; it uses the
     * device's default time zone, and a null or unparseable string gives the epoch rather than
     * null.
     */
    static Date parseDate(String s) {
        if (s == null) {
            return new Date(0);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    private String string(String key) {
        // isNull is true both for a missing key and for a JSON null, so either one gives null.
        return root.isNull(key) ? null : root.optString(key, null);
    }

    /** A text asset: the key it is stored under, its URL, and its modification date. */
    public static class Asset {
        public final String key;
        public final String url;
        public final Date modified;

        Asset(String key, String url, Date modified) {
            this.key = key;
            this.url = url;
            this.modified = modified;
        }
    }

    static Asset[] parseAssets(JSONArray list) throws JSONException {
        // A null array gives an empty result, and the loop bounds come from this length.
        Asset[] assets = new Asset[list == null ? 0 : list.length()];
        for (int i = 0; i < assets.length; i++) {
            // getJSONObject and getString throw on a non-object entry or a missing key or url,
            // while a missing modified only yields the epoch.
            JSONObject a = list.getJSONObject(i);
            assets[i] = new Asset(a.getString("key"), a.getString("url"),
                    parseDate(a.optString("modified", null)));
        }
        return assets;
    }

    public Asset[] getAssets() {
        try {
            return parseAssets(root.optJSONArray("assets"));
        } catch (JSONException e) {
            return new Asset[0];
        }
    }

    /** The documents of one country segment. */
    public static class SegmentInfo {
        private final JSONObject json;

        SegmentInfo(JSONObject json) {
            this.json = json;
        }

        public String getRegionalSettingsUrl() {
            return json.optString("regionalSettingsUrl", null);
        }

        public String getPdfPlacesUrl() {
            return json.optString("pdfPlacesUrl", null);
        }
    }

    /** The segment of the country code (e.g. "de"), or null. */
    public SegmentInfo getSegmentInfo(String country) {
        JSONObject segments = root.optJSONObject("segments");
        // The code is lowercased with the root locale, so "DE" finds the "de" segment whatever the
        // device language.
        JSONObject segment = segments != null && country != null
                ? segments.optJSONObject(country.toLowerCase(Locale.ROOT)) : null;
        return segment != null ? new SegmentInfo(segment) : null;
    }

    /** Settings sections, e.g. "SSO" with "baseUrl". */
    public static class Settings {
        private final JSONObject json;

        Settings(JSONObject json) {
            // A missing settings object becomes empty, so every lookup falls back to its default.
            this.json = json != null ? json : new JSONObject();
        }

        public String getSetting(String section, String param, String defValue) {
            JSONObject s = json.optJSONObject(section);
            // The default applies only when the section or the key is absent; a present key is
            // returned through optString even if its value is not a string.
            return s != null && s.has(param) ? s.optString(param) : defValue;
        }

        public String getString(String section, String param, String defValue) {
            return getSetting(section, param, defValue);
        }
    }

    public Settings getSettings() {
        return new Settings(root.optJSONObject("settings"));
    }

    /** A named URL of "urls", e.g. "privacyUrl"; null when missing. */
    public String getUrl(String name) {
        JSONObject urls = root.optJSONObject("urls");
        // A missing urls object, a missing key and a JSON null all give null.
        return urls != null && !urls.isNull(name) ? urls.optString(name, null) : null;
    }

    /** A named URL, else a parameter of that name. */
    public String getString(String name) {
        String url = getUrl(name);
        // The urls value takes precedence: a name present in both urls and params returns the urls
        // one.
        return url != null ? url : getParameter(name);
    }

    /** A parameter of "params"; null when missing. */
    public String getParameter(String name) {
        JSONObject params = root.optJSONObject("params");
        return params != null && !params.isNull(name) ? params.optString(name, null) : null;
    }

    public String getParam(String name) {
        return getParameter(name);
    }

    public int getIntParameter(String name, int defValue) {
        String value = getParameter(name);
        try {
            // The value is trimmed before parsing, so " 30 " gives 30; text such as "30s", or a
            // number beyond the int range, throws and yields the default.
            return value != null ? Integer.parseInt(value.trim()) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public String getBaseUrl() {
        return string("baseUrl");
    }

    public String getClientId() {
        return string("clientId");
    }

    public String getAppIdUrl() {
        return getUrl("appIdUrl");
    }

    public String getNewAppIdsUrl() {
        return getUrl("newAppIdsUrl");
    }

    public String getRegisterDeviceUrl() {
        return getUrl("registerDeviceUrl");
    }

    public String getPaymentUrl() {
        return getUrl("paymentUrl");
    }

    public String getAbosUrl() {
        return getUrl("abosUrl");
    }

    public String getStoreUrl() {
        return getUrl("storeUrl");
    }

    public String getAmazonStoreUrl() {
        return getUrl("amazonStoreUrl");
    }

    public String getBlackberryStoreUrl() {
        return getUrl("blackberryStoreUrl");
    }

    public String getIconsUrl() {
        return getUrl("iconsUrl");
    }

    public String getProductInfoUrl() {
        return getUrl("productInfoUrl");
    }

    public String getImpressumUrl() {
        return getUrl("impressumUrl");
    }

    public String getPrivacyUrl() {
        return getUrl("privacyUrl");
    }

    public String getIconsModified() {
        return string("iconsModified");
    }

    public String getRegionalModified() {
        return string("regionalModified");
    }

    public Date getRegionalModifiedDate() {
        return parseDate(getRegionalModified());
    }

    public String getProductInfoModified() {
        return string("productInfoModified");
    }

    public Date getProductInfoModifiedDate() {
        return parseDate(getProductInfoModified());
    }

    public String getPdfPlacesModified() {
        return string("pdfPlacesModified");
    }

    public Date getPdfPlacesModifiedDate() {
        return parseDate(getPdfPlacesModified());
    }

    public String getImpressumDate() {
        return string("impressumDate");
    }

    public String getPrivacyDate() {
        return string("privacyDate");
    }

    /** Text of the forced-update dialog. */
    public String getUpdateMessage() {
        return string("updateMessage");
    }

    public String getForcedUpdateMessage() {
        return getUpdateMessage();
    }

    public String getForcedUpdateUrl() {
        return getStoreUrl();
    }

    /** The "forceUpdate" object as JSON text, or null. */
    public String getForceUpdateConfig() {
        JSONObject config = root.optJSONObject("forceUpdate");
        // Returned as JSON text for the caller to parse; a value that is not an object counts as
        // absent.
        return config != null ? config.toString() : null;
    }

    public String getMinVersionAndroid() {
        return string("minVersionAndroid");
    }

    public String getMinVersionKindle() {
        return string("minVersionKindle");
    }

    public String getMinVersionBlackberry() {
        return string("minVersionBlackberry");
    }

    /** The "ignoredProducts" array as JSON text, or null. */
    public String getIgnoredProducts() {
        JSONArray list = root.optJSONArray("ignoredProducts");
        return list != null ? list.toString() : null;
    }

    /** The "skuMapping" object as JSON text, or null. */
    public String getSkuMapping() {
        JSONObject mapping = root.optJSONObject("skuMapping");
        return mapping != null ? mapping.toString() : null;
    }

    /** The "payConfig" object, or null. */
    public Object getPayConfig() {
        return root.optJSONObject("payConfig");
    }

    public boolean isProbeAboEnabled() {
        // False when the key is missing or holds no boolean.
        return root.optBoolean("probeAboEnabled", false);
    }

    public boolean hasInAppMessages() {
        return root.optBoolean("inAppMessages", false);
    }

    /** Feedback mail address by language code. */
    public Map<String, String> getFeedbackEmails() {
        // A new map on each call: empty when there is no feedbackEmails object, and non-string
        // values come through as their text.
        Map<String, String> emails = new HashMap<>();
        JSONObject map = root.optJSONObject("feedbackEmails");
        if (map != null) {
            for (Iterator<String> it = map.keys(); it.hasNext(); ) {
                String lang = it.next();
                emails.put(lang, map.optString(lang));
            }
        }
        return emails;
    }

    /** The messages of the "messages" object; null without one. */
    public AppMessages getAppMessages() {
        return appMessages;
    }

    public Advertisement.Adverts getAdverts() {
        // Builds a fresh wrapper on each call over the live array; a missing adverts array gives
        // one whose lookups return null.
        return new Advertisement.Adverts(root.optJSONArray("adverts"));
    }
}
