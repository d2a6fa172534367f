// Stand-in for the maker's analytics SDK (no registry serves it): it logs the audio events it is
// given and sends nothing.
package analytics.core.tracking;

import android.util.Log;

public final class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    private static AnalyticsTracker sInstance;

    private AnalyticsTracker() {
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsTracker();
        }
        return sInstance;
    }

    public void trackAudioEvent(String event, String mediaId, int docId, int accessStatus,
            String title, String section, int playable, long durationSeconds,
            long positionSeconds, int reason) {
        Log.i(TAG, event + " media=" + mediaId + " doc=" + docId + " access=" + accessStatus
                + " title=" + title + " section=" + section + " playable=" + playable
                + " duration=" + durationSeconds + " position=" + positionSeconds
                + " reason=" + reason);
    }
}
