/*
 * Static request helpers for the app's server. Each one adds the device's appid and udid, sends a
 * GET or a form POST through Http, and turns the JSON answer into a plain result class. The outer
 * ApiResult reports only whether an answer arrived and could be read. A field such as success,
 * accepted or finalized inside data carries the server's own verdict. Dates travel as local-time
 * strings in DATE_FORMAT, and the parseAbos, optString and parseDate helpers are shared by all
 * answers.
 */
package com.obnomex.p4p;

import com.obnomex.util.Http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the app's server about app ids, abos and purchases. Every request names the device
 * (appid, udid); answers are JSON, dates "yyyy-MM-dd HH:mm:ss". A failed request or an answer that
 * cannot be read gives an ApiResult whose success is false.
 */
public class ServerApi {

	/**
	 * Used with Locale.US, both for sending (format) and for reading (parseDate).
	 */
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Starts with success false and data null. Both change only after a complete, readable answer,
	 * so a failure never leaves half-filled data behind.
	 */
	public static class ApiResult<T> {
		public boolean success;
		public T data;
	}

	/** Answer of the app-id request. */
	public static class AppIdInfo {
		public boolean success;
		public boolean migrated;
		public boolean restored;
		public boolean pending;
		public boolean valid;
		public boolean banned;
		public String appId;
		public String ssoId;

		public AppIdInfo() {
		}

		/**
		 * Fields missing from the JSON stay false or null. Only a body that is not a JSON object
		 * throws.
		 */
		public AppIdInfo(String json) throws JSONException {
			JSONObject o = new JSONObject(json);
			success = o.optBoolean("success");
			migrated = o.optBoolean("migrated");
			restored = o.optBoolean("restored");
			pending = o.optBoolean("pending");
			valid = o.optBoolean("valid");
			banned = o.optBoolean("banned");
			appId = optString(o, "appId");
			ssoId = optString(o, "ssoId");
		}
	}

	public static class AppIdResult {
		public boolean success;
		public String appId;
	}

	public static class RegisterResult {
		public boolean success;
		public String message;
		public List<AboInfo> abos;
	}

	/** One abo the server holds for the user. */
	public static class AboInfo {
		public int publicationId;
		public String sku;
		public int type;
		public int issueId;
		public Vector<AboPeriod> periods;
	}

	public static class AboPeriod {
		public Date startDate;
		public int days;
		public String transactionId;
		public String receipt;
		public String signature;
	}

	public static class PaymentSyncResult {
		public boolean accepted;
		public List<AboInfo> abos;
		/** 0 = the store's test environment. */
		public int environment;
		public int issueId;
		public int publicationId;
		public Date startDate;
		public Date endDate;
		public boolean temporaryError;
		/**
		 * Package-private, and filled in only by syncPayment. Outside code reads it through
		 * isFinalized.
		 */
		boolean finalized;

		public boolean isFinalized() {
			return finalized;
		}
	}

	public static class ProbeAboResult {
		public boolean success;
		public String sku;
		public Date startDate;
	}

	public static class CouponInfo {
		public String code;
	}

	public static class PurchaseInfo {
		public boolean success;
		public String trackingData;
		public String price;
		public String currency;
		public String transactionId;
		public int quantity;
	}

	/** GET registerDeviceUrl: moves the abos of oldUdid's device to this one. */
	public static ApiResult<RegisterResult> registerDevice(String url, String oldUdid, String udid) {
		ApiResult<RegisterResult> r = new ApiResult<>();
		try {
			// The identity is added with "&" when the URL already has a query, otherwise with "?".
			// A null oldUdid is sent as an empty old_udid value.
			Http.HttpResult<String> res = Http.get(url + (url.contains("?") ? "&" : "?")
					+ "appid=" + enc(DeviceIdentity.get().getAppUid()) + "&udid=" + enc(udid)
					+ "&old_udid=" + enc(oldUdid == null ? "" : oldUdid));
			if (res.isSuccess()) {
				JSONObject o = new JSONObject(res.getData());
				RegisterResult data = new RegisterResult();
				data.success = o.optBoolean("success");
				// A missing message becomes "", not null.
				data.message = o.optString("message", "");
				// A missing "abos" array becomes an empty list, because parseAbos accepts null.
				data.abos = parseAbos(o.optJSONArray("abos"));
				r.data = data;
				r.success = true;
			}
		} catch (Throwable t) {
			// Exceptions include an unreadable body, a missing required field, a bad date and a
			// null udid (through enc). All of them leave the result unsuccessful with null data.
			r.success = false;
		}
		return r;
	}

