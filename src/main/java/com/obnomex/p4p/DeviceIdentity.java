/*
 * A lazily built singleton over one private SharedPreferences file holds the installation's ids.
 * udid and salt are random UUIDs made on first use, while the app id and SSO id are set from
 * outside and report changes to App. The SSO values are kept as one JSON object with integer keys.
 * Numbered slots share the file under the prefix slot., so clear() can drop them without touching
 * the ids. Identity writes use commit, which blocks until the data is stored, while slot writes
 * use apply and finish in the background.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Who this installation is towards the server (device id, app id, SSO ids, account) and a store of
 * numbered string slots for init caches. Everything is kept in SharedPreferences.
 */
public class DeviceIdentity {

	private static final String PREFS = "p4pDeviceIdentity";
	private static final String SLOT = "slot.";
	/**
	 * Created by the first get() once App exists, then shared.
	 */
	private static DeviceIdentity sInstance;

	private final SharedPreferences prefs;
	private String[] supportedLanguages;
	private String language;

	private DeviceIdentity(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** null while there is no App. */
	public static synchronized DeviceIdentity get() {
		// Until App.get() returns a value this stays null and get() returns null; the static
		// helpers below that call get() need it non-null.
		if (sInstance == null && App.get() != null) {
			sInstance = new DeviceIdentity(App.get());
		}
		return sInstance;
	}

	public static DeviceIdentity getInstance() {
		return get();
	}

	// --- identity ---

	/** Random id of this installation, made on first use. */
	public synchronized String getUdid() {
		String udid = prefs.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			// The method is synchronized so two first calls cannot make different udids, and
			// commit stores the value before it is returned.
			prefs.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	/** The udid of an earlier installation that was handed over to this one; null if none. */
	public String getOldUdid() {
		return prefs.getString("oldUdid", null);
	}

	/** The app id the server assigned; null before the first app-id request. */
	public String getAppId() {
		return prefs.getString("appId", null);
	}

	public void setAppId(String appId) {
		String old = getAppId();
		prefs.edit().putString("appId", appId).commit();
		// Null-aware comparison: null to a value or a value to null counts as a change, while null
		// to null or equal strings do not. The new value is stored before App is told.
		if (old == null ? appId != null : !old.equals(appId)) {
			App.get().fireOnAppIdChanged(old, appId);
		}
	}

	/** The app id, or the udid while the server has assigned none. */
	public String getAppUid() {
		String appId = getAppId();
		// Falls back to the udid so an id is always available, e.g. before the first app-id
		// answer.
		return appId != null ? appId : getUdid();
	}

	/** The user whose abo entries are shown: the SSO user when logged in, else the app id. */
	public String getUserId() {
		String ssoId = getSsoId();
		return ssoId != null ? ssoId : getAppUid();
	}

	public String getDeviceId() {
		return getDeviceId(App.get());
	}

	/** A hash of the platform's device id (the udid where there is none). */
	public static String getDeviceId(Context context) {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Throwable t) {
		}
		// When ANDROID_ID cannot be read the udid is hashed instead; either way the result is 64
		// hex characters.
		return hash(androidId != null ? androidId : get().getUdid());
	}

	/** The account the store library reports, as last recorded by hasAccountUidChanged. */
	public String getAccountUid() {
		return prefs.getString("accountUid", null);
	}

	public static String getAccountId(Context context) {
		return get().getAccountUid();
	}

	/** Records the account uid; true when it differs from the one recorded before. */
	public static synchronized boolean hasAccountUidChanged(Context context, String accountUid) {
		String old = get().getAccountUid();
		// An equal uid returns false without writing. Any other uid, including the first one ever,
		// is stored and returns true.
		if (accountUid.equals(old)) {
			return false;
		}
		get().prefs.edit().putString("accountUid", accountUid).commit();
		return true;
	}

	public static boolean checkAccount(Context context, String accountUid) {
		return hasAccountUidChanged(context, accountUid);
	}

	// --- SSO ---

	public String getSsoId() {
		return prefs.getString("ssoId", null);
	}

	public void setSsoId(String ssoId) {
		String old = getSsoId();
		prefs.edit().putString("ssoId", ssoId).commit();
		if (old == null ? ssoId != null : !old.equals(ssoId)) {
			// Unlike setAppId, App is told only the old SSO id.
			App.get().fireOnSsoIdChanged(old);
		}
	}

	/** Values the SSO login handed over (16 = session token), or null when there are none. */
	public synchronized Map<Integer, String> getSsoIds() {
		try {
			// Stored as a JSON object with string keys, e.g. {"16":"token"}; the keys are parsed
			// back to Integer.
			JSONObject json = new JSONObject(prefs.getString("ssoIds", "{}"));
			// An empty object gives null rather than an empty map, so callers test only for null.
			if (json.length() == 0) {
				return null;
			}
			Map<Integer, String> ids = new HashMap<>();
			for (Iterator<String> it = json.keys(); it.hasNext(); ) {
				String key = it.next();
				ids.put(Integer.parseInt(key), json.getString(key));
			}
			return ids;
		} catch (Throwable t) {
			// A non-numeric key or unreadable JSON also gives null, dropping every value.
			return null;
		}
	}

	public String getSsoId(int key, String defValue) {
		Map<Integer, String> ids = getSsoIds();
		String value = ids == null ? null : ids.get(key);
		// defValue is returned both when nothing is stored and when this key is absent.
		return value != null ? value : defValue;
	}

	/** Replaces all SSO values; null or empty clears them. */
	public synchronized void setSsoIds(Map<Integer, String> ids) {
		// A fresh object replaces the stored one, so keys missing from ids are removed.
		JSONObject json = new JSONObject();
		try {
			if (ids != null) {
				for (Map.Entry<Integer, String> e : ids.entrySet()) {
					json.put(String.valueOf(e.getKey()), e.getValue());
				}
			}
		} catch (Throwable t) {
		}
		prefs.edit().putString("ssoIds", json.toString()).commit();
	}

	// --- locale ---

	/** Lower-case country of the device, e.g. "de". */
	public String getCountry() {
		return Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
	}

	/**
	 * The language set by setLanguage, else the device's if it is supported, else the first
	 * supported one.
	 */
	public String getLanguage() {
		// An explicit setLanguage wins; setting null returns to the device-based choice.
		if (language != null) {
			return language;
		}
		String lang = Locale.getDefault().getLanguage();
		if (supportedLanguages == null || supportedLanguages.length == 0) {
			// With no supported list the device language is returned unchecked.
			return lang;
		}
		for (String s : supportedLanguages) {
			// Compared ignoring case, and the supported spelling is returned: with device de and
			// supported {DE, en} the answer is DE, and with device fr it is the first entry, DE.
			if (s.equalsIgnoreCase(lang)) {
				return s;
			}
		}
		return supportedLanguages[0];
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setSupportedLanguages(String[] languages) {
		this.supportedLanguages = languages;
	}

	/** Key of the message set meant for this app session: its language. */
	public String getSessionKey() {
		return getLanguage();
	}

	// --- server time ---

	/** The latest known server date, now while none is known. */
	public Date getServerDate() {
		Date d = App.get().latestServerDate();
		// Falls back to the device clock, which may differ from the server's.
		return d != null ? d : new Date();
	}

	// --- slots ---

	public String getString(int slot) {
		// Slot 5 is stored under the key slot.5.
		return prefs.getString(SLOT + slot, null);
	}

	public String getString(int slot, String defValue) {
		return prefs.getString(SLOT + slot, defValue);
	}

	public void putString(int slot, String value) {
		// apply returns before the disk write finishes; reads through prefs see the value at once.
		prefs.edit().putString(SLOT + slot, value).apply();
	}

	public void remove(int slot) {
		prefs.edit().remove(SLOT + slot).apply();
	}

	public boolean contains(int slot) {
		return prefs.contains(SLOT + slot);
	}

	/** Removes all slots; the identity values stay. */
	public void clear() {
		SharedPreferences.Editor e = prefs.edit();
		// Matches by the slot. prefix and gathers all removals in one editor, applied once.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(SLOT)) {
				e.remove(key);
			}
		}
		e.apply();
	}

