// Stand-in for the Google Mobile Ads request (play-services-ads): network extras per adapter.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.Map;

public class AdRequest {

    private final Map<Class<?>, Bundle> networkExtras;

    protected AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }
}
