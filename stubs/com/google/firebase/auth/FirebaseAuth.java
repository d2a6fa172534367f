// Stand-in for Firebase Authentication (remote sign-in service, not served by Maven Central).
// The app only fetches the instance; nobody is signed in.
package com.google.firebase.auth;

public final class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    /**
     * Never throws here; Firebase throws without an initialized default app.
     */
    public static FirebaseAuth getInstance() {
        return instance;
    }
}