	/** GET abosUrl: all abos of this user. */
	public static ApiResult<Vector<AboInfo>> getAbos(String url) {
		ApiResult<Vector<AboInfo>> r = new ApiResult<>();
		try {
			Http.HttpResult<String> res = Http.get(withIdentity(url));
			if (res.isSuccess()) {
				// This endpoint answers with a bare JSON array, not with an object holding one.
				r.data = parseAbos(new JSONArray(res.getData()));
				r.success = true;
			}
		} catch (Throwable t) {
			r.success = false;
		}
		return r;
	}

	/** POST paymentUrl: reports one purchase; the server answers which abos it grants. */
	public static ApiResult<PaymentSyncResult> syncPayment(String sku, int productType, int publicationId, int issueId,
			Date startDate, String transactionId, String paymentUrl, String receipt, String signature,
			String price, String currency) {
		ApiResult<PaymentSyncResult> r = new ApiResult<>();
		try {
			Map<String, String> f = identityFields();
			f.put("sku", sku);
			f.put("productType", String.valueOf(productType));
			f.put("publicationId", String.valueOf(publicationId));
			f.put("issueId", String.valueOf(issueId));
			// Optional values that are null are left out of the form, rather than being sent as
			// the text "null".
			putIfSet(f, "startDate", startDate == null ? null : format(startDate));
			putIfSet(f, "transactionId", transactionId);
			putIfSet(f, "receipt", receipt);
			putIfSet(f, "signature", signature);
			putIfSet(f, "price", price);
			putIfSet(f, "currency", currency);
			Http.HttpResult<String> res = Http.post(paymentUrl, f);
			if (res.isSuccess()) {
				JSONObject o = new JSONObject(res.getData());
				PaymentSyncResult data = new PaymentSyncResult();
				data.accepted = o.optBoolean("accepted");
				data.abos = parseAbos(o.optJSONArray("abos"));
				// A missing "environment" means 1. Only an explicit 0 marks the test environment.
				data.environment = o.optInt("environment", 1);
				data.issueId = o.optInt("issueId");
				data.publicationId = o.optInt("publicationId");
				// A date present in the wrong format throws ParseException, which makes the whole
				// result unsuccessful rather than leaving only that date null.
				data.startDate = parseDate(optString(o, "startDate"));
				data.endDate = parseDate(optString(o, "endDate"));
				data.temporaryError = o.optBoolean("temporaryError");
				data.finalized = o.optBoolean("finalized");
				r.data = data;
				r.success = true;
			}
		} catch (Throwable t) {
			r.success = false;
		}
		return r;
	}

	/** POST probeabo: asks for the trial abo of a region's product. */
	public static ApiResult<ProbeAboResult> requestProbeAbo(int regionId, String productId) {
		ApiResult<ProbeAboResult> r = new ApiResult<>();
		try {
			Map<String, String> f = identityFields();
			f.put("regionId", String.valueOf(regionId));
			f.put("productId", productId);
			// The path is appended directly to serviceUrl, so serviceUrl must end in whatever
			// separator the path needs.
			Http.HttpResult<String> res = Http.post(AppConfig.current.serviceUrl + "probeabo", f);
			if (res.isSuccess()) {
				JSONObject o = new JSONObject(res.getData());
				ProbeAboResult data = new ProbeAboResult();
				data.success = o.optBoolean("success");
				data.sku = optString(o, "sku");
				data.startDate = parseDate(optString(o, "startDate"));
				r.data = data;
				r.success = true;
			}
		} catch (Throwable t) {
			r.success = false;
		}
		return r;
	}

	/** POST coupon: redeems a code; an unknown or used code gives an empty list. */
	public static ApiResult<Vector<CouponInfo>> redeemCoupon(String code) {
		ApiResult<Vector<CouponInfo>> r = new ApiResult<>();
		try {
			Map<String, String> f = identityFields();
			f.put("code", code);
			Http.HttpResult<String> res = Http.post(AppConfig.current.serviceUrl + "coupon", f);
			if (res.isSuccess()) {
				JSONArray a = new JSONArray(res.getData());
				Vector<CouponInfo> list = new Vector<>();
				for (int i = 0; i < a.length(); i++) {
					CouponInfo c = new CouponInfo();
					// Each entry must carry "code". One entry without it fails the whole
					// redemption result.
					c.code = a.getJSONObject(i).getString("code");
					list.add(c);
				}
				r.data = list;
				r.success = true;
			}
		} catch (Throwable t) {
			r.success = false;
		}
		return r;
	}

