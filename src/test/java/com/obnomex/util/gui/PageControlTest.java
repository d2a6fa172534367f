/*
 * Checks PageControl, which fills a container with one item per page made by its listener, keeps
 * the current item selected and reports taps through setCurrentPage.
 */
package com.obnomex.util.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageControlTest {

    private LinearLayout container;
    private final List<Integer> picked = new ArrayList<>();
    private PageControl control;

    @Before
    public void setUp() {
        container = new LinearLayout(RuntimeEnvironment.getApplication());
        // A child present before PageControl is built; afterwards the container holds exactly the
        // three items, so this one is gone.
        container.addView(new View(RuntimeEnvironment.getApplication()));
        control = new PageControl(container, new PageControl.Listener() {
            @Override
            public View createPageCtrlItem(int pos) {
                return new View(RuntimeEnvironment.getApplication());
            }

            @Override
            public void setCurrentPage(int page) {
                picked.add(page);
            }
        }, 3);
    }

    @Test
    public void oneItemPerPageReplacesOldItems() {
        assertEquals(3, container.getChildCount());
        assertTrue(container.getChildAt(0).isSelected());
    }

    @Test
    public void tappingAnItemSelectsItAndTellsTheListener() {
        container.getChildAt(2).performClick();
        // A tap reports page 2 once and moves the selection from item 0 to item 2.
        assertEquals(List.of(2), picked);
        assertTrue(container.getChildAt(2).isSelected());
        assertFalse(container.getChildAt(0).isSelected());
    }

    @Test
    public void selectingWithoutNotifyLeavesTheListenerAlone() {
        control.setSelectedIdx(1, false);
        // Index 7 is beyond the three items: the listener is still not called and item 1 stays
        // selected.
        control.setSelectedIdx(7, true);
        assertTrue(container.getChildAt(1).isSelected());
        assertTrue(picked.isEmpty());
    }
}
