/*
 * Each request posts the identity fields from ServerApi.identityFields plus appid to serviceUrl +
 * path, and parses a successful body as JSON. Any failure, whether a non-success status, bad JSON
 * or an exception, becomes null, which the public methods turn into null or false. adoptAppId runs
 * after a successful register and stores the new id before restoring state for it.
 */
package com.obnomex.p4p;

import com.obnomex.util.Http;

import java.util.Map;

import org.json.JSONObject;

/**
 * App-id requests of the settings screen: register this device under another app id, unregister
 * this device or all devices of an app id. Answers are JSON {"success": bool, "appId": ...}.
 */
public class AppIdService {

	/** Told when unregistering this device has ended. */
	public interface AppIdListener {
		void appIdUnregisterCompleted(boolean success);
	}

	/** POST appid/register; null when the server cannot be reached. */
	public static ServerApi.AppIdResult register(String appId) {
		JSONObject o = post("appid/register", appId);
		if (o == null) {
			return null;
		}
		ServerApi.AppIdResult r = new ServerApi.AppIdResult();
		r.success = o.optBoolean("success");
		r.appId = ServerApi.optString(o, "appId");
		return r;
	}

	/** POST appid/unregister: this device leaves the app id. */
	public static boolean unregister(String appId) {
		JSONObject o = post("appid/unregister", appId);
		return o != null && o.optBoolean("success");
	}

	/** POST appid/unregisterall: every device leaves the app id. */
	public static boolean unregisterAll(String appId) {
		JSONObject o = post("appid/unregisterall", appId);
		return o != null && o.optBoolean("success");
	}

	private static JSONObject post(String path, String appId) {
		try {
			Map<String, String> f = ServerApi.identityFields();
			// If identityFields returned an unmodifiable map this put would throw, and the catch
			// below would turn that into null.
			f.put("appid", appId);
			Http.HttpResult<String> res = Http.post(AppConfig.current.serviceUrl + path, f);
			return res.isSuccess() ? new JSONObject(res.getData()) : null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Takes the new id, restores its abos and the store's items. Returns false when the abos cannot
	 * be restored.
	 */
	static boolean adoptAppId(String appId) {
		App app = App.get();
		// Stored first, so App's app-id change event has fired and the new id is in place before
		// the restore runs.
		DeviceIdentity.get().setAppId(appId);
		boolean ok = app.restoreAbos(app.getState(), app.abo(), app.archive(), false, true);
		if (ok) {
			// Only after a successful restore is the abo model synced with the state and saved,
			// and the store items restored with inaccessible content purged.
			app.abo().syncWithState(app.getState());
			app.abo().save();
			app.restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
		}
		return ok;
	}
}
