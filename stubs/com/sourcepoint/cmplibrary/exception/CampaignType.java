// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). The legislation a campaign is for.
package com.sourcepoint.cmplibrary.exception;

/**
 * Only GDPR here; the library also has CCPA.
 */
public enum CampaignType {
    GDPR
}
