/*
 * Decides which directory the app keeps its files in, and reacts when external storage is mounted
 * or removed. A lazily created singleton caches the chosen directory as a StorageInfo. The
 * directory is looked up again only on request. A Monitor that an activity starts and stops
 * listens for media broadcasts. On each broadcast it posts a "will change" event, refreshes the
 * cached storage and then posts a "changed" event, in that order.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obnomex.events.EventBus;

import java.io.File;

/**
 * The storage the app keeps its files on: the external files dir, or the internal one while no
 * external storage is mounted. Monitor reports mount changes as events.
 */
public class StorageManager {

	private static StorageManager sInstance;
	/**
	 * null until the first getPrimaryStorage call. After that it holds the last result until a
	 * refresh replaces it.
	 */
	private StorageInfo mPrimary;

	public static synchronized StorageManager getInstance() {
		if (sInstance == null) {
			sInstance = new StorageManager();
		}
		return sInstance;
	}

	/** @param refresh look the storage up again instead of using the last result */
	public synchronized StorageInfo getPrimaryStorage(boolean refresh) {
		if (mPrimary == null || refresh) {
			// getExternalFilesDir returns null while external storage is unavailable. The internal
			// files directory is used in that case, so the result is never without a directory.
			File dir = App.get().getExternalFilesDir(null);
			if (dir == null) {
				dir = App.get().getFilesDir();
			}
			mPrimary = new StorageInfo(dir);
		}
		return mPrimary;
	}

	public static class StorageInfo {
		private final File dir;

		StorageInfo(File dir) {
			this.dir = dir;
		}

		public String getPath() {
			return dir.getAbsolutePath();
		}
	}

	/**
	 * While its activity is started, a mount or unmount of external storage posts
	 * evP4PStoragePrimaryStorageWillChange, looks the primary storage up again and then posts
	 * evP4PStoragePrimaryStorageChanged.
	 */
	public static class Monitor extends BroadcastReceiver {
		private final Activity activity;
		/**
		 * Makes onStart and onStop safe to repeat. A second register is skipped, and
		 * unregisterReceiver, which throws for a receiver that is not registered, is never called
		 * twice.
		 */
		private boolean registered = false;

		public Monitor(Activity activity) {
			this.activity = activity;
		}

		public void onStart() {
			if (registered) return;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// The media broadcasts carry a file URI as their data. An IntentFilter without a
			// matching data scheme would never receive them.
			filter.addDataScheme("file");
			activity.registerReceiver(this, filter);
			registered = true;
		}

		public void onStop() {
			if (!registered) return;
			activity.unregisterReceiver(this);
			registered = false;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The "will change" event goes out before the refresh, so listeners can let go of the
			// old path before the new directory is looked up.
			EventBus.post("evP4PStoragePrimaryStorageWillChange", null);
			getInstance().getPrimaryStorage(true);
			EventBus.post("evP4PStoragePrimaryStorageChanged", null);
		}
	}
}
