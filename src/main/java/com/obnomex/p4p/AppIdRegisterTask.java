/*
 * Runs register in the background. On success it adopts the id the server returned, or the entered
 * one when the server returns none, and the listener gets the result on the main thread.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Registers this device under the app id the user entered and takes over that id's abos.
 */
public class AppIdRegisterTask extends AsyncTask<Void, Void, ServerApi.AppIdResult> {

	public interface Listener {
		/** @param result null when the server could not be reached */
		void onAppIdRegistered(ServerApi.AppIdResult result);
	}

	private final String appId;
	private final Listener listener;

	public AppIdRegisterTask(String appId, Listener listener) {
		this.appId = appId;
		this.listener = listener;
	}

	@Override
	protected ServerApi.AppIdResult doInBackground(Void... voids) {
		ServerApi.AppIdResult r = AppIdService.register(appId);
		if (r != null && r.success) {
			if (r.appId == null) {
				r.appId = appId;
			}
			// adoptAppId's own outcome, whether the abos could be restored, is not passed on; the
			// listener sees only the server's answer.
			AppIdService.adoptAppId(r.appId);
		}
		return r;
	}

	@Override
	protected void onPostExecute(ServerApi.AppIdResult result) {
		listener.onAppIdRegistered(result);
	}
}
