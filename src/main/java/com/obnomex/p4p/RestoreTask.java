/*
 * Restores the user's purchases off the main thread, while the host activity shows a blocking
 * progress dialog. The server's abos are restored first, and the abo store is saved. Then the
 * store's managed items are restored and inaccessible content is purged. Success tells App that
 * document access changed. Any failure shows the network error message.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import de.berlinerzeitung.areader.R;

/**
 * Restores the user's purchases: the abos the server knows, then the store's items. The host's
 * blocking progress is shown meanwhile; a failure shows the network error message.
 */
public class RestoreTask extends AsyncTask<Boolean, Void, Boolean> {

	/** Marks the screen that started a restore. */
	public interface Listener {
	}

	private final Listener listener;
	/**
	 * Used on the main thread, before and after the work, for its blocking progress dialog and the
	 * error dialog.
	 */
	private final P4PActivity activity;

	public RestoreTask(Listener listener, P4PActivity activity) {
		this.listener = listener;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.showBlockingProgressDialog();
	}

	/** @param params params[0]: preserve the existing archive, else empty it first */
	@Override
	protected Boolean doInBackground(Boolean... params) {
		try {
			App app = App.get();
			// A missing, null or false first argument means "do not preserve", so restoreAbos is
			// asked to empty the archive first.
			boolean preserveExisting = params != null && params.length > 0 && Boolean.TRUE.equals(params[0]);
			// When restoring the abos fails, the result is false and nothing is saved, so the abo
			// store is left as it was before the task.
			if (!app.restoreAbos(app.getState(), app.abo(), app.archive(), !preserveExisting, true)) {
				return false;
			}
			// Saved before the store items are restored, so the server's abos are persisted even
			// if the next step throws.
			app.abo().save();
			app.restoreManagedItemsFromStoreAndPurgeInaccesibleContent();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The dialog is hidden on both paths, before any follow-up dialog is shown.
		activity.hideBlockingProgressDialog();
		if (success) {
			App.get().fireDocAccessUpdated();
		} else {
			App.get().onRestoreError();
			activity.showMsgOkDialog(0, R.string.networkErrorTryAgain, 0, null);
		}
	}
}
