/*
 * Builds a CloudBookmark from its JSON object; CloudBookmarks shares one instance for every stored
 * entry.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads bookmarks from their JSON form.
 */
public class CloudBookmarkFactory {

	public CloudBookmark fromJson(JSONObject json) throws JSONException {
		return new CloudBookmark(json);
	}
}
