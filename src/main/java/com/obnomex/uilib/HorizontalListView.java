/*
 * Shows every adapter item in a single LinearLayout inside a horizontal scroll view, without view
 * recycling. The DataSetObserver calls fillRow on each change, which asks the adapter for each
 * position with the view currently there. Views the adapter returns as new replace the old ones at
 * that index, and surplus children are removed. Every fill sets fresh click listeners, so each
 * carries its current position.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling row with one view per adapter item. The item views are rebuilt when the
 * adapter's data changes, each handed its previous view at the same position to reuse. A tap on
 * an item reaches the item click listener, with no AdapterView as parent.
 */
public class HorizontalListView extends HorizontalScrollView {

    private final LinearLayout row;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Registered only with the current adapter; setAdapter unregisters it from the one before.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            // An invalidated adapter leaves the row empty until its next change.
            row.removeAllViews();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row is as wide as its items and as tall as the scroll view.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        // Views of the old adapter are never offered to the new one for reuse.
        row.removeAllViews();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            fillRow();
        }
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /** Scrolls so that the item stands in the middle of the row, as far as the row allows. */
    public void scrollToItem(final int position) {
        // Posted so the row is laid out and the child positions are known. Example: a child at
        // left 400 with width 200 in a 600-wide view scrolls to 400 + 100 - 300 = 200.
        post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, against the children present at that moment.
                if (position < 0 || position >= row.getChildCount())
                    return;
                View child = row.getChildAt(position);
                smoothScrollTo(child.getLeft() + child.getWidth() / 2 - getWidth() / 2, 0);
            }
        });
    }

    private void fillRow() {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < row.getChildCount() ? row.getChildAt(i) : null;
            View v = adapter.getView(i, old, row);
            // A reused view stays in place; a different view replaces the child at i, or is
            // appended when there was none.
            if (v != old) {
                if (old != null)
                    row.removeViewAt(i);
                row.addView(v, i);
            }
            final int position = i;
            // Set on every fill, so a reused view gets the listener for its current position.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClick(null, view, position, adapter.getItemId(position));
                }
            });
        }
        // Drops children left over from a longer list; going from 5 items to 3 removes index 3
        // twice.
        while (row.getChildCount() > count)
            row.removeViewAt(count);
    }
}
