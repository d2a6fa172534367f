// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). The consent library object the app drives; see creation.FactoryKt.
package com.sourcepoint.cmplibrary;

import android.view.View;

import com.sourcepoint.cmplibrary.exception.CampaignType;

public interface SpConsentLib {
    void loadMessage(String authId);

    void loadPrivacyManager(String pmId, CampaignType campaignType);

    void showView(View view);

    void removeView(View view);

    void dispose();
}
