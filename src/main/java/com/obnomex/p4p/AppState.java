package com.obnomex.p4p;

import com.obnomex.p4p.model.AppInfo;
import com.obnomex.p4p.model.CountryInfo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.ProductInfo;
import com.obnomex.p4p.model.RegionalSettings;
import java.util.Locale;
import java.util.Vector;

/**
 * Result of app init. Timestamp, locale and country are captured at construction.
 */
public class AppState {
	private long timestamp;
	private AppInfo config;
	private RegionalSettings regionalSettings;
	private Vector<Issue> products;
	private Issue product;
	private String localeCode;
	private String initCountryCode;
	ProductParser.AppIdInfo appId;
	// 1 = loaded, 2 = not loaded from server or no app id, 3 = banned, 100 = not supported,
	// -1 = caches failed, -1000 = reset, -1001 = no account
	private int statusCode = 0;
	private PdfPlaces pdfPlaces = null;
	private CountryInfo countryInfo;
	private ProductInfo productInfo;
	/**
	 * Starts true. invalidate only ever clears it, and nothing sets it back.
	 */
	private boolean valid = true;
	private boolean restored = false;

	public AppState(int statusCode) {
		this.statusCode = statusCode;
		this.timestamp = App.get().getTimestampMillis();
		this.localeCode = Locale.getDefault().toString();
		// The country stays null when DeviceIdentity is not yet available.
		if (DeviceIdentity.getInstance() != null) {
			this.initCountryCode = DeviceIdentity.getInstance().getCountry();
		}
	}

	/**
	 * restored marks a state built from cache for the early publish during init.
	 */
	public AppState(int statusCode, boolean restored) {
		this(statusCode);
		this.restored = restored;
	}

	public PdfPlaces getPdfPlaces() {
		return pdfPlaces;
	}

	public CountryInfo getCountryInfo() {
		return countryInfo;
	}

	public boolean isNotRestored() {
		return !restored;
	}

	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public String getInitCountryCode() {
		return initCountryCode;
	}

	public String getLocaleCode() {
		return localeCode;
	}

	public AppInfo getConfig() {
		return config;
	}

	public RegionalSettings getRegionalSettings() {
		return regionalSettings;
	}

	public Vector<Issue> getProducts() {
		return products;
	}

	public Issue getProduct() {
		return product;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void invalidate() {
		this.valid = false;
	}

	public boolean isRestored() {
		return restored;
	}

	public boolean isValid() {
		return valid;
	}

	public void setPdfPlaces(PdfPlaces pdfPlaces) {
		this.pdfPlaces = pdfPlaces;
	}

	public void setConfig(AppInfo config) {
		this.config = config;
	}

	public void setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
	}

	public void setRegionalSettings(RegionalSettings regionalSettings) {
		this.regionalSettings = regionalSettings;
	}

	public void setProducts(Vector<Issue> products) {
		this.products = products;
	}

	public void setProduct(Issue product) {
		this.product = product;
	}

	@Override
	public String toString() {
		return "AppState{" +
				"mTimestamp=" + timestamp +
				", mLocaleCode='" + localeCode + '\'' +
				", mStatusCode=" + statusCode +
				", mInitCountryCode='" + initCountryCode + '\'' +
				", mValid=" + valid +
				", mIsRestoredState=" + restored +
				'}';
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Example: timestamp 1,000 ms before now gives 1000. InitTask compares this with
	 * maxStateAgeMillis.
	 */
	public long getElapsedMillis() {
		long spent = System.currentTimeMillis() - timestamp;
		return spent;
	}
}
