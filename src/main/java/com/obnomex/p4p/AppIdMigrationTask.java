/*
 * Shows a blocking progress dialog on the current activity. In the background it then unregisters
 * the stored app id, clears it and asks App for a new one, which is stored in the given AppState.
 * The result is true only when a new id came back that is not banned, and
 * App.appIdUnregisterCompleted receives it on the main thread.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Runs when the server reports this device's app id as banned (status 3): the device leaves that
 * id and asks for a new one. App.appIdUnregisterCompleted gets the outcome.
 */
public class AppIdMigrationTask extends AsyncTask<Void, Void, Boolean> {

	private final AppState state;

	public AppIdMigrationTask(AppState state) {
		this.state = state;
	}

	@Override
	protected void onPreExecute() {
		if (App.get().getCurrActivity() != null) {
			App.get().getCurrActivity().showBlockingProgressDialog();
		}
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		String appId = DeviceIdentity.get().getAppId();
		// With no stored id the unregister step is skipped; a failed unregister ends the task
		// before the id is cleared.
		if (appId != null && !AppIdService.unregister(appId)) {
			return false;
		}
		DeviceIdentity.get().setAppId(null);
		ServerApi.AppIdInfo info = App.get().appIdGet(true);
		if (info != null) {
			state.appId = info;
		}
		return info != null && !info.banned;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		App.get().appIdUnregisterCompleted(success);
	}
}
