/*
 * A background thread that downloads regional text assets into the app's text asset manager. It
 * checks the network once, then goes through the assets in order. An asset is fetched only when
 * the manager reports that its stored copy is older than the asset's modified date. Only
 * successful responses are stored, together with that date.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.AppInfo;
import com.obnomex.util.Http;

/**
 * Fetches the text assets of the user's region (from the regional settings) into the app's text
 * assets, as AssetPreloadThread does for the app-wide ones.
 */
public class RegionalAssetsThread extends Thread {

	private final AppInfo.Asset[] assets;

	public RegionalAssetsThread(AppInfo.Asset[] assets) {
		this.assets = assets;
	}

	@Override
	public void run() {
		// With no network the thread stops before the loop, so no asset is marked as attempted and
		// the next run checks them all again.
		if (assets == null || !DeviceIdentity.isNetworkAvailable()) return;
		for (AppInfo.Asset a : assets) {
			// A failure on one asset is swallowed so the remaining assets are still fetched.
			try {
				// needsUpdate is asked first, so assets that are already current cause no request.
				if (App.get().getTextAssetManager().needsUpdate(a.key, a.modified)) {
					Http.HttpResult<String> res = Http.get(a.url);
					if (res.isSuccess()) {
						App.get().getTextAssetManager().store(a.key, res.getData(), a.modified, null);
					}
				}
			} catch (Throwable t) {
			}
		}
	}
}
