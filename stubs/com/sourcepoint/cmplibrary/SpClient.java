// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). The app's listener for consent events.
package com.sourcepoint.cmplibrary;

import android.view.View;

import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

import org.json.JSONObject;

public interface SpClient {
    void onSpFinished(SPConsents sPConsents);

    ConsentAction onAction(View view, ConsentAction consentAction);

    void onError(Throwable error);

    void onMessageReady(JSONObject message);

    void onConsentReady(SPConsents consent);

    void onUIReady(View view);

    void onUIFinished(View view);

    void onNativeMessageReady(MessageStructure message, NativeMessageController messageController);

    void onNoIntentActivitiesFound(String url);
}
