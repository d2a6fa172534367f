/*
 * Connects a GDPR consent library to the app's tracking and advertising SDKs. loadMessage and
 * loadPrivacyManager first create or reuse a library object bound to the given Activity, then ask
 * it for the consent message or the privacy manager. The library reports back through
 * ConsentListener, whose callbacks put its views on screen and pass finished consents to
 * handleConsents. handleConsents stores the per-vendor grants in the static map that
 * isVendorGranted reads, switches each listed vendor's SDK on or off and posts "evConsentChanged"
 * on the EventBus. All state is static and shared through the single instance.
 */
package com.obnomex.baseapp.consent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.FacebookSdk;
import com.obnomex.baseapp.AppConstants;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.sourcepoint.cmplibrary.NativeMessageController;
import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure;
import com.sourcepoint.cmplibrary.creation.FactoryKt;
import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder;
import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilderKt;
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.MessageLanguage;
import com.sourcepoint.cmplibrary.model.exposed.GDPRPurposeGrants;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import vendor.ads.core.AdsConsent;
import vendor.tracking.core.TrackingConsent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * GDPR Sourcepoint
 */
public final class ConsentManager{

	public static final ConsentManager instance = new ConsentManager();

	/**
	 * Configuration for Sourcepoint CMP library
	 */
	private static final SpConfig config = SpConfigDataBuilderKt.config(new Function1() {
		// Runs once when the class is initialised, so every consent library created later uses the
		// AppConstants.current values in effect at that moment.
		@Override
		public Object invoke(Object o) {
			SpConfigDataBuilder builder = ((SpConfigDataBuilder) o);
			builder.setAccountId(AppConstants.current.CMP_ACCOUNT_ID);
			builder.setPropertyId(AppConstants.current.CMP_PROPERTY_ID);
			builder.setPropertyName(AppConstants.current.CMP_PROPERTY_NAME);
			builder.setMessLanguage(MessageLanguage.GERMAN);
			builder.setCampaignsEnv(CampaignsEnv.PUBLIC);
			// Registers one GDPR campaign under the same CMP_PM_ID that loadPrivacyManager passes.
			builder.unaryPlus(new SpCampaign(CampaignType.GDPR, AppConstants.current.CMP_PM_ID));
			return Unit.INSTANCE;
		}
	});
	/**
	 *	Map [VENDOR_ID, GRANT]
	 */
	private static Map<String, GDPRPurposeGrants> grants = new HashMap<>();
	/**
	 * lib pro reklamni consent
	 */
	private static SpConsentLib consentLib;
	/**
	 * Remembers which Activity the current consentLib was built for without keeping that Activity
	 * alive; it starts empty, so the first initConsentLib call always creates a library.
	 */
	private static WeakReference<Activity> activityRef = new WeakReference<>(null);
	private static final SharedPreferences prefs = App.getPreferences();

	/**
	 * Callbacks from the consent library; the view callbacks act on the static consentLib, which
	 * is the most recently created library.
	 */
	private static class ConsentListener implements SpClient{

		// metoda volana po zobrazeni PM/CONSENT
		@Override
		public void onSpFinished(SPConsents sPConsents) {
			handleConsents(sPConsents);
		}

		@Override
		public ConsentAction onAction(View view, ConsentAction consentAction) {
			String log = "onAction | consentAction: " + consentAction;
			return consentAction;
		}

		@Override
		public void onError(Throwable error) {
			String log = "onError | error: " + error;
			// Posts the same change event as a successful pass, while grants keeps its previous
			// contents.
			EventBus.post("evConsentChanged", null);
		}

		@Override
		public void onMessageReady(JSONObject message) {
			String log = "onMessageReady | message: " + message;
		}

		@Override
		public void onConsentReady(SPConsents consent) {
			handleConsents(consent);
		}

		@Override
		public void onUIReady(View view) {
			consentLib.showView(view);
		}

		// tells the exact library view/layout that must be removed
		@Override
		public void onUIFinished(View view) {
			consentLib.removeView(view);
		}

		@Override
		public void onNativeMessageReady(MessageStructure message, NativeMessageController messageController) {
			String log = "onNativeMessageReady | message: " + message;
		}

		@Override
		public void onNoIntentActivitiesFound(String url) {
		}
	}

	private ConsentManager() {
	}

