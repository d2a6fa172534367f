// Stand-in for Google Sign-In (play-services-auth; remote sign-in service, served only by Google's
// own repository). It signs nobody in: see GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }
}
