/*
 * Reader page that shows one medium-rectangle banner. When its view is created, it picks an ad
 * unit id from the portrait or landscape resource list by the advert index argument, adds a new
 * banner to the container and requests an ad whose extras depend on vendor consent. A load failure
 * goes through AdvertListener, which removes this page by its page index. onDestroyView destroys
 * the banner together with the view.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.obnomex.baseapp.consent.ConsentManager;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPageFragment;

import de.berlinerzeitung.areader.R;

import java.util.List;

import kotlin.Lazy;
import kotlin.collections.ArraysKt;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AdvertPageFragment extends PdfPageFragment {
    /**
     * Read from the argAdvertIndex argument on first use. It is lazy because arguments and
     * resources can only be read once the fragment is set up, not in the constructor.
     */
    private final Lazy adIndex;

    /**
     * Lists are built from the string arrays on first access. The advert index must be smaller
     * than the size of whichever list the orientation picks, or get throws.
     */
    private final Lazy portraitAdUnitIds;

    private final Lazy landscapeAdUnitIds;

    private ViewGroup advertContainer;

    private AdManagerAdView advertView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_advert_page, container, false);
        this.advertContainer = view.findViewById(R.id.advert_container);
        PdfReaderActivity readerActivity = PdfReaderActivity.get();
        PdfReaderActivity act = null;
        // Without a current PdfActivity no banner is made, and the page shows only the empty
        // container.
        if (readerActivity instanceof PdfActivity) {
            act = (PdfActivity)readerActivity;
        }

        if (act != null) {
            // Orientation is read when the view is created; for example, index 2 in portrait takes
            // the third portrait id.
            String id = (String)(act.isPortrait() ? (List)portraitAdUnitIds.getValue() : (List)this.landscapeAdUnitIds.getValue()).get(((Number)adIndex.getValue()).intValue());
            this.advertView = new AdManagerAdView(this.requireContext());
            advertView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            advertView.setAdUnitId(id);
            advertView.setAdListener(new AdvertListener(this));
            this.advertContainer.addView(advertView);
            // Without consent for this vendor, the AdMob extras bundle carries both the npa and
            // rdp flags; with consent it stays empty.
            boolean vendorGranted = ConsentManager.instance.isVendorGranted("5e74df5ff443bb795772df9c");
            Bundle adsBundle = new Bundle(0);
            if (!vendorGranted) {
                adsBundle.putString("npa", "1");
            }
            if (!vendorGranted) {
                adsBundle.putInt("rdp", 1);
            }
            AdManagerAdRequest.Builder adBuilder = new AdManagerAdRequest.Builder();
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, adsBundle);
            AdRequest adRequest = adBuilder.build();
            advertView.loadAd(adRequest);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner goes with its view; a new view makes and loads a new one.
        if (advertView != null) {
            advertView.destroy();
            // Clearing the field keeps a later call from destroying the same banner twice.
            advertView = null;
        }
    }

    public AdvertPageFragment() {
        final class AdIndexProvider extends Lambda<Object> implements Function0<Object> {
            @Override
            public Object invoke() {
                return requireArguments().getInt("argAdvertIndex");
            }

            AdIndexProvider() {
                super(0);
            }
        }
        this.adIndex = LazyKt.lazy(new AdIndexProvider());

        final class PortraitAdUnitIdsProvider extends Lambda<Object> implements Function0<Object> {
            @Override
            public Object invoke() {
                String[] ids = getResources().getStringArray(R.array.pdfAdUnitIds_portrait);
                return ArraysKt.toList(ids);
            }

            PortraitAdUnitIdsProvider() {
                super(0);
            }
        }
        this.portraitAdUnitIds = LazyKt.lazy(new PortraitAdUnitIdsProvider());

        final class LandscapeAdUnitIdsProvider extends Lambda<Object> implements Function0<Object> {
            @Override
            public Object invoke() {
                String[] ids = getResources().getStringArray(R.array.pdfAdUnitIds_landscape);
                return ArraysKt.toList(ids);
            }

            LandscapeAdUnitIdsProvider() {
                super(0);
            }
        }
        this.landscapeAdUnitIds = LazyKt.lazy(new LandscapeAdUnitIdsProvider());
    }
}
