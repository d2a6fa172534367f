package com.obnomex.pdf.engine;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileRenderListener;

/**
 * Shows the raw pages of one slot side by side, each drawn to fit its half (or all) of the
 * screen. A tap on the pages toggles the reader's overlay.
 */
public class PdfPageFragment extends PdfFragment {

    /** Argument: the raw page indices of the slot. */
    public static final String ARG_RAW_PAGES = "rawPages";

    public static PdfPageFragment newInstance(PageSlot slot) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_FRAGMENT_IDX, slot.getIndex());
        args.putIntArray(ARG_RAW_PAGES, slot.getRawPages());
        PdfPageFragment f = new PdfPageFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final PdfReaderActivity reader = PdfReaderActivity.get();
        int[] rawPages = requireArguments().getIntArray(ARG_RAW_PAGES);
        if (reader == null || reader.getTileManager() == null || rawPages == null) {
            return layout;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = Math.max(1, dm.widthPixels / rawPages.length);
        int h = Math.max(1, dm.heightPixels);
        for (int raw : rawPages) {
            final ImageView img = new ImageView(inflater.getContext());
            img.setScaleType(rawPages.length == 1 ? ImageView.ScaleType.FIT_CENTER
                    : (raw == rawPages[0] ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START));
            layout.addView(img, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            TileManager.TileResult r = reader.getTileManager().requestTile(raw, true, true, w, h, new TileRenderListener() {
                @Override
                public void onTileReady(final TileManager.TileResult result, boolean isFinal) {
                    if (result.getBitmap() != null) {
                        img.post(new Runnable() {
                            @Override
                            public void run() {
                                img.setImageBitmap(result.getBitmap());
                            }
                        });
                    }
                }
            });
            if (r != null) {
                img.setImageBitmap(r.getBitmap());
            }
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reader.toggleOverlay();
            }
        });
        return layout;
    }
}
