/*
 * Keeps bookmarks and last-read pages as string values in a private SharedPreferences file. Each
 * write or removal is mirrored into the CloudManager when one exists. Bookmarks are stored as JSON
 * under their CloudBookmark key, and last-read pages as decimal strings under PREFIX_LAST_READ
 * plus the issue id. Most changes post a content event. When the cloud store reports it was
 * initialized or synced, uiEvent merges the two sides and then lets live cloud values overwrite
 * the device copies.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The user's bookmarks and last-read pages. Kept on the device and, while the cloud store runs,
 * as its values (keys "bm:..." and "lastRead:..."), so they follow the user to other devices.
 * Posts "cloudBookmarkContentUpdated" when the content changed.
 */
public class CloudBookmarks implements EventListener {

	static final String PREFIX_BOOKMARK = "bm:";
	static final String PREFIX_LAST_READ = "lastRead:";

	/**
	 * Created once by init from the application context, so no activity is held by the singleton.
	 */
	private static CloudBookmarks sInstance;
	private static final CloudBookmarkFactory FACTORY = new CloudBookmarkFactory();

	private final SharedPreferences prefs;

	private CloudBookmarks(Context context) {
		prefs = context.getSharedPreferences("cloudBookmarks", Context.MODE_PRIVATE);
		EventBus.register("evCloudManagerInitialized", this);
		EventBus.register("evCloudManagerSync", this);
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new CloudBookmarks(context.getApplicationContext());
		}
	}

	/** null before init. */
	public static CloudBookmarks get() {
		return sInstance;
	}

	public static CloudBookmarkFactory getFactory() {
		return FACTORY;
	}

	public synchronized List<CloudBookmark> getBookmarksForPdf(int issueId) {
		List<CloudBookmark> list = new ArrayList<>();
		// The trailing colon keeps issue 42 ("bm:42:") from matching the keys of issue 420.
		String prefix = PREFIX_BOOKMARK + issueId + ":";
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				try {
					// An entry that is not a string or not valid JSON is skipped, so one bad value
					// does not hide the others.
					list.add(FACTORY.fromJson(new JSONObject((String) e.getValue())));
				} catch (Throwable t) {
				}
			}
		}
		return list;
	}

	public synchronized void removeAllForPdf(int issueId) {
		String prefix = PREFIX_BOOKMARK + issueId + ":";
		boolean changed = false;
		// Iterates over a copy of the key set so the removals inside the loop cannot disturb it.
		for (String key : new ArrayList<>(prefs.getAll().keySet())) {
			if (key.startsWith(prefix)) {
				remove(key);
				changed = true;
			}
		}
		// The event goes out only when at least one key was removed.
		if (changed) {
			contentChanged();
		}
	}

	public synchronized boolean hasAvBookmark(int groupId, int issueId, String articleId) {
		// Only the presence of the key decides; the stored value is not parsed.
		return prefs.contains(avBookmark(groupId, issueId, articleId).key());
	}

	public synchronized void setAvBookmark(int groupId, int issueId, String articleId) {
		CloudBookmark b = avBookmark(groupId, issueId, articleId);
		try {
			// put() writes the local and the cloud copy together; if toJson throws, neither is
			// written and no event is posted.
			put(b.key(), b.toJson().toString());
			contentChanged();
		} catch (Throwable t) {
		}
	}

	public synchronized void unsetAvBookmark(int groupId, int issueId, String articleId) {
		remove(avBookmark(groupId, issueId, articleId).key());
		// Posted even when the key was not present.
		contentChanged();
	}

	public synchronized boolean hasPageBookmark(int issueId, int rawPageIdx) {
		return prefs.contains(pageBookmark(-1, issueId, rawPageIdx).key());
	}

	/** Sets or removes the bookmarks of the issue's raw pages (the reader's bookmark button). */
	public synchronized void setPageBookmarks(int groupId, int issueId, int[] rawPageIdx, boolean set) {
		// A failure on one page stops the loop: pages handled before it stay written, and the
		// event after the catch is still posted.
		try {
			for (int raw : rawPageIdx) {
				CloudBookmark b = pageBookmark(groupId, issueId, raw);
				if (set) {
					put(b.key(), b.toJson().toString());
				} else {
					remove(b.key());
				}
			}
		} catch (Throwable t) {
		}
		contentChanged();
	}

	/** The raw page index last read in the issue, -1 if none is known. */
	public synchronized int getLastReadRawPageIdx(int issueId) {
		try {
			// A missing entry gives "-1", and a stored value that is not a number also yields -1.
			return Integer.parseInt(prefs.getString(PREFIX_LAST_READ + issueId, "-1"));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Remembers the raw page index read last in the issue, where P4PActivity resumes it. */
	public synchronized void setLastReadRawPageIdx(int issueId, int rawPageIdx) {
		// Stored locally and in the cloud store, but no content event is posted.
		put(PREFIX_LAST_READ + issueId, String.valueOf(rawPageIdx));
	}

	private CloudBookmark avBookmark(int groupId, int issueId, String articleId) {
		// Article bookmarks carry page -1 and the current time.
		return new CloudBookmark("av_bookmark", groupId, issueId, -1, articleId, System.currentTimeMillis());
	}

	private CloudBookmark pageBookmark(int groupId, int issueId, int rawPageIdx) {
		// Page bookmarks carry no article id and the current time.
		return new CloudBookmark("page", groupId, issueId, rawPageIdx, null, System.currentTimeMillis());
	}

	private void put(String key, String value) {
		// apply() writes asynchronously; the cloud value is set only when a store exists.
		prefs.edit().putString(key, value).apply();
		CloudManager m = CloudManager.getInstance();
		if (m != null) {
			m.putValue(key, value);
		}
	}

	private void remove(String key) {
		// In the store the value is only flagged deleted, so the removal can be sent at the next
		// sync; a key the store never had needs nothing more.
		prefs.edit().remove(key).apply();
		CloudManager m = CloudManager.getInstance();
		if (m != null) {
			CloudValue v = m.getValue(key);
			if (v != null) {
				v.markDeleted();
			}
		}
	}

	private void contentChanged() {
		EventBus.post("cloudBookmarkContentUpdated", null);
	}

	/**
	 * After the cloud store loaded or synced, its bookmark values replace the ones on the device;
	 * values of the device the store lacks are handed to it.
	 */
	@Override
	public boolean uiEvent(String name, Object data) {
		CloudManager m = CloudManager.getInstance();
		if (m == null) {
			return true;
		}
		// Merging runs under the same lock as the other methods, so no bookmark change interleaves
		// with it.
		synchronized (this) {
			SharedPreferences.Editor e = prefs.edit();
			// After a sync the store is taken as complete: any device key it lacks, of either
			// prefix, is dropped.
			if ("evCloudManagerSync".equals(name)) {
				for (String key : prefs.getAll().keySet()) {
					if (m.getValue(key) == null) {
						e.remove(key);
					}
				}
			} else {
				// After initialization the device's values that the store lacks are pushed to it,
				// so nothing made offline is lost.
				for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
					if (m.getValue(entry.getKey()) == null) {
						m.putValue(entry.getKey(), (String) entry.getValue());
					}
				}
			}
			// Values flagged deleted are not written; live values of both prefixes overwrite the
			// device copies in the same editor.
			for (CloudValue v : m.getValues()) {
				if (!v.deleted && (v.key.startsWith(PREFIX_BOOKMARK) || v.key.startsWith(PREFIX_LAST_READ))) {
					e.putString(v.key, v.getValue());
				}
			}
			e.apply();
		}
		// Posted outside the lock, after every merge.
		contentChanged();
		return true;
	}
}
