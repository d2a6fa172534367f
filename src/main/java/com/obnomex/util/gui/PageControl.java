/*
 * Builds a row of page indicator items, one per page, in a given container and keeps exactly one
 * of them selected. The listener both makes each item and hears which page the user tapped. The
 * index of the current item is the only state. A tap goes through setSelectedIdx with notify set,
 * while selecting in code can skip the callback, for example when the pager itself has already
 * moved.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Page indicator: one item per page in a container, the current one selected (View.setSelected,
 * so the item's drawable shows it). Tapping an item selects that page and tells the listener.
 */
public class PageControl {

    public interface Listener {
        /** Makes the indicator item of page pos (not yet attached). */
        View createPageCtrlItem(int pos);

        /** The user picked page. */
        void setCurrentPage(int page);
    }

    private final ViewGroup container;
    private final Listener listener;
    private final View[] items;
    /**
     * -1 means no item is selected yet; it stays so only when count is 0.
     */
    private int selected = -1;

    /** Replaces the container's children with count items and selects the first. */
    public PageControl(ViewGroup container, Listener listener, int count) {
        this.container = container;
        this.listener = listener;
        this.items = new View[count];
        container.removeAllViews();
        for (int i = 0; i < count; i++) {
            // Copied into a final local so that each click listener remembers its own page index.
            final int page = i;
            items[i] = listener.createPageCtrlItem(i);
            items[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap notifies the listener, so the pager follows the indicator.
                    setSelectedIdx(page, true);
                }
            });
            // Items are added in page order, so child i of the container is the item of page i.
            container.addView(items[i]);
        }
        if (count > 0) {
            // The first item is marked without notifying, so building the control never calls
            // setCurrentPage.
            setSelectedIdx(0, false);
        }
    }

    public int getPageCount() {
        return items.length;
    }

    /** Selects page idx (ignored outside 0..count-1); with notify the listener is told too. */
    public void setSelectedIdx(int idx, boolean notify) {
        // With count 0 every index is out of range, so the call does nothing at all.
        if (idx < 0 || idx >= items.length) {
            return;
        }
        // Clearing the old item first keeps a single selected item; selecting the same index again
        // clears it and sets it back.
        if (selected >= 0) {
            items[selected].setSelected(false);
        }
        items[idx].setSelected(true);
        selected = idx;
        if (notify) {
            listener.setCurrentPage(idx);
        }
    }

    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }
}
