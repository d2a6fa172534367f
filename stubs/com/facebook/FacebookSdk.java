// Stand-in for the Facebook SDK's settings (facebook-core; remote service): keeps the two
// consent switches the app sets; the stand-in collects and sends nothing either way.
package com.facebook;

public final class FacebookSdk {

    private static volatile boolean advertiserIdCollectionEnabled;
    private static volatile boolean autoLogAppEventsEnabled;

    private FacebookSdk() {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollectionEnabled = enabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }
}
