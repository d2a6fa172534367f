/*
 * Builds one JSON event for each purchase, each opened issue or each external logout, and writes
 * it to the log at info level. setDownloadProperties stores download fields for each issue id.
 * trackPurchase and trackIssueOpened later copy those fields into their events. The purchase
 * properties are copied first and the download fields last, so a key present in both ends up with
 * the download value. send is the single exit point, and it adds the package name unless the
 * tracker is anonymized.
 */
package com.obnomex.p4p.tracking;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase and download tracking. Each tracked purchase becomes one JSON event (with the download
 * properties recorded for its issue); the tracking service is not part of the app's server, so
 * the events are written to the log under the tag "PurchaseTracker".
 */
public class PurchaseTracker {

	private static final String TAG = "PurchaseTracker";

	public enum Type {
		BUNDLE, COUPON, AUTORENEWAL, PRINTABO
	}

	/** Extra values of one tracked purchase. */
	public static class Properties {
		/**
		 * Every key put here is later copied into the purchase event, and it can overwrite fixed
		 * fields such as "sku" when the names collide.
		 */
		private final JSONObject values = new JSONObject();

		public Properties(String transactionId) {
			put("transaction_id", transactionId);
		}

		public void setPrice(String price) {
			put("price", price);
		}

		public void setCurrency(String currency) {
			put("currency", currency);
		}

		public void setSignature(String signature) {
			put("signature", signature);
		}

		public void setReceipt(String receipt) {
			put("receipt", receipt);
		}

		public void setRestored(boolean restored) {
			// Stored as the strings "1" and "0" rather than as a JSON boolean, the same as
			// download_mobile and user_action.
			put("restored", restored ? "1" : "0");
		}

		public void put(String key, String value) {
			try {
				// A null value is turned into JSONObject.NULL so that the key still appears in the
				// event with a null value; putting a plain null would remove the key instead.
				values.put(key, value == null ? JSONObject.NULL : value);
			} catch (JSONException e) {
				// The values put here are strings, so only a null key can fail. The checked
				// exception is turned into an unchecked one so the setters need not declare it.
				throw new IllegalArgumentException(e);
			}
		}
	}

	private final Context context;
	private final boolean anonymized;
	/**
	 * Maps an issue id to its download fields. A later call for the same issue replaces the
	 * earlier entry.
	 */
	private final SparseArray<JSONObject> downloadProperties = new SparseArray<>();

	/** @param anonymized leave the device's ids out of the events */
	public PurchaseTracker(Context context, boolean anonymized) {
		// Keeps the application context, which outlives any activity that was passed in.
		this.context = context.getApplicationContext();
		this.anonymized = anonymized;
	}

	public boolean isTrackingAnonymized() {
		return anonymized;
	}

	/** Records how the issue was downloaded: over a mobile network or not, and when (Unix time). */
	public synchronized void setDownloadProperties(int issueId, boolean mobile, long unixTimestamp) {
		JSONObject o = new JSONObject();
		try {
			o.put("download_mobile", mobile ? "1" : "0");
			// The timestamp is stored as a JSON number, while the mobile flag is a "1"/"0" string.
			o.put("download_ts", unixTimestamp);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		downloadProperties.put(issueId, o);
	}

	/** @param type null for a plain store purchase */
	public synchronized void trackPurchase(String sku, Type type, int issueId, int publicationId,
			Date start, Date end, Properties properties) {
		try {
			JSONObject event = new JSONObject();
			event.put("event", "purchase");
			event.put("sku", sku);
			// A null type gives "PURCHASE"; otherwise the enum name is used, for example
			// Type.COUPON gives "COUPON".
			event.put("type", type == null ? "PURCHASE" : type.name());
			event.put("issue_id", issueId);
			event.put("publication_id", publicationId);
			// format returns null for a null date, and putting null removes the key, so the event
			// then has no "start" or "end" at all.
			event.put("start", format(start));
			event.put("end", format(end));
			if (properties != null) {
				copy(properties.values, event);
			}
			// The download fields are merged last, so they override any property with the same
			// key.
			JSONObject download = downloadProperties.get(issueId);
			if (download != null) {
				copy(download, event);
			}
			// send still adds "package" to this event before it is logged.
			send(event);
		} catch (JSONException e) {
			// A JSON failure is only logged. Nothing is sent and the caller sees no exception.
			Log.e(TAG, "trackPurchase", e);
		}
	}

	/** An issue was opened in a reader ("pdf", "html", ...) at the given page. */
	public void trackIssueOpened(int issueId, int groupId, int page, String kind) {
		try {
			JSONObject event = new JSONObject();
			event.put("event", "issue_opened");
			event.put("issue_id", issueId);
			event.put("group_id", groupId);
			event.put("page", page);
			event.put("kind", kind);
			// Uses the same merge of per-issue download fields as trackPurchase.
			JSONObject download = downloadProperties.get(issueId);
			if (download != null) {
				copy(download, event);
			}
			send(event);
		} catch (JSONException e) {
			Log.e(TAG, "trackIssueOpened", e);
		}
	}

	/** @param userAction true when the user logged out, false when the login ended otherwise */
	public void trackExternalAboLogout(boolean userAction) {
		try {
			JSONObject event = new JSONObject();
			event.put("event", "external_abo_logout");
			event.put("user_action", userAction ? "1" : "0");
			send(event);
		} catch (JSONException e) {
			Log.e(TAG, "trackExternalAboLogout", e);
		}
	}

	private void send(JSONObject event) throws JSONException {
		if (!anonymized) {
			// The package name is the only field that anonymization leaves out.
			event.put("package", context.getPackageName());
		}
		Log.i(TAG, event.toString());
	}

	private static void copy(JSONObject from, JSONObject to) throws JSONException {
		for (Iterator<String> it = from.keys(); it.hasNext(); ) {
			String k = it.next();
			// get returns JSONObject.NULL as it is, so null properties stay null in the target.
			// Keys that already exist in the target are overwritten.
			to.put(k, from.get(k));
		}
	}

	private static String format(Date d) {
		// A new formatter is made on every call because SimpleDateFormat instances are not
		// thread-safe and trackIssueOpened runs without the lock. It uses the device's default
		// time zone, a 24-hour clock and zero-padded fields.
		return d == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
	}
}
