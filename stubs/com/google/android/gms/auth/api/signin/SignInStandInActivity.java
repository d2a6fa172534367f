// Part of the Google Sign-In stand-in (no real sign-in service): the screen behind
// GoogleSignInClient.getSignInIntent(). It shows nothing and finishes as cancelled, with no
// account in the result. Needs an <activity> entry in the app manifest.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

public final class SignInStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
