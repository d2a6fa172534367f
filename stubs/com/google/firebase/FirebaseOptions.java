// Stand-in for Firebase's options (firebase-common): reads the app id from the google-services
// string resource "google_app_id" when the app has one.
package com.google.firebase;

import android.content.Context;
import android.text.TextUtils;

public final class FirebaseOptions {

    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    /** Null when the app carries no google_app_id string. */
    public static FirebaseOptions fromResource(Context context) {
        // Reads only the app id; Firebase also reads the API key, project id and more.
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        String appId = context.getString(id);
        return TextUtils.isEmpty(appId) ? null : new FirebaseOptions(appId);
    }
}
