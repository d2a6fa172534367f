/*
 * Background thread that waits for the network and then refreshes each text asset listed in the
 * app config whose stored copy the text asset manager reports as outdated.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.AppInfo;
import com.obnomex.util.Http;

public class AssetPreloadThread extends Thread {
	@Override
	public void run() {
		//wait until connectivity is available - 10s max
		int cnt = 10;
		// Polls once per second, at most ten times, so the wait lasts about ten seconds.
		while(cnt > 0 && !DeviceIdentity.isNetworkAvailable()) {
			try {
				sleep(1000L);
			}catch(Throwable tt) {}
			cnt --;
		}
		
		// Checked again because the loop also ends when the count runs out.
		if (!DeviceIdentity.isNetworkAvailable()) return;
		
		AppState state = App.get().getState();
		if (state==null || state.getConfig()==null) return;
		
		AppInfo.Asset[] assets = state.getConfig().getAssets();
		
		for (AppInfo.Asset a : assets) {
			try {
				if (App.get().getTextAssetManager().needsUpdate(a.key, a.modified)) {
					Http.HttpResult<String> res = Http.get(a.url);
					App.get().getTextAssetManager().store(a.key, res.getData(), a.modified, null);
				}
			}catch(Throwable t) {}
		}
	}
}
