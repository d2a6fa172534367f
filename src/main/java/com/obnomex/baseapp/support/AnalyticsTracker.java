package com.obnomex.baseapp.support;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.FirebaseApp;
import com.obnomex.p4p.App;

/**
 * Pouziva sa na tracknutie eventu alebo screenu.
 */
public class AnalyticsTracker{

	private static FirebaseAnalytics firebaseAnalytics;
	private static Context appContext;

	/**
	 * For Firebase
	 * @param context Kontext.
	 * @param instance FirebaseAnalytics.
	 */
	public static void init(Context context, FirebaseAnalytics instance) {
		// A null instance leaves the previous context and instance in place.
		if(instance != null) {
			appContext = context;
			firebaseAnalytics = instance;
		}
	}

	/**
	 * Zaloguje event s kategoriou, akciou a labelom.
	 * @param category Kategoria.
	 * @param action Akcia.
	 * @param label Label.
	 */
	public static void logEvent(String category, String action, String label) {
		if(firebaseAnalytics != null) {
			var settings = FirebaseApp.getApps(appContext);
			// Events are sent only when this settings collection is non-empty and the stored
			// tracking flag is true.
			if(!settings.isEmpty() && isTrackingEnabled()) {
				Bundle bundle = new Bundle();
				bundle.putString("eventCategory", category);
				bundle.putString("eventAction", action);
				bundle.putString("eventLabel", label);
				firebaseAnalytics.logEvent("select_content", bundle);
			}
		}
	}

	/**
	 * Tracking screen.
	 * @param name Nazov screenu.
	 * @param activity Aktivita, na ktorej je screen zobrazeny.
	 */
	public static void trackScreen(Activity activity, String name) {
		if(firebaseAnalytics != null) {
			var settings = FirebaseApp.getApps(appContext);
			if(!settings.isEmpty() && isTrackingEnabled()) {
				firebaseAnalytics.setCurrentScreen(activity, name, null);
			}
		}
	}

	/**
	 * Vracia hodnotu pre stav, ci je povolene analytics tracking.
	 * @return True/False.
	 */
	public static boolean isTrackingEnabled() {
		var prefs = App.getPreferences();
		// Defaults to false, so tracking stays off until consent handling stores true.
		return prefs.getBoolean("traEnabledPrefKey2", false);
	}

	/**
	 * Nastavi hodnotu moznosti tracking.
	 * @param enabled Povolene/nepovolene tracking.
	 */
	public static void setTrackingEnabled(boolean enabled) {
		// Written synchronously before Firebase is toggled. init must already have run with a
		// non-null instance, or the next line throws.
		App.editPreferences().putBoolean("traEnabledPrefKey2", enabled).commit();
		firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
	}

	/**
	 * Aplikovanie preferencie tracking.
	 */
	public static void applyTrackingPreference() {
		var prefs = App.getPreferences();
		var enabled = prefs.getBoolean("traEnabledPrefKey2", false);
		// Same precondition as setTrackingEnabled: init must have supplied an instance first.
		firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
	}
}
