/*
 * Runs on the UI thread after a banner fails to load. In non-release builds it shows the error as
 * a toast, then drops the advert page from the reader.
 */
package com.obnomex.baseapp;

import android.widget.Toast;

import com.google.android.gms.ads.LoadAdError;
import com.obnomex.p4p.AppConfig;

public final class AdLoadFailedRunnable implements Runnable {
    public final AdvertPageFragment fragment;

    public final LoadAdError loadError;

    public final PdfActivity activity;

    @Override
    public final void run() {
        if (!AppConfig.RELEASE_MODE) {
            Toast.makeText(activity, "Ad failed to load: " + loadError.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // The page is removed before the change is announced, so the reader redraws without it.
        activity.removePage(fragment.getPageIndex());
        activity.notifyPagesDataChanged();
    }

    public AdLoadFailedRunnable(AdvertPageFragment fragment, LoadAdError loadError, PdfActivity activity) {
        this.fragment = fragment;
        this.loadError = loadError;
        this.activity = activity;
    }
}