	/**
	 * Vracia ulozeny authId, inak ho zoberie z parametrov instancie a ulozi.
	 * @return authId alebo prazdny retazec.
	 */
	public static String getAuthId() {
		// An id cached under "prefAuthId" wins; otherwise the id from the instance parameters is
		// saved and returned. When neither exists, the empty string is returned without being
		// saved, so a later call tries the instance parameters again.
		var authId = prefs.getString("prefAuthId", null);
		if(authId == null) {
			var app = App.get();
			if(app != null) {
				var iParams = app.p4pInstanceParams();
				if(iParams != null) {
					authId = iParams.getAuthId();
					if(authId != null){
						prefs.edit().putString("prefAuthId", authId).apply();
						return authId;
					}
				}
			}
			if(authId == null) {
				authId = "";
			}
		}
		return authId;
	}

	/**
	 * Spracuje udaje ktore sa nasetuju callbackom consent lib.
	 * @param spConsents - obsah consentu
	 */
	public static void handleConsents(SPConsents spConsents) {
		String log = "parseConsents | spConsents: " + spConsents;
		var gdpr = spConsents.getGdpr();
		if(gdpr != null) {
			var consent = gdpr.getConsent();
			if(consent != null) {
				// The whole map is replaced, so isVendorGranted only sees vendors from the latest
				// consent; SDKs of vendors missing from it keep the state they were last given.
				grants = consent.getGrants();
				for (String vendorId:grants.keySet()) {
					var grant = grants.get(vendorId);
					// A vendor whose grant is null counts as refused, so its SDK is switched off.
					var granted = grant != null && grant.getGranted();
					switch(vendorId) {
						case "5e95308b04cc1c1121379b01":
							TrackingConsent.setGranted(granted);
							break;
						case "5ee91b9593fc094b59242e26":
							FacebookSdk.setAdvertiserIDCollectionEnabled(granted);
							FacebookSdk.setAutoLogAppEventsEnabled(granted);
							break;
						case "5f6123d6c35b51195c3e17be":
							AnalyticsTracker.setTrackingEnabled(granted);
							break;
						case "5e74df5ff443bb795772df9c":
							break;
						case "5f0dd11cbd0dd26150ff1df5":
							var manager = AdsConsent.getInstance();
							if(granted) {
								manager.grantConsent();
							} else {
								manager.revokeConsent();
							}
							break;
					}
				}
				// Posted once per handled consent, after every listed vendor's SDK has been
				// switched, and only when a GDPR consent is present.
				EventBus.post("evConsentChanged", null);
			}
		}
	}

	public void dispose() {
		// Any Throwable raised while disposing is caught and does not reach the caller.
		try {
			consentLib.dispose();
		} catch(Throwable e) {
			String log = "dispose | error: " + e;
		}
	}

	/**
	 * Initialises or updates consent lib object.
	 * @param activity Current Activity needed for lib as context
	 * @return New or updated consent lib object.
	 */
	private SpConsentLib initConsentLib(Activity activity) {
		// A new library is created only when the Activity differs from the remembered one, or the
		// remembered one has been collected; the same Activity reuses the existing library. The
		// reference is refreshed in both cases.
		if(!activity.equals(activityRef.get())) {
			//create consent lib
			consentLib = FactoryKt.makeConsentLib(config, activity, new ConsentListener());
		}
		activityRef = new WeakReference<>(activity);
		return consentLib;
	}

	public void loadMessage(Activity activity) {
		initConsentLib(activity);
		// initConsentLib runs first so that consentLib exists and is bound to this Activity.
		consentLib.loadMessage(getAuthId());
	}

	public void loadPrivacyManager(Activity activity) {
		initConsentLib(activity);
		consentLib.loadPrivacyManager(AppConstants.current.CMP_PM_ID, CampaignType.GDPR);
	}

	/**
	 * Zisti, ci ma dany vendor udeleny consent.
	 */
	public boolean isVendorGranted(String vendorId) {
		// Linear scan of the grants last stored by handleConsents; an unknown vendor, or any
		// vendor before the first consent arrives, yields false.
		for (var pair:grants.entrySet()) {
			var key = pair.getKey();
			var pur = pair.getValue();
			if(key.equals(vendorId)) {
				return pur.getGranted();
			}
		}
		return false;
	}
}
