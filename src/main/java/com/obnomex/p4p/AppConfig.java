/*
 * One AppConfig holds the server values passed to its constructor. init() derives from them the
 * service base URL, the app-info address, the transaction prefix and the hex storage and cloud
 * keys. Every key is a SHA-256 over a purpose label, the app key and a seed, so each purpose
 * yields its own 32-byte key from one app key. The static Keys and Security helpers read through
 * current, so current must be set before they are used; the remaining statics are feature switches
 * the app changes.
 */
package com.obnomex.p4p;

import android.os.Build;

import com.obnomex.p4p.model.PriceItem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's server config (built once in App.setupConfig and kept in current) and the static
 * feature switches the app sets in setupConfig.
 */
public class AppConfig {

	/** The config in use; set by App.onCreate. */
	public static AppConfig current;

	public static PriceItem.DescriptionTexts aboDescriptionTexts;

	// feature switches
	public static boolean RELEASE_MODE = !BuildConfig.DEBUG;
	public static boolean CLOUD_BOOKMARKS_ENABLED = false;
	public static boolean OBNOMEX_AUTO_DOWNLOADS = false;
	public static boolean NEW_CAROUSEL = false;
	public static boolean IAPS_PROVIDERS_ENABLED = false;
	public static boolean ADS_ENABLED = false;
	public static boolean USE_APP_ID = false;
	public static boolean USE_PDF_AV = true;
	public static boolean pdfPlacesEnabled = false;
	/** Non-zero: show new in-app messages / hello messages after init. */
	public static int inappMessages = 1;
	public static int helloMessages = 1;
	/** Layouts of the hello / in-app message dialogs; 0 shows none. */
	public static int HELLO_MESSAGE_DIALOG_LAYOUT = 0;
	public static int INAPP_MESSAGE_DIALOG_LAYOUT = 0;
	/** Seconds before the hello message is shown. */
	public static int WELCOME_MESSAGE_DELAY = 0;
	/** Key sent with the in-app message requests. */
	public static String inAppMessagesKey;
	/**
	 * Day, month and four-digit year in German locale. One SimpleDateFormat is shared here, and it
	 * must not be used from two threads at once.
	 */
	public static DateFormat ISSUE_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

	public static final Keys keys = new Keys();
	public static final DeviceInfo DEVICE_INFO = new DeviceInfo();

	// server config
	public final String serverUrl;
	public final String appId;
	public final String appKey;
	public final String groupId;
	public final String publicationId;
	public final String regionId;
	public final String platform;
	public final String version;
	/** Two positional values the app passes as given (empty). */
	public final String option1;
	public final String option2;
	public final String storeId;
	public final String storeKey;
	public final String trackingId;
	public final String trackingKey;
	public String portalId;

	/** Address of the app info; the cyclic update check asks the same address (initUrl). */
	public String appInfoUrl;
	public String initUrl;
	/** Base of the app's server requests, ending with "/". */
	public String serviceUrl;
	public String versionName;
	public String storageSeed;
	/**
	 * Milliseconds: 15 s to connect and 30 s to read.
	 */
	public int connectTimeout = 15000;
	public int readTimeout = 30000;
	/** Prefix of transaction ids made up for purchases the store reports without one. */
	public String transactionPrefix;
	/** A state loaded from the server is reused for this long. */
	public long maxStateAgeMillis = 30 * 60 * 1000L;
	/** Locales the app supports start with this. */
	public String supportedLocalePrefix = "";
	/** Push requests are sent for the newsstand variant of the app. */
	public boolean newsstand = false;

	public AppConfig(String serverUrl, String appId, String appKey, String groupId, String publicationId,
			String regionId, String platform, String version, String option1, String option2,
			String storeId, String storeKey, String trackingId, String trackingKey) {
		this.serverUrl = serverUrl;
		this.appId = appId;
		this.appKey = appKey;
		this.groupId = groupId;
		this.publicationId = publicationId;
		this.regionId = regionId;
		this.platform = platform;
		this.version = version;
		this.option1 = option1;
		this.option2 = option2;
		this.storeId = storeId;
		this.storeKey = storeKey;
		this.trackingId = trackingId;
		this.trackingKey = trackingKey;
		// Runs last so every field it reads is already set. It also overwrites the static
		// Security.CLOUD_KEY, so the most recently built config decides that key.
		init();
	}

	/** Derives the request addresses and keys from the values given to the constructor. */
	public void init() {
		// Adds a missing trailing slash, e.g. a base ending in p4p becomes p4p/, so paths appended
		// later have exactly one separator.
		serviceUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		// With serviceUrl S, app id areader, platform android and version 5.2 this is S +
		// app/areader/android/5.2/appinfo.json.
		appInfoUrl = serviceUrl + "app/" + appId + "/" + platform + "/" + version + "/appinfo.json";
		initUrl = appInfoUrl;
		versionName = version;
		// E.g. android.areader., with a trailing dot so an id can be appended directly.
		transactionPrefix = platform + "." + appId + ".";
		// Seeded with the app id, so the storage seed and the cloud key change when either the app
		// id or the app key changes; each is 64 hex characters.
		storageSeed = hex(derive("storage", appId));
		Security.CLOUD_KEY = hex(derive("cloud", appId));
	}

	public void setPortalId(String portalId) {
		this.portalId = portalId;
	}

	public String getAppId() {
		return appId;
	}

	public String getVersion() {
		return version;
	}

	public String getTrackingId() {
		return trackingId;
	}

	/** Which variant of the app info the app reads: its platform. */
	public String getAppVariant() {
		return platform;
	}

	public String getAppLocale() {
		// Read on each call, so it follows locale changes at run time.
		return Locale.getDefault().toString();
	}

	public String getUserAgent() {
		// Gives e.g. areader/5.2 (Android <release>; <manufacturer> <model>).
		return appId + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + DEVICE_INFO.getDeviceName() + ")";
	}

	public byte[] aboModelKey(String seed) {
		// Same purpose label as Keys.deriveAmKey, so when this config is current both return the
		// same bytes for a seed.
		return derive("am", seed);
	}

	public byte[] archiveKey(String seed) {
		return derive("arch", seed);
	}

	/** SHA-256 of purpose, the app key and the seed. */
	byte[] derive(String purpose, String seed) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The hashed text joins the parts with colons, e.g. purpose file and seed x hash
			// file:<appKey>:x.
			md.update((purpose + ":" + appKey + ":" + seed).getBytes(StandardCharsets.UTF_8));
			return md.digest();
		} catch (Exception e) {
			// Every Java platform must provide SHA-256, so this is not expected; wrapping it
			// unchecked spares callers a try block.
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// b & 0xff turns the signed byte into 0..255, two hex digits, e.g. -1 becomes ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Keys of the encrypted stores, derived from the current config's app key. */
	public static class Keys {
		public byte[] deriveContextKey(String seed) {
			return current.derive("context", seed);
		}

		public byte[] deriveAmKey(String seed) {
			return current.derive("am", seed);
		}

		public byte[] deriveFileKey(String seed) {
			return current.derive("file", seed);
		}
	}

	/** Keys of the cloud store. */
	public static class Security {
		/** Key of the cloud files; set with the config. */
		public static String CLOUD_KEY;

		public static String getStorageSalt() {
			// The hex storage seed of the current config, so it also needs current to be set.
			return current.storageSeed;
		}
	}

	public static class DeviceInfo {
		public String getDeviceName() {
			return Build.MANUFACTURER + " " + Build.MODEL;
		}
	}
}