	/** POST purchase: buys a product without the store (free issues). */
	public static ApiResult<PurchaseInfo> purchase(String productId, int quantity, Object titleId, Object issueId,
			Object issueDate, String extRef, String clientId, String pid, String extRef2, String coupon,
			String additionalCoupon) {
		ApiResult<PurchaseInfo> r = new ApiResult<>();
		try {
			Map<String, String> f = identityFields();
			f.put("productId", productId);
			f.put("quantity", String.valueOf(quantity));
			putIfSet(f, "titleId", titleId == null ? null : String.valueOf(titleId));
			putIfSet(f, "issueId", issueId == null ? null : String.valueOf(issueId));
			// A Date is sent in DATE_FORMAT. Any other object is sent through its toString, and
			// null is left out.
			putIfSet(f, "issueDate", issueDate instanceof Date ? format((Date) issueDate)
					: issueDate == null ? null : String.valueOf(issueDate));
			putIfSet(f, "extRef", extRef);
			putIfSet(f, "clientId", clientId);
			putIfSet(f, "pid", pid);
			putIfSet(f, "extRef2", extRef2);
			putIfSet(f, "coupon", coupon);
			putIfSet(f, "additionalCoupon", additionalCoupon);
			Http.HttpResult<String> res = Http.post(AppConfig.current.serviceUrl + "purchase", f);
			if (res.isSuccess()) {
				JSONObject o = new JSONObject(res.getData());
				PurchaseInfo data = new PurchaseInfo();
				data.success = o.optBoolean("success");
				data.trackingData = optString(o, "trackingData");
				data.price = optString(o, "price");
				data.currency = optString(o, "currency");
				data.transactionId = optString(o, "transactionId");
				// When the server omits "quantity", the requested quantity is reported back.
				data.quantity = o.optInt("quantity", quantity);
				r.data = data;
				r.success = true;
			}
		} catch (Throwable t) {
			r.success = false;
		}
		return r;
	}

	/** "PrintAbo.&lt;a&gt;.&lt;b&gt;" gives {a, b}; any other sku null. */
	public static String[] parsePrintAboIds(String sku) {
		if (sku == null || !sku.startsWith("PrintAbo.")) {
			return null;
		}
		// split drops trailing empty pieces. "PrintAbo.12.34" gives {"12","34"}, while
		// "PrintAbo.12." gives {"12"} and "PrintAbo..34" gives {"","34"}, both of which are
		// rejected below.
		String[] parts = sku.substring("PrintAbo.".length()).split("\\.");
		if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
			return null;
		}
		return parts;
	}

	// --- helpers ---

	static Vector<AboInfo> parseAbos(JSONArray a) throws JSONException, ParseException {
		Vector<AboInfo> list = new Vector<>();
		if (a == null) {
			return list;
		}
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			AboInfo abo = new AboInfo();
			abo.publicationId = o.optInt("publicationId");
			// sku is required. publicationId, type and issueId default to 0 when they are missing.
			abo.sku = o.getString("sku");
			abo.type = o.optInt("type");
			abo.issueId = o.optInt("issueId");
			abo.periods = new Vector<>();
			JSONArray ps = o.optJSONArray("periods");
			for (int j = 0; ps != null && j < ps.length(); j++) {
				JSONObject p = ps.getJSONObject(j);
				AboPeriod period = new AboPeriod();
				// Every period needs a startDate in DATE_FORMAT. A missing days value counts as 0.
				period.startDate = parseDate(p.getString("startDate"));
				period.days = p.optInt("days");
				period.transactionId = optString(p, "transactionId");
				period.receipt = optString(p, "receipt");
				period.signature = optString(p, "signature");
				abo.periods.add(period);
			}
			list.add(abo);
		}
		return list;
	}

	/** appid and udid of this device. */
	static Map<String, String> identityFields() {
		Map<String, String> f = new HashMap<>();
		f.put("appid", DeviceIdentity.get().getAppUid());
		f.put("udid", DeviceIdentity.get().getUdid());
		return f;
	}

	static String withIdentity(String url) {
		return url + (url.contains("?") ? "&" : "?") + "appid=" + enc(DeviceIdentity.get().getAppUid())
				+ "&udid=" + enc(DeviceIdentity.get().getUdid());
	}

	/**
	 * URLEncoder encodes spaces as "+". The checked encoding exception, and the
	 * NullPointerException from a null string, are rethrown unchecked, and the callers' catch
	 * turns them into a failed result.
	 */
	static String enc(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void putIfSet(Map<String, String> f, String key, String value) {
		if (value != null) {
			f.put(key, value);
		}
	}

	/**
	 * Without the isNull check, a JSON null would come back as the text "null". Here both a
	 * missing key and a JSON null give null.
	 */
	static String optString(JSONObject o, String key) {
		return o.isNull(key) ? null : o.optString(key, null);
	}

	/**
	 * A new formatter per call, because SimpleDateFormat keeps mutable state and these helpers may
	 * run on several threads at once.
	 */
	static String format(Date d) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(d);
	}

	static Date parseDate(String s) throws ParseException {
		return s == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
	}
}
