// Stand-in for the Facebook SDK's access token (facebook-core; remote sign-in service). The
// sign-in stand-in never makes one.
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
