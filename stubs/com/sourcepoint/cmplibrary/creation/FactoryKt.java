// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). Makes the consent library object. No consent service can be reached, so
// every message or privacy-manager load ends in SpClient.onError on the main thread, and no
// consent is ever granted by the stand-in.
package com.sourcepoint.cmplibrary.creation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

public final class FactoryKt {

    private FactoryKt() {
    }

    /**
     * The config is ignored here; no account or property is contacted.
     */
    public static SpConsentLib makeConsentLib(SpConfig config, Activity activity, SpClient client) {
        return new StandInConsentLib(activity, client);
    }

    private static final class StandInConsentLib implements SpConsentLib {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private Activity activity;
        private SpClient client;

        StandInConsentLib(Activity activity, SpClient client) {
            this.activity = activity;
            this.client = client;
        }

        @Override
        public void loadMessage(String authId) {
            reportUnavailable("consent message");
        }

        @Override
        public void loadPrivacyManager(String pmId, CampaignType campaignType) {
            reportUnavailable("privacy manager " + pmId);
        }

        private void reportUnavailable(String what) {
            final Throwable error = new IllegalStateException("No consent service: cannot load the " + what);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The client is read when the post runs, so if dispose() runs before the main
                    // thread gets to it, nothing is reported.
                    SpClient target = client;
                    if (target != null) {
                        target.onError(error);
                    }
                }
            });
        }

        @Override
        public void showView(View view) {
            if (activity != null && view.getParent() == null) {
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
            }
        }

        @Override
        public void removeView(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        @Override
        public void dispose() {
            activity = null;
            client = null;
        }
    }
}