	public boolean commit() {
		// Commits an editor with no changes and returns its result.
		return prefs.edit().commit();
	}

	// --- static helpers ---

	/** Random per installation, made on first use; part of the storage keys. */
	public static synchronized String getSalt() {
		// Same pattern as getUdid: synchronized and committed, so the salt stays fixed for the
		// installation.
		SharedPreferences p = get().prefs;
		String salt = p.getString("salt", null);
		if (salt == null) {
			salt = UUID.randomUUID().toString();
			p.edit().putString("salt", salt).commit();
		}
		return salt;
	}

	/** Name of the app uid's file of the given kind ("am", "arch", "push", ...). */
	public static String fileName(String appUid, String kind) {
		// E.g. kind am and uid U give "." + hash("am:U") + ".am", a dot-prefixed name unique per
		// uid and kind.
		return "." + hash(kind + ":" + appUid) + "." + kind;
	}

	/** Hex SHA-256 of the text. */
	public static String hash(String text) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			Network n = cm.getActiveNetwork();
			NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
			// INTERNET is the network's claim of internet access, not a confirmed connection. No
			// active network, no capabilities or any exception, such as a missing permission,
			// gives false.
			return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		} catch (Throwable t) {
			return false;
		}
	}

	/** Updating an issue needs the network, so the update offer is made only online. */
	public static boolean isUpdateCheckEnabled() {
		return isNetworkAvailable();
	}

	public static void reportFailedUrl(String url) {
		// Only logs a warning; nothing is retried or stored.
		Log.w("DeviceIdentity", "request failed: " + url);
	}

	public static String getVersionName(Context context) {
		try {
			// Flag 0 asks for no extra package data; any failure, such as a missing package, gives
			// "0.0.0".
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (Throwable t) {
			return "0.0.0";
		}
	}
}
