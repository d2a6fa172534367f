// Stand-in for Google Sign-In's client (play-services-auth; remote sign-in service). Its sign-in
// intent opens SignInStandInActivity, which signs nobody in and returns at once without an
// account, so the caller sees a failed sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class);
    }
}
