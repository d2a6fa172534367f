/*
 * Wraps advert JSON objects: Adverts holds the array from the app info, and getForType picks one
 * entry and wraps it in an Advertisement whose getters read fields straight from that object on
 * every call.
 */
package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A home-screen advert of the app info: an image and the link it opens. Type 1 is for phones, 2
 * for tablets in portrait, 3 for tablets in landscape.
 */
public class Advertisement {

    private final JSONObject json;

    Advertisement(JSONObject json) {
        this.json = json;
    }

    public String getImageUrl() {
        // The null default makes a missing imageUrl come back as null rather than as an empty
        // string.
        return json.optString("imageUrl", null);
    }

    public String getLinkUrl() {
        return json.optString("linkUrl", null);
    }

    public int getWidth() {
        // optInt yields 0 when width is missing or not numeric.
        return json.optInt("width");
    }

    public int getHeight() {
        return json.optInt("height");
    }

    /** The adverts of the app info. */
    public static class Adverts {
        private final JSONArray list;

        Adverts(JSONArray list) {
            // A null array becomes an empty one, so getForType needs no null checks and then
            // simply returns null.
            this.list = list != null ? list : new JSONArray();
        }

        /** The first advert of the type, or null. */
        public Advertisement getForType(int type) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject a = list.optJSONObject(i);
                // Entries that are not objects are skipped, and one without a type counts as type
                // 0; the first match wins and later ones of the same type are never returned.
                if (a != null && a.optInt("type") == type) {
                    return new Advertisement(a);
                }
            }
            return null;
        }
    }
}
