/*
 * List of OAuth scopes, email and name, given to the provider builder in LoginFragment.
 */
package com.obnomex.baseapp;

import java.util.ArrayList;

class RequestedScopes extends ArrayList<String> {
    RequestedScopes() {
        this.add("email");
        this.add("name");
    }
}
