// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). Collects the settings of an SpConfig.
package com.sourcepoint.cmplibrary.creation;

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv;
import com.sourcepoint.cmplibrary.model.MessageLanguage;
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import java.util.ArrayList;
import java.util.List;

public final class SpConfigDataBuilder {

    private int accountId;
    private int propertyId;
    private String propertyName;
    private MessageLanguage messLanguage;
    private CampaignsEnv campaignsEnv = CampaignsEnv.PUBLIC;
    private final List<SpCampaign> campaigns = new ArrayList<>();

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setMessLanguage(MessageLanguage messLanguage) {
        this.messLanguage = messLanguage;
    }

    public void setCampaignsEnv(CampaignsEnv campaignsEnv) {
        this.campaignsEnv = campaignsEnv;
    }

    /** Adds a campaign (Kotlin's unary plus inside the config block). */
    public void unaryPlus(SpCampaign campaign) {
        campaigns.add(campaign);
    }

    public SpConfig build() {
        return new SpConfig(accountId, propertyId, propertyName, messLanguage, campaignsEnv, new ArrayList<>(campaigns));
    }
}
