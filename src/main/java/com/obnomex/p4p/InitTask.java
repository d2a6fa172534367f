/*
 * Builds the app state at startup, preferring fresh server data and falling back to caches.
 * doInBackground settles the account, may publish a cached state early, and waits for network. It
 * then fetches the app info and, unless an update is forced or the locale is unsupported, the
 * regional settings, product info, pdf places and legal texts. Cached parts are refetched mainly
 * when their server dates are newer or accountChanged is set. No network, a failed app info or
 * regional fetch, or any exception falls back to loadCachedState. finishInit publishes the state
 * and starts payment, asset and sync work.
 */
package com.obnomex.p4p;

import android.content.Context;
import com.obnomex.p4p.content.ContentResolverFactory;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.model.AppInfo;
import com.obnomex.p4p.model.CacheStore;
import com.obnomex.p4p.model.ForceUpdateCheck;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.ProductInfo;
import com.obnomex.p4p.model.RegionalSettings;
import com.obnomex.p4p.services.ServiceUrls;
import com.obnomex.util.Http;
import com.obnomex.util.ZipUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import pay.lib.core.PayLib;

public class InitTask extends P4PTask {
	/**
	 * True when the caller passes true with a known account, or when DeviceIdentity.checkAccount
	 * accepts the account. Later handed, with accountChanged, to restoreAbos.
	 */
	protected boolean accountOk;
	protected boolean accountChanged;
	protected String accountUid;
	/**
	 * True once a state has been published and app init fired. It stops the early cached init and
	 * the init timeout from running a second time.
	 */
	protected boolean initialized = false;

