/*
 * Removes a set of downloaded issues off the main thread. The optional dialog is shown before the
 * work starts. In the background, the archive and abo records go first, and then each issue's
 * folder and its cloud bookmarks. Back on the main thread, the dialog is closed and the same list
 * of issues is posted, so listeners learn exactly which issues were removed.
 */
package com.obnomex.p4p;

import android.app.Dialog;
import android.os.AsyncTask;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes downloaded issues in the background: archive and abo entries, the issue folders and
 * their bookmarks. The dialog, if any, is shown meanwhile; "evArchivDeleteTaskDone" is posted at
 * the end.
 */
public class DocumentBackgroundTask extends AsyncTask<Void, Void, Void> {

	protected List<Issue> mDocs;
	protected Dialog mDialog;

	public DocumentBackgroundTask(Collection<Issue> docs, Dialog dialog) {
		// A copy is kept, so the caller may change its collection while the task runs without
		// affecting what is deleted or what is posted.
		mDocs = new ArrayList<>(docs);
		mDialog = dialog;
	}

	@Override
	protected void onPreExecute() {
		if (mDialog != null) {
			mDialog.show();
		}
	}

	@Override
	protected Void doInBackground(Void... voids) {
		// The records are dropped for all issues at once, before any files are touched.
		App.get().archive().deleteDocs(mDocs);
		App.get().abo().removeIssues(mDocs);
		for (Issue doc : mDocs) {
			// Any failure is swallowed per issue, so one bad folder or bookmark store does not
			// stop the remaining issues from being cleaned up.
			try {
				App.get().getZipDirForDoc(doc).delete();
				if (CloudBookmarks.get() != null) {
					CloudBookmarks.get().removeAllForPdf(doc.getId());
				}
			} catch (Throwable t) {
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The dialog is dismissed only while it is still showing, because the user or the activity
		// may already have closed it.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		EventBus.post("evArchivDeleteTaskDone", mDocs);
	}
}
