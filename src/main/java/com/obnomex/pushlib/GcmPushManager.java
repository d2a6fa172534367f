/*
 * Singleton that holds the push state and the push token in memory and mirrors them in a
 * PersistentStore. Call init first to load from the store; save writes back only after init. The
 * fetch and save methods run their server requests on the caller's thread. processPushOpen handles
 * the extra set on intents that notification taps produce.
 */
package com.obnomex.pushlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.p4p.App;
import com.obnomex.util.PersistentStore;

import java.nio.charset.StandardCharsets;

/**
 * The device's push registration: whether the server sends pushes to this device (push state) and
 * the push token it sends them to. Both are kept in the user's encrypted push store.
 */
public class GcmPushManager {

	/**
	 * Block ids in the store: one byte for the push state, the token as UTF-8 bytes.
	 */
	private static final int BLOCK_ENABLED = 1;
	private static final int BLOCK_TOKEN = 2;

	public interface PushStateListener {
		void onPushStateChanged(boolean enabled);
	}

	private static GcmPushManager sInstance;

	private PersistentStore store;
	/**
	 * Stays true until a stored state or a server answer says otherwise.
	 */
	boolean pushEnabled = true;
	String pushToken;

	public static synchronized GcmPushManager getInstance() {
		if (sInstance == null) {
			sInstance = new GcmPushManager();
		}
		return sInstance;
	}

	/** Opens the push store of the current user (path and key of its encrypted file). */
	public static synchronized void init(String path, byte[] key) {
		GcmPushManager m = getInstance();
		synchronized (m) {
			m.store = new PersistentStore(path, key);
			m.store.load();
			byte[] enabled = m.store.readBlock(BLOCK_ENABLED);
			byte[] token = m.store.readBlock(BLOCK_TOKEN);
			// A missing or empty block reads as enabled; any nonzero first byte means enabled.
			m.pushEnabled = enabled == null || enabled.length == 0 || enabled[0] != 0;
			m.pushToken = token == null ? null : new String(token, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Does nothing before init.
	 */
	synchronized void save() {
		if (store == null) {
			return;
		}
		store.writeBlock(BLOCK_ENABLED, new byte[]{(byte) (pushEnabled ? 1 : 0)});
		// A null token is not written, so the token stored earlier stays in the block.
		if (pushToken != null) {
			store.writeBlock(BLOCK_TOKEN, pushToken.getBytes(StandardCharsets.UTF_8));
		}
		store.save();
	}

	/** The push state the server last reported or accepted. */
	public synchronized boolean isPushEnabled() {
		return pushEnabled;
	}

	/** Pushes can reach the user: enabled, a token is registered and notifications are allowed. */
	public synchronized boolean isPushActive() {
		return pushEnabled && pushToken != null
				&& NotificationManagerCompat.from(App.get()).areNotificationsEnabled();
	}

	/** Asks the server for the push state; blocks. The listener hears only a successful answer. */
	public void fetchPushState(PushStateListener listener) {
		new PushStateFetcher(this, listener).run();
	}

	/** Sets the push state on the server; blocks. The listener hears only a successful answer. */
	public void savePushState(boolean enabled, PushStateListener listener) {
		new PushStateSetter(this, enabled, listener).run();
	}

	/**
	 * Handles an intent opened from a push notification once: a deep link in it is opened in the
	 * app that handles it.
	 */
	public void processPushOpen(Activity activity, Intent intent) {
		// Plain intents and intents that were already handled return here.
		if (intent == null || !intent.getBooleanExtra("extraIsPushOriginatedIntent", false)) {
			return;
		}
		// Removing the marker means a second call on the same intent, e.g. after the activity is
		// recreated, does nothing.
		intent.removeExtra("extraIsPushOriginatedIntent");
		Uri link = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
		// Only http and https links are opened; a missing handling app is logged, not thrown.
		if (link != null && ("http".equals(link.getScheme()) || "https".equals(link.getScheme()))) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, link));
			} catch (ActivityNotFoundException e) {
				Log.e("GcmPushManager", "no app for " + link, e);
			}
		}
	}
}
