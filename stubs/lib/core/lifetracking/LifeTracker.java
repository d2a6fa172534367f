// Stand-in for the maker's usage-tracking SDK (no registry serves it): it keeps the settings and
// the app's params and logs its start; it makes no network calls.
package lib.core.lifetracking;

import android.content.Context;
import android.util.Log;

public final class LifeTracker {

    public static final String TAG = "LifeTracker";

    private static LifeTracker sRunning;

    private final Context context;
    private final LifeTrackingParams params;
    private final String accountId;
    private final boolean releaseMode;
    private final boolean mainProcess;

    private LifeTracker(Builder builder) {
        context = builder.context;
        params = builder.params;
        accountId = builder.accountId;
        releaseMode = builder.releaseMode;
        mainProcess = builder.mainProcess;
    }

    public static Builder builder(Context context, LifeTrackingParams params, boolean enabled) {
        return new Builder(context, params, enabled);
    }

    public static final class Builder {
        private final Context context;
        private final LifeTrackingParams params;
        private final boolean enabled;
        private String accountId;
        private boolean releaseMode;
        private boolean mainProcess = true;

        private Builder(Context context, LifeTrackingParams params, boolean enabled) {
            this.context = context.getApplicationContext();
            this.params = params;
            this.enabled = enabled;
        }

        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setReleaseMode(boolean releaseMode) {
            this.releaseMode = releaseMode;
            return this;
        }

        public Builder setNotInMainProcess() {
            this.mainProcess = false;
            return this;
        }

        /** Keeps the tracker as the running one, unless tracking is off. */
        public void start() {
            if (!enabled) {
                Log.i(TAG, "start(): tracking off");
                return;
            }
            sRunning = new LifeTracker(this);
            Log.i(TAG, "start(): account " + accountId + ", release " + releaseMode
                    + ", main process " + mainProcess + " (no network in this stand-in)");
        }
    }
}
