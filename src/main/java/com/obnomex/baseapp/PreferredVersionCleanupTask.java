/*
 * Deletes downloaded issue archives that do not hold the preferred version of their issue, on a
 * background thread. For each download that is an issue, the catalog entry is looked up and
 * compared with the first issue of the same format (html or pdf) in its publication, after sorting
 * by Issue.COMPARATOR. Downloads that do not match are deleted through ZipDirManager. Any
 * throwable ends the whole pass, and the task then returns false.
 */
package com.obnomex.baseapp;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.zip.download.ZipDir;
import com.obnomex.util.zip.download.ZipDirManager;

import java.util.Collections;
import java.util.List;

public class PreferredVersionCleanupTask extends AsyncTask<Void, Void, Boolean> {

	private boolean isPreferredVersion(Issue issue) {
		List<Issue> items;
		if (issue.isHtml()) {
			items = Issue.filterByType("html", issue.getPublication().getIssues());
		} else {
			items = Issue.filterByType("pdf", issue.getPublication().getIssues());
		}
		Collections.sort(items, Issue.COMPARATOR);

		// The preferred version is whichever issue sorts first. An empty list or a missing catalog
		// entry throws here, and doInBackground catches it.
		Issue first = items.get(0);
		return first.getId() == issue.getId();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			for (ZipDir download : ZipDirManager.get().getAll()) {
				if (download.isIssue()) {
					Issue issue = App.get().getState().getCatalog().findVersion(download.getIssueId());
					if (!isPreferredVersion(issue)) {
						ZipDirManager.get().delete(download.getId());
					}
				}
			}
			return true;
		} catch (Throwable ignore) {
		}
		return false;
	}
}
