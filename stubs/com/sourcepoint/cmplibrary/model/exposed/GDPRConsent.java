// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). A user's GDPR consent: the grants per vendor id.
package com.sourcepoint.cmplibrary.model.exposed;

import java.util.Map;

public final class GDPRConsent {

    private final Map<String, GDPRPurposeGrants> grants;

    public GDPRConsent(Map<String, GDPRPurposeGrants> grants) {
        this.grants = grants;
    }

    public Map<String, GDPRPurposeGrants> getGrants() {
        return grants;
    }
}
