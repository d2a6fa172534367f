// Stand-in for Firebase Authentication's OAuth provider (remote sign-in service): only the
// builder the app fills in; no sign-in flow is started from it.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OAuthProvider {

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    /**
     * Has no build(), so the stored scopes and parameters are never read; Firebase's builder
     * builds a provider.
     */
    public static final class Builder {
        private final String providerId;
        private final List<String> scopes = new ArrayList<>();
        private final Map<String, String> customParameters = new HashMap<>();

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            this.scopes.clear();
            this.scopes.addAll(scopes);
            return this;
        }

        public Builder addCustomParameter(String key, String value) {
            customParameters.put(key, value);
            return this;
        }
    }
}
