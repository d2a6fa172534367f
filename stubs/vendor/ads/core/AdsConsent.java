// Stand-in for an ads SDK's consent switch (no registry serves it): it keeps and logs the consent.
package vendor.ads.core;

import android.util.Log;

public final class AdsConsent {

    private static final AdsConsent INSTANCE = new AdsConsent();

    private volatile boolean granted;

    private AdsConsent() {
    }

    public static AdsConsent getInstance() {
        return INSTANCE;
    }

    public void grantConsent() {
        granted = true;
        Log.i("AdsConsent", "consent granted");
    }

    public void revokeConsent() {
        granted = false;
        Log.i("AdsConsent", "consent revoked");
    }
}
