/*
 * Posts appid/unregisterall for the given id in the background and hands the boolean outcome to
 * the listener on the main thread; nothing stored on the device changes.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Unregisters all devices from an app id.
 */
public class AppIdUnregisterAllTask extends AsyncTask<Void, Void, Boolean> {

	public interface Listener {
		void appIdUnregisterAllCompleted(boolean success);
	}

	private final String appId;
	private final Listener listener;

	public AppIdUnregisterAllTask(String appId, Listener listener) {
		this.appId = appId;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		// False both when the server refuses and when it cannot be reached.
		return AppIdService.unregisterAll(appId);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.appIdUnregisterAllCompleted(success);
	}
}
