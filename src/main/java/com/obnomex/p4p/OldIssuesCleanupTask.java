/*
 * Base task that deletes old issues in the background. A subclass picks which issues are too old.
 * The task then removes them from the abo list, the archive, cloud bookmarks, the page cache and
 * disk, and posts the outcome on the event bus.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.model.Archive;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pagecache.PageCache;
import com.obnomex.util.zip.download.ZipDir;

import java.util.Date;
import java.util.List;

public abstract class OldIssuesCleanupTask extends P4PTask<Void,Void,List<Issue>> {
	private static final String TAG = OldIssuesCleanupTask.class.getSimpleName();

	public OldIssuesCleanupTask() {
	}
	
	/**
	 * Given the current time and the configured maximum age in days, returns the issues to delete;
	 * null or empty means nothing is removed.
	 */
	protected abstract List<Issue> getDocsToRemove(Date now, int maxAgeDays);
	
	
	@Override
	protected List<Issue> doInBackground(Void... params) {
		// Stays null when auto-delete is off or selection throws, and the post step reports that
		// as no deletion.
		List<Issue> removedIssues = null;
		if(App.get().oldIssuesAutoDeleteEnabled()) {
			try {
				removedIssues = getDocsToRemove(new Date(), App.get().getOldIssuesAutoDeleteDays());
				
			} catch(Throwable e) {
				Log.e(TAG, "getDocsToRemoveException", e); 
			}
			if (removedIssues!=null && !removedIssues.isEmpty()) {
				try {
					Archive arch = App.get().archive();
					// Issues leave the abo list and the saved archive before their files are
					// removed; the returned list is the selected one, whether or not every removal
					// below completed.
					App.get().abo().removeIssues(removedIssues);
					arch.deleteDocs(removedIssues);
			
					for (int i=0, size=removedIssues.size(); i < size; i++) {
						Issue doc = removedIssues.get(i);
						ZipDir zd = App.get().getZipDirForDoc(doc);
						
						// remove bookmarks
						if(CloudBookmarks.get() != null) {
							CloudBookmarks.get().removeAllForPdf(doc.getPdfId());
						}
						// flush page cache
						if(PageCache.getInstance() != null) {
							PageCache.getInstance().removeGroup(doc.getPdfId());
						}
						
						zd.delete();
					}
					
				} catch(Throwable e) {
					Log.e(TAG, "removingOldIssuesException", e);
				}	
			}
		}
		return removedIssues;
	}
	
	@Override
	protected void onPostExecute(List<Issue> result) {
		if(result != null && !result.isEmpty()) {
			Log.i(TAG, result.size() + " old issues deleted");
		} else {
			Log.i(TAG, "No old issues deleted" + "(" + result + ")");
			// An empty list becomes null, so event listeners see null for every "nothing deleted"
			// case.
			result = null;
		}
		EventBus.post("evOldIssuesAutoDeleteTaskDone", result);
	}	
}
