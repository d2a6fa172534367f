/*
 * Static front for CloudManager: start() delegates to initialize(), and sync() does nothing until
 * a manager exists.
 */
package com.obnomex.p4p.cloud;

/**
 * Starts the cloud store for the current app/SSO id and syncs it.
 */
public class CloudSync {

	private static final CloudSync INSTANCE = new CloudSync();

	public static CloudSync get() {
		return INSTANCE;
	}

	/** true once a cloud store exists. */
	public static boolean isRunning() {
		// Only a non-null manager instance counts as running.
		return CloudManager.getInstance() != null;
	}

	/** Opens the store of the current ids (a changed id gets a new one), else syncs it. */
	public static void start() {
		CloudManager.initialize();
	}

	public void sync() {
		CloudManager m = CloudManager.getInstance();
		if (m != null) {
			m.sync();
		}
	}
}
