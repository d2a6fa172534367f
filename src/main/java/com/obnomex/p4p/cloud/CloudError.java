/*
 * Carries one failure of the cloud store and routes it to the log and the event bus.
 * handleException wraps any throwable with code 0 and the exception's class name as type.
 * reportSyncErrors logs and posts each collected error in list order. log only writes to the log
 * and posts nothing.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EventBus;

import java.util.List;

/**
 * A failure of the cloud store; posted as "evCloudManagerError".
 */
public class CloudError {

	private static final String TAG = "CloudManager";

	public final CloudManager manager;
	public final int code;
	public final String type;
	public final String message;
	public final Throwable cause;
	public final SyncTask task;
	public final CloudFile file;

	public CloudError(CloudManager manager, int code, String type, String message, Throwable cause, SyncTask task, CloudFile file) {
		this.manager = manager;
		this.code = code;
		this.type = type;
		this.message = message;
		this.cause = cause;
		this.task = task;
		this.file = file;
	}

	@Override
	public String toString() {
		// Example: code 404, type "http", message "not found" and file "a.zip" give "CloudError
		// 404 http: not found (a.zip)".
		return "CloudError " + code + " " + type + ": " + message + (file != null ? " (" + file.name + ")" : "");
	}

	public static void handleException(CloudManager manager, Throwable t) {
		Log.e(TAG, "cloud error", t);
		EventBus.post("evCloudManagerError", new CloudError(manager, 0, t.getClass().getName(), t.getMessage(), t, null, null));
	}

	public static void log(CloudManager manager, String where, String message, Throwable t) {
		Log.e(TAG, where + ": " + message, t);
	}

	public static void reportSyncErrors(CloudManager manager, SyncTask task, List<CloudError> errors) {
		for (CloudError e : errors) {
			Log.e(TAG, e.toString(), e.cause);
			EventBus.post("evCloudManagerError", e);
		}
	}
}
