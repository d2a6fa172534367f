// Stand-in for the Ad Manager banner view (play-services-ads; remote ad service). It shows no
// ad: every load fails, and the failure reaches the AdListener on the main thread, as a real
// failed load would.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public final class AdManagerAdView extends View {

    /** The code an ad service gives when it has no ad to fill the slot. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdSize[] adSizes;
    private String adUnitId;
    private AdListener adListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        // Without a listener nothing loads, unlike the SDK's view.
        if (listener == null) {
            return;
        }
        // Always fails as no fill; the SDK's view requests a real ad.
        final LoadAdError error = new LoadAdError(ERROR_CODE_NO_FILL, "No ad service: no ad for " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(error);
            }
        });
    }

    /** Releases the banner once its page is gone; this stand-in holds no ad content to release. */
    public void destroy() {
    }
}
