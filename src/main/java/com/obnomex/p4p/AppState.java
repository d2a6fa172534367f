package com.obnomex.p4p;

import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.AppInfo;
import com.obnomex.p4p.model.AppIssueAccess;
import com.obnomex.p4p.model.Bundle;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.CountryInfo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.ProductInfo;
import com.obnomex.p4p.model.Publication;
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
	ServerApi.AppIdInfo appId;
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
	private String accountUid;

	public AppState(int statusCode) {
		this.statusCode = statusCode;
		this.timestamp = App.get().getTimestampMillis();
		this.localeCode = Locale.getDefault().toString();
		// The country stays null when DeviceIdentity is not yet available.
		if (DeviceIdentity.getInstance() != null) {
			this.initCountryCode = DeviceIdentity.getInstance().getCountry();
			this.accountUid = DeviceIdentity.getInstance().getAccountUid();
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

	public AppInfo getAppConfig() {
		return config;
	}

	/** The app info, for named URLs and parameters (getString). */
	public AppInfo getSettings() {
		return config;
	}

	/**
	 * The publications and issues: the regional settings, selling the products of the product
	 * info and carrying the pdf places. null before regional settings are set.
	 */
	public Catalog getCatalog() {
		return regionalSettings;
	}

	/**
	 * The pdf group whose archive the app shows: the one its config's group id names; null (all
	 * groups) when the catalog has none of that id.
	 */
	public Publication getArchiveGroup() {
		String groupId = AppConfig.current.groupId;
		return regionalSettings != null && groupId.matches("\\d+")
				? regionalSettings.getPdfGroup(Integer.parseInt(groupId)) : null;
	}

	public AppIssueAccess getIssueAccess() {
		return regionalSettings;
	}

	public com.obnomex.p4p.model.AppState getAppState() {
		return regionalSettings;
	}

	public Bundle.BundleList getBundleList() {
		return regionalSettings != null ? regionalSettings.getBundles() : null;
	}

	public BundleProduct.ProductList getBundleProductList() {
		Bundle.BundleList bundles = getBundleList();
		return bundles != null ? new BundleProduct.ProductList(bundles) : null;
	}

	public Advertisement.Adverts getAdverts() {
		return config != null ? config.getAdverts() : null;
	}

	/** The account the state was built for. */
	public String getAccountUid() {
		return accountUid;
	}

	/** A state from the cache published while init still loads the real one. */
	public boolean isLoading() {
		return restored;
	}

	/** Set-up work (cleanups) waits for the state loaded from the server. */
	public boolean isSetupMode() {
		return restored;
	}

	/** In-app messages are shown for a loaded or cached state whose app info has them. */
	public boolean showsInappMessages() {
		return (statusCode == 1 || statusCode == 2) && config != null && config.hasInAppMessages();
	}

	/** The app id's part of the status: 2 missing or invalid, 3 banned. */
	public int getAppIdState() {
		return statusCode;
	}

	public void setAppIdState(int state) {
		this.statusCode = state;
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
		if (regionalSettings != null) {
			regionalSettings.setPdfPlaces(pdfPlaces);
		}
	}

	public void setConfig(AppInfo config) {
		this.config = config;
	}

	public void setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
		if (regionalSettings != null) {
			regionalSettings.setProductInfo(productInfo);
		}
	}

	public void setRegionalSettings(RegionalSettings regionalSettings) {
		this.regionalSettings = regionalSettings;
		// the catalog keeps what it was given until this state gives it something else
		if (regionalSettings != null && productInfo != null) {
			regionalSettings.setProductInfo(productInfo);
		}
		if (regionalSettings != null && pdfPlaces != null) {
			regionalSettings.setPdfPlaces(pdfPlaces);
		}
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
		return System.currentTimeMillis() - timestamp;
	}
}