	public InitTask(String accountUid, boolean initialized) {
		this.accountUid = accountUid;
		this.initialized = initialized;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground(Object[] args) {
		// The caller's account result is used only when both an argument and an account uid are
		// present. Otherwise the branch below settles the account and may return early.
		if (args.length > 0 && args[0] != null && this.accountUid != null) {
			accountOk = (Boolean) args[0];
		} else {
			PayLib.getInstance().getAccountUid();

			accountUid = "NULL_ACCOUNT_UID";
			for (int i = 200; accountUid == null && i > 0; i--) {
				try {
					Thread.sleep(75);
				} catch (Exception e) {
				}
				PayLib.getInstance().getAccountUid();
				accountUid = "NULL_ACCOUNT_UID";
			}
			App app = App.get();
			if (accountUid == null) {
				if (app.AMAZON_KINDLE()) {
					return new AppState(-1001);
				} else {
					return resetState();
				}
			} else if (!DeviceIdentity.checkAccount(app.getApplicationContext(), accountUid)) {
				AppState mState = app.getState();
				// && binds tighter than ||, so the current state is reused in two cases: a status
				// 1, valid state younger than maxStateAgeMillis, or a status 2 state while
				// offline. Otherwise init goes on.
				if (mState != null && mState.getStatusCode() == 1
						&& mState.isValid() && mState.getElapsedMillis() < AppConfig.current.maxStateAgeMillis
						|| mState != null && mState.getStatusCode() == 2
						&& !DeviceIdentity.isNetworkAvailable()) {
					return mState;
				}
			} else {
				// For an accepted account, the current state is invalidated so later runs do not
				// reuse it, then afterInitSettings runs.
				accountOk = true;
				if (App.get().getState() != null) {
					App.get().getState().invalidate();
				}
				App.get().afterInitSettings();
			}
		}

		accountChanged = false;
		// accountChanged is set only when appInfoUrl differs, ignoring case, from the URL stored
		// under key 3; the new URL is then stored. While set, the date checks for regional
		// settings, product info and pdf places are bypassed and all three are refetched.
		if (!AppConfig.current.appInfoUrl.equalsIgnoreCase(DeviceIdentity.getInstance().getString(3))) {
			accountChanged = true;
			DeviceIdentity.getInstance().putString(3, AppConfig.current.appInfoUrl);
		}


		// early init from the cached state
		if (!initialized) {
			// A cached state with status 1 is published and app init fired, so screens have data
			// while the server fetch runs. A failed cache load returns -1 and is not published.
			// The task still goes on and returns the fresh state.
			AppState state = loadCachedState(true);
			if (state.getStatusCode() == 1) {
				App.get().setState(state);
				App.get().fireAppInit();
				initialized = true;
			}
		}

		// Checks for network once a second, at most ten times, so it waits about ten seconds
		// before falling back to the cache.
		for (int i = 10; i > 0; i--) {
			if (!DeviceIdentity.isNetworkAvailable()) {
				try {
					Thread.sleep(1000);
				} catch (Throwable th) {
				}
			} else {
				break;
			}
		}

		if (!DeviceIdentity.isNetworkAvailable()) {
			return loadCachedState(false);
		}


		if (!initialized) {
			App.get().setupAppInitTimeout();
		}

		try {
			Http.HttpResult<String> res = Http.get(AppConfig.current.appInfoUrl);
			if (!res.isSuccess()) {
				DeviceIdentity.reportFailedUrl(AppConfig.current.appInfoUrl);
				return loadCachedState(false);
			}
			AppInfo ai = AppInfo.parse(res.getData(), AppConfig.current.getAppVariant());
			ai.setHeaders(res.getHeaders());
			Date serverTime = res.getHeaders().getDate("Date");
			if (serverTime != null) {
				App.editPreferences().putLong(App.K_SERVER_TIME, serverTime.getTime()).commit();
			}

			// The fresh app info now lives in the CacheStore. The app info string kept under key
			// 100, which loadCachedState's per-key fallback reads, is dropped.
			DeviceIdentity.getInstance().remove(100);
			CacheStore.getInstance().saveAppInfo(ai); //save to cache
			AppState state = new AppState(1);
			state.setConfig(ai);

			Context baseContext = App.get().getApplicationContext();
			String appLocale = AppConfig.current.getAppLocale();

			ForceUpdateCheck fuCheck = new ForceUpdateCheck(ai);
			// Full loading happens only when no update is forced and the app locale starts with
			// supportedLocalePrefix. Otherwise control falls through to the status 100 state
			// below.
			if (!fuCheck.isUpdateRequired(DeviceIdentity.getVersionName(baseContext))) {
				if (appLocale.startsWith(AppConfig.current.supportedLocalePrefix)) {

					String orgCountry = DeviceIdentity.getInstance().getCountry();
					// The CacheStore is reloaded when it is not valid for the device country, so
					// the cached dates and entries compared below match that country.
					if (!CacheStore.getInstance().isValidFor(orgCountry)) {
						CacheStore.getInstance().load();
					}

					String modDate = ai.getIconsModified();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dModDate;
					try {
						// A missing or unparsable date becomes the epoch. For example, with
						// nothing stored under key 9, curDate is the epoch, so any parsable server
						// date is after it and the icons are downloaded.
						dModDate = sdf.parse(modDate);
					} catch (Exception e) {
						dModDate = new Date(0);
					}
					Date curDate = null;
					try {
						curDate = sdf.parse(DeviceIdentity.getInstance().getString(9));
					} catch (Exception e) {
						curDate = new Date(0);
					}

					//check date -> load region-specific resources.
					if (dModDate.after(curDate)) {
						try {
							String rmiconUrl = ai.getIconsUrl();
							File target = new File(App.get().getExternalCacheDir(), "rmicons.zip");
							Http.download(rmiconUrl, target);
							if (ZipUtils.unzip(target, ContentResolverFactory.getInstance().getResourceDir(), true)) {
								DeviceIdentity.getInstance().putString(9, ai.getIconsModified());
							}
						} catch (Throwable th) {
							DeviceIdentity.getInstance().remove(9);
						}
					}

					// regional settings: reload when changed or not cached
					Date modified = ai.getRegionalModifiedDate();
					Date llm = CacheStore.getInstance().getRegionalModifiedDate();
					RegionalSettings regs = CacheStore.getInstance().getRegionalSettings();

					// A segment missing for the device country falls back to "de". If that is
					// missing too, the state is reset to status -1000.
					if (accountChanged || modified.after(llm) || regs == null) {
						AppInfo.SegmentInfo segInfo = ai.getSegmentInfo(orgCountry);
						if (segInfo == null) {
							segInfo = ai.getSegmentInfo("de");
						}
						if (segInfo == null) {
							return resetState();
						}
						res = Http.get(segInfo.getRegionalSettingsUrl());
						if (!res.isSuccess()) {
							DeviceIdentity.reportFailedUrl(segInfo.getRegionalSettingsUrl());
							return loadCachedState(false);
						}

						regs = RegionalSettings.parse(res.getData(), orgCountry);
						state.setRegionalSettings(regs);
						App.get().setupRegionals(state);
						App.get().processPdfPlaces(state);
						App.get().setupProducts(state);
						// The parsed settings are cached, with their server date, only after the
						// three setup calls have run on the state. Key 101, the regional settings
						// string read by the per-key fallback, is dropped.
						DeviceIdentity.getInstance().remove(101);
						DeviceIdentity.getInstance().remove(2);
						CacheStore.getInstance().saveRegionalSettings(regs); //save to cache
						CacheStore.getInstance().setRegionalModified(ai.getRegionalModified());
					} else {
						state.setRegionalSettings(regs);
						App.get().setupRegionals(state);
						App.get().processPdfPlaces(state);
						App.get().setupProducts(state);
					}


					modified = ai.getProductInfoModifiedDate();
					llm = CacheStore.getInstance().getProductInfoModifiedDate();
					ProductInfo pInfo = CacheStore.getInstance().getProductInfo();
					// Fetch errors are swallowed and the cached product info, possibly null, stays
					// in use. When it ends up null, the cached modified date is cleared.
					if (accountChanged || modified.after(llm)) {
						try {
							String pInfoUrl = ai.getProductInfoUrl();
							res = Http.get(pInfoUrl);
							if (res.isSuccess()) {
								pInfo = ProductInfo.parse(res.getData());
								CacheStore.getInstance().saveProductInfo(pInfo);//save to cache
								CacheStore.getInstance().setProductInfoModified(ai.getProductInfoModified());
							}
						} catch (Throwable th) {
						}
					}
					if (pInfo == null) {
						CacheStore.getInstance().setProductInfoModified(null);
					}
					// Also handed on to the regional settings set above.
					state.setProductInfo(pInfo);

					if (ai.hasInAppMessages()) {
						InappMessageManager.init(ServiceUrls.get().getInAppMessagesUrl(), ServiceUrls.get().getInAppMessagesConfirmUrl(), AppConfig.inAppMessagesKey);
						InappMessageManager.get().refresh();
					}

					// pdf places
					if (AppConfig.pdfPlacesEnabled) {
						modified = ai.getPdfPlacesModifiedDate();
						llm = CacheStore.getInstance().getPdfPlacesModifiedDate();
						PdfPlaces places = null;
						// If the fetch fails, an empty set parsed from null is still cached with
						// the new server date. It is then not fetched again until that date moves
						// on or accountChanged is set.
						if (accountChanged || modified.after(llm)) {
							AppInfo.SegmentInfo segInfo = ai.getSegmentInfo(orgCountry);
							if (segInfo == null) {
								segInfo = ai.getSegmentInfo("de");
							}
							if (segInfo == null) {
								return resetState();
							}
							res = Http.get(segInfo.getPdfPlacesUrl());
							if (res.isSuccess()) {
								places = PdfPlaces.parse(res.getData());
								state.setPdfPlaces(places);
								DeviceIdentity.getInstance().remove(102);
								DeviceIdentity.getInstance().remove(6);
								CacheStore.getInstance().savePdfPlaces(places);
								CacheStore.getInstance().setPdfPlacesModified(ai.getPdfPlacesModified());
							} else {
								places = PdfPlaces.parse(null);
								state.setPdfPlaces(places);
								DeviceIdentity.getInstance().remove(102);
								DeviceIdentity.getInstance().remove(6);
								CacheStore.getInstance().savePdfPlaces(places);
								CacheStore.getInstance().setPdfPlacesModified(ai.getPdfPlacesModified());
							}
						} else {
							// Unchanged dates use the cached places, or an empty set parsed from
							// null when nothing is cached.
							places = CacheStore.getInstance().getPdfPlaces();
							if (places == null) {
								places = PdfPlaces.parse(null);
							}
							state.setPdfPlaces(places);
						}
					}

					String impressumVal = ai.getImpressumUrl();
					SimpleDateFormat sdfImp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dImpVal;
					try {
						dImpVal = sdfImp.parse(ai.getImpressumDate());
					} catch (Exception e) {
						dImpVal = new Date(0);
					}
					// Each legal page is fetched only when its URL is non-empty and the text asset
					// manager reports the stored copy older than its date. Fetch errors keep the
					// old copy.
					if (impressumVal != null && impressumVal.length() > 0 && App.get().getTextAssetManager().needsUpdate("impressum.html", dImpVal)) {
						try {
							res = Http.get(impressumVal);
							App.get().getTextAssetManager().store("impressum.html", res.getData(), dImpVal, null);
						} catch (Throwable tgb) {
						}
					}
					String privacyVal = ai.getPrivacyUrl();
					Date dPpVal;
					try {
						dPpVal = sdfImp.parse(ai.getPrivacyDate());
					} catch (Exception e) {
						dPpVal = new Date(0);
					}
					if (privacyVal != null && privacyVal.length() > 0 && App.get().getTextAssetManager().needsUpdate("privacy.html", dPpVal)) {
						try {
							res = Http.get(privacyVal);
							App.get().getTextAssetManager().store("privacy.html", res.getData(), dPpVal, null);
						} catch (Throwable tgb) {
						}
					}

					// finishInit publishes the state first. Clearing the per-key entries and
					// saving the CacheStore then share a lock with loadCachedState's save and with
					// resetState.
					finishInit(state);
					synchronized (this) {
						clearCaches();
						CacheStore.getInstance().save();
					}
					return state;
				}
			}

			//if here: forced update or locale not supported.
			state = new AppState(100);
			// Status 100 keeps the new app info and whatever regional settings the CacheStore
			// holds. finishInit is skipped, so nothing is set up for payments or sync.
			state.setConfig(ai);
			// keeps the catalog of a cached state shown before, which the screens still use
			state.setRegionalSettings(CacheStore.getInstance().getRegionalSettings());
			return state;

		} catch (Exception e) {
		}

		// Any exception on the online path falls back to the cached state, like a failed fetch.
		return loadCachedState(false);
	}

	/**
	 * Removes the per-key DeviceIdentity entries that loadCachedState's older fallback reads,
	 * along with related keys, and commits them in one step.
	 */
	private void clearCaches() {
		DeviceIdentity.getInstance().remove(100);
		DeviceIdentity.getInstance().remove(101);
		DeviceIdentity.getInstance().remove(2);
		DeviceIdentity.getInstance().remove(103);
		DeviceIdentity.getInstance().remove(7);
		DeviceIdentity.getInstance().remove(102);
		DeviceIdentity.getInstance().remove(6);
		DeviceIdentity.getInstance().remove(104);
		DeviceIdentity.getInstance().remove(10);
		DeviceIdentity.getInstance().commit();
	}

	/**
	 * Called by the online path and by both cache paths once the state holds its config and
	 * regional settings.
	 */
	private void finishInit(AppState state) {
		//call this method at the end of load!
		try {
			String secVal = state.getProduct().getPublication().getCode();
			if (secVal != null && secVal.equalsIgnoreCase("ch")) {
				DeviceIdentity.getInstance();
				AppConfig.current.serviceUrl.replace("https://", "http://");
			}
		} catch (Throwable th) {
		}

		// Sets up PayLib from the app info's pay config and loads prices.csv, or an empty string
		// when absent. Both are skipped when AMAZON_KINDLE is true.
		App.get().setState(state);
		if (!App.get().AMAZON_KINDLE()) {
			PayLib.setup(state.getConfig().getPayConfig());
			String productsCsv = App.get().getTextAssetManager().getText("prices.csv");
			PayLib.loadPrices(productsCsv == null ? "" : productsCsv);
		}

		App.get().loadSS(accountUid);

		// A restored state, the early cached one, skips asset threads and server sync. The fresh
		// state that follows does them.
		if (!state.isRestored()) {
			new RegionalAssetsThread(state.getRegionalSettings().getRegionalAssets()).start();
			new AssetPreloadThread().start();
		}

		if (!state.isRestored()) {
			if (DeviceIdentity.isNetworkAvailable()) {
				App app = App.get();
				app.syncPaymentsToP2P(false);

				//appIdGet -> statuscode...
				if (AppConfig.USE_APP_ID) {

					// With USE_APP_ID, a missing or invalid app id lowers the status to 2. A
					// banned id on a state still at 1 sets status 3 and returns before the restore
					// thread starts.
					ServerApi.AppIdInfo iinfo = app.appIdGet(false);
					state.appId = iinfo;
					if (iinfo == null || !iinfo.valid) {
						state.setStatusCode(2);
					}
					if (state.appId != null && state.getStatusCode() == 1) {
						if (state.appId.banned) {
							state.setStatusCode(3);
							return;
						}
					}
				} else {
					// Abos are restored only when none are stored. The last flag is true when
					// accountChanged or accountOk is set.
					if (app.abo().getAbos().isEmpty()) {
						app.restoreAbos(state, app.abo(), app.archive(), false, accountChanged || accountOk);
					}
				}

				new Thread(){
					@Override
					public void run() {
						// Reads the app's current state when the thread runs, which need not be
						// this state.
						app.abo().restore(App.get().getState());

						App.get().checkExternalAbosOnInit();
					}
				}.start();
			}
		}

	}

	/**
	 * Clears every DeviceIdentity entry and returns status -1000. It is synchronized on the task,
	 * like the cache save blocks.
	 */
	protected synchronized AppState resetState() {
		try {
			DeviceIdentity.getInstance().clear();
			DeviceIdentity.getInstance().commit();
		} catch (Throwable th) {
		}
		return new AppState(-1000);
	}

	/**
	 * restoredState gives a status 1 state marked restored; otherwise the state has status 2. The
	 * CacheStore path needs app info, regional settings and, when enabled, pdf places; a missing
	 * one throws into the per-key path. That path moves keys 100 and 101 into the CacheStore. If
	 * both paths fail, the result is status -1.
	 */
	private AppState loadCachedState(boolean restoredState) {
		AppState state = null;
		DeviceIdentity device = DeviceIdentity.getInstance();
		String savedCountry = device.getCountry();
		if (restoredState) {
			state = new AppState(1, true);
		} else {
			//load values from storage:
			state = new AppState(2);
		}

		if (!CacheStore.getInstance().isValidFor(savedCountry)) {
			CacheStore.getInstance().load();
		}

		CacheStore mCachestore = CacheStore.getInstance();
		if (mCachestore.isValidFor(savedCountry)) {
			try {
				AppInfo ai = mCachestore.getAppInfo();
				if (ai == null) {
					throw new IllegalStateException();
				}
				RegionalSettings regs = CacheStore.getInstance().getRegionalSettings();
				if (regs == null) {
					throw new IllegalStateException();
				}
				state.setConfig(ai);
				state.setRegionalSettings(regs);
				App.get().setupRegionals(state);
				App.get().processPdfPlaces(state);
				App.get().setupProducts(state);
				if (AppConfig.pdfPlacesEnabled) {
					PdfPlaces places = CacheStore.getInstance().getPdfPlaces();
					if (places == null) {
						throw new IllegalStateException();
					}
					state.setPdfPlaces(places);
				}
				ProductInfo pInfo = CacheStore.getInstance().getProductInfo();
				state.setProductInfo(pInfo);
				finishInit(state);
				// Per-key entries still left after a CacheStore success are cleared.
				if (DeviceIdentity.getInstance().contains(100)) {
					clearCaches();
				}
				return state;
			} catch (Throwable th) {
			}
		}

		if (DeviceIdentity.getInstance().contains(100) && DeviceIdentity.getInstance().contains(101)) {
			String appinfo = DeviceIdentity.getInstance().getString(100);
			String regsetting = DeviceIdentity.getInstance().getString(101);
			String products = DeviceIdentity.getInstance().getString(103);
			String pdfPlaces = DeviceIdentity.getInstance().getString(102);
			String pdfProducts = DeviceIdentity.getInstance().getString(104);
			try {
				AppInfo ai = AppInfo.fromCache(appinfo);
				CacheStore.getInstance().saveAppInfo(ai);
				RegionalSettings regs = RegionalSettings.parse(regsetting, DeviceIdentity.getInstance().getCountry());
				CacheStore.getInstance().saveRegionalSettings(regs);
				state.setConfig(ai);
				state.setRegionalSettings(regs);
				App.get().setupRegionals(state);
				App.get().processPdfPlaces(state);
				App.get().setupProducts(state);
				if (AppConfig.pdfPlacesEnabled) {
					PdfPlaces places = PdfPlaces.parse(pdfPlaces);
					CacheStore.getInstance().savePdfPlaces(places);
					state.setPdfPlaces(places);
				}
				// The per-key entries are cleared only after the CacheStore save succeeds. A parse
				// error also clears them, so a broken copy is not read again.
				synchronized (this) {
					if (mCachestore.save()) {
						clearCaches();
					}
				}
				finishInit(state);
				return state;
			} catch (Throwable th) {
				clearCaches();
			}
		}
		//with any error on caches:
		return new AppState(-1);
	}

	@Override
	protected void onPostExecute(Object result) {
		// The state may already be set by finishInit or the early init, so setting it again is
		// harmless. Any reused state returned early is published the same way. App init fires
		// unless the task was cancelled.
		AppState state = (AppState) result;
		super.onPostExecute(state);
		App.get().setState(state);
		//fire app_inited etc.
		if (!isCancelled()) {
			App.get().fireAppInit();
		}
	}
}
