/*
 * A default, overridable parameters object that App creates through a factory method, so a
 * subclass can supply its own values.
 */
package com.obnomex.p4p;

/**
 * Per-app parameters object that App creates through initInstanceParams(), so a subclass can
 * supply its own.
 */
public class InstanceParams {
    /**
     * The id under which the consent service keeps this user's choices; null when the app has
     * none, and the consent manager then uses an empty id.
     */
    public String getAuthId() {
        return null;
    }
}
