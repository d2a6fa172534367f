// Stand-in for Firebase's app registry (firebase-common; Google serves it only from its own
// repository). Keeps the apps this process initialised; no Google service is contacted.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    /** Registers an app for the options; without options (no google-services values) none. */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (options == null) {
            return null;
        }
        synchronized (apps) {
            // Adds another app on each call; Firebase throws if the default app already exists.
            FirebaseApp app = new FirebaseApp(options);
            apps.add(app);
            return app;
        }
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return new ArrayList<>(apps);
        }
    }
}
