/*
 * Builds a horizontal row of ImageViews, one per raw page of the slot, and fills each with a page
 * bitmap from the reader's TileManager. The bitmap comes at once from the cache or later through
 * the listener. On ACTION_DOWN the touch handler maps the finger into page fractions and remembers
 * the raw page. The row's click listener then passes that remembered place to
 * PdfReaderActivity.onPageTap, so the touch must be recorded before the click.
 */
package com.obnomex.pdf.engine;

import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileRenderListener;

/**
 * Shows the raw pages of one slot side by side, each drawn to fit its half (or all) of the
 * screen. A tap on a page goes to the reader with the page and its place on the page.
 */
public class PdfPageFragment extends PdfFragment {

    /** Argument: the raw page indices of the slot. */
    public static final String ARG_RAW_PAGES = "rawPages";

    /** The raw page last touched and the place touched, as fractions of the page; -1 for none. */
    private int tapRawPage = -1;
    /**
     * Buffer that pagePoint fills and onClick reads.
     */
    private final float[] tapPoint = new float[2];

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
        // Without a reader, its TileManager or a page list, an empty row is shown.
        if (reader == null || reader.getTileManager() == null || rawPages == null) {
            return layout;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Each page is drawn for its share of the screen width: two pages on a 1080 x 1920 screen
        // ask for 540 x 1920 each.
        int w = Math.max(1, dm.widthPixels / rawPages.length);
        int h = Math.max(1, dm.heightPixels);
        for (final int raw : rawPages) {
            final ImageView img = new ImageView(inflater.getContext());
            // In a spread the first page is pushed to its right edge and the second to its left,
            // so the two meet in the middle.
            img.setScaleType(rawPages.length == 1 ? ImageView.ScaleType.FIT_CENTER
                    : (raw == rawPages[0] ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START));
            // Width 0 with weight 1 gives every page an equal share of the row.
            layout.addView(img, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            // On a cache hit the bitmap comes back here and the listener is not called; otherwise
            // null is returned and the listener fires later on the worker thread.
            TileManager.TileResult r = reader.getTileManager().requestTile(raw, true, true, w, h, new TileRenderListener() {
                @Override
                public void onTileReady(final TileManager.TileResult result, boolean isFinal) {
                    if (result.getBitmap() != null) {
                        // The listener runs on the worker thread, so the bitmap is set through
                        // post on the UI thread.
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
            img.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // A touch while no page bitmap is shown records -1.
                        tapRawPage = pagePoint(img, event.getX(), event.getY()) ? raw : -1;
                    }
                    // Returning false leaves the event unconsumed, so the row's click listener
                    // still gets the tap.
                    return false;
                }
            });
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With tapRawPage at -1 the point still holds the values of an earlier touch.
                reader.onPageTap(tapRawPage, tapPoint[0], tapPoint[1]);
            }
        });
        return layout;
    }

    /** Puts the view point (x, y) of the page image into tapPoint; false while no page is shown. */
    private boolean pagePoint(ImageView img, float x, float y) {
        if (img.getDrawable() == null || img.getDrawable().getIntrinsicWidth() <= 0
                || img.getDrawable().getIntrinsicHeight() <= 0) {
            return false;
        }
        Matrix toPage = new Matrix();
        // The inverse image matrix maps view content coordinates to drawable pixels; padding is
        // taken off first because the image matrix works inside it.
        img.getImageMatrix().invert(toPage);
        tapPoint[0] = x - img.getPaddingLeft();
        tapPoint[1] = y - img.getPaddingTop();
        toPage.mapPoints(tapPoint);
        // Example: an 800 x 1132 drawable shown at half size, 100 px from the left, touched at
        // (300, 283) maps to (400, 566), then to (0.5, 0.5). Touches in the margins beside the
        // page give fractions below 0 or above 1.
        tapPoint[0] /= img.getDrawable().getIntrinsicWidth();
        tapPoint[1] /= img.getDrawable().getIntrinsicHeight();
        return true;
    }
}
