/*
 * Unregisters in the background. Only on success does it clear the stored app id, which fires
 * App's change event, and ask App for a new one. The boolean sent to the listener reflects only
 * the unregister step.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Unregisters this device from its app id. Afterwards the device asks the server for an app id
 * of its own again.
 */
public class AppIdUnregisterTask extends AsyncTask<Void, Void, Boolean> {

	public interface AppIdListener extends AppIdService.AppIdListener {
	}

	private final String appId;
	private final AppIdService.AppIdListener listener;

	public AppIdUnregisterTask(String appId, AppIdService.AppIdListener listener) {
		this.appId = appId;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		if (!AppIdService.unregister(appId)) {
			return false;
		}
		DeviceIdentity.get().setAppId(null);
		App.get().appIdGet(true);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.appIdUnregisterCompleted(success);
	}
}
