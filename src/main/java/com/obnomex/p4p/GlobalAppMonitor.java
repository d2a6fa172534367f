/*
 * Counts the activities that are currently started, to tell App when the app comes to the
 * foreground or goes to the background. onActivityStart and onActivityStop are meant to be called
 * from every activity's onStart and onStop. Crossing from zero to one started activity invalidates
 * the app state and fires the activation. Dropping back to zero fires the deactivation. All
 * counter methods are synchronized on the class. isOnWifi is a separate helper that checks the
 * active network.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

/**
 * Tells App when the app comes to the foreground (first activity started) and goes to the
 * background (last activity stopped). The state is invalid in the foreground until an init renews
 * it for the started screens.
 */
public class GlobalAppMonitor {

	private static App sApp;
	/**
	 * The number of activities between onStart and onStop. It never goes below zero.
	 */
	private static int sStartedActivities = 0;

	public static synchronized void start(App app) {
		sApp = app;
	}

	public static synchronized void onActivityStart(Activity activity) {
		sStartedActivities++;
		// The count still changes before start has been called. An activity started that early is
		// counted but fires nothing. The next activation then happens only after the count falls
		// back to zero and rises to one again.
		if (sStartedActivities == 1 && sApp != null) {
			try {
				// a state built while no activity was started (by a service) is renewed for the screens
				if (sApp.getState() != null) sApp.getState().invalidate();
				sApp.fireAppActivated();
			} catch (Throwable t) {
				Log.e("GlobalAppMonitor", "fireAppActivated", t);
			}
		}
	}

	public static synchronized void onActivityStop(Activity activity) {
		// An extra stop is ignored, so an unmatched onStop cannot push the counter negative and
		// throw off the next 0-to-1 transition.
		if (sStartedActivities == 0) {
			return;
		}
		sStartedActivities--;
		if (sStartedActivities == 0 && sApp != null) {
			// A listener's exception is logged and not rethrown, so the activity's onStop still
			// completes.
			try {
				sApp.fireAppDeactivated();
			} catch (Throwable t) {
				Log.e("GlobalAppMonitor", "fireAppDeactivated", t);
			}
		}
	}

	/** true when the active network is Wi-Fi. */
	public static boolean isOnWifi() {
		// A missing active network, missing capabilities or any exception all give false. Callers
		// therefore treat "unknown" the same as "not on Wi-Fi".
		try {
			ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			Network n = cm.getActiveNetwork();
			NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
			return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
		} catch (Throwable t) {
			return false;
		}
	}
}
