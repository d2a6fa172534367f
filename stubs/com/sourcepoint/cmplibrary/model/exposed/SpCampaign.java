// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). One campaign and its privacy-manager id.
package com.sourcepoint.cmplibrary.model.exposed;

import com.sourcepoint.cmplibrary.exception.CampaignType;

public final class SpCampaign {

    private final CampaignType campaignType;
    private final String pmId;

    public SpCampaign(CampaignType campaignType, String pmId) {
        this.campaignType = campaignType;
        this.pmId = pmId;
    }
}
