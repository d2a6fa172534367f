// Stand-in for a tracking SDK's consent switch (no registry serves it): it keeps and logs the
// consent.
package vendor.tracking.core;

import android.util.Log;

public final class TrackingConsent {

    private static volatile boolean sGranted;

    private TrackingConsent() {
    }

    public static void setGranted(boolean granted) {
        sGranted = granted;
        Log.i("TrackingConsent", "consent " + (granted ? "granted" : "revoked"));
    }
}
