// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). The account, property, language and campaigns the app set up; made by
// creation.SpConfigDataBuilder.
package com.sourcepoint.cmplibrary.model.exposed;

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv;
import com.sourcepoint.cmplibrary.model.MessageLanguage;

import java.util.List;

public final class SpConfig {

    private final int accountId;
    private final int propertyId;
    private final String propertyName;
    private final MessageLanguage messageLanguage;
    private final CampaignsEnv campaignsEnv;
    private final List<SpCampaign> campaigns;

    public SpConfig(int accountId, int propertyId, String propertyName, MessageLanguage messageLanguage,
            CampaignsEnv campaignsEnv, List<SpCampaign> campaigns) {
        this.accountId = accountId;
        this.propertyId = propertyId;
        this.propertyName = propertyName;
        this.messageLanguage = messageLanguage;
        this.campaignsEnv = campaignsEnv;
        this.campaigns = campaigns;
    }
}
