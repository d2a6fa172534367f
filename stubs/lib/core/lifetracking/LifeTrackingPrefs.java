// Stand-in for the maker's usage-tracking SDK (no registry serves it): the tracker's own
// preferences. Nothing is sent anywhere.
package lib.core.lifetracking;

import android.content.Context;
import android.content.SharedPreferences;

public final class LifeTrackingPrefs {

    private static SharedPreferences sPrefs;

    private LifeTrackingPrefs() {
    }

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("lifetracking", Context.MODE_PRIVATE);
    }
}
