/*
 * Ad listener for one advert page that hands a load failure to AdLoadFailedRunnable on the UI
 * thread of the current reader.
 */
package com.obnomex.baseapp;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.obnomex.pdf.PdfReaderActivity;

public final class AdvertListener extends AdListener {
    final AdvertPageFragment fragment;

    @Override
    public void onAdFailedToLoad(LoadAdError loadError) {
        PdfReaderActivity readerActivity = PdfReaderActivity.get();
        PdfActivity act = null;
        if (readerActivity instanceof PdfActivity) {
            act = (PdfActivity)readerActivity;
        }

        // If the current reader is missing or is not a PdfActivity, the failure is ignored and the
        // empty page stays.
        if (act != null) {
            act.runOnUiThread(new AdLoadFailedRunnable(this.fragment, loadError, act));
        }
    }

    AdvertListener(AdvertPageFragment fragment) {
        this.fragment = fragment;
    }
}
