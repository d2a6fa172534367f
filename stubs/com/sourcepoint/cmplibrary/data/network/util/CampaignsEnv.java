// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). Which campaign environment the messages come from.
package com.sourcepoint.cmplibrary.data.network.util;

/**
 * Only PUBLIC here; the library also has STAGE.
 */
public enum CampaignsEnv {
    PUBLIC
}
