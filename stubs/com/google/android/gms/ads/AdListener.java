// Stand-in for the Google Mobile Ads listener (play-services-ads; remote ad service, served only
// by Google's own repository).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
