/*
 * Checks that NavigationViewContainer shows only the top controller's view, calls the appear and
 * disappear hooks as screens are pushed and popped, and refuses to pop the first screen.
 */
package com.obnomex.uilib.clouddialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NavigationViewContainerTest {

    /**
     * Counts the lifecycle calls it gets, and calls super first so that the base class's own
     * handling still runs.
     */
    static class Screen extends ViewController {
        final View view;
        int appeared;
        int disappeared;

        Screen(Context context) {
            super(context);
            view = new View(context);
        }

        @Override
        public View getMainView() {
            return view;
        }

        @Override
        public void viewWillAppear() {
            super.viewWillAppear();
            appeared++;
        }

        @Override
        public void viewWillDisappear() {
            super.viewWillDisappear();
            disappeared++;
        }
    }

    @Test
    public void backPopsTheSubScreenButNeverTheFirst() {
        Context context = RuntimeEnvironment.getApplication();
        NavigationViewContainer nav = new NavigationViewContainer(context);
        Screen main = new Screen(context);
        Screen sub = new Screen(context);
        nav.pushView(main, false);
        // Pushing sub hides main: main.disappeared becomes 1 and the container holds one child,
        // sub's view.
        nav.pushView(sub, true);

        assertSame(nav, sub.getNavigationController());
        assertEquals(1, nav.getChildCount());
        assertSame(sub.view, nav.getChildAt(0));
        assertEquals(1, main.disappeared);

        assertTrue(nav.goBack());
        assertEquals(1, nav.getControllers().size());
        assertSame(main.view, nav.getChildAt(0));
        // Main appeared once on its own push and again when sub was popped, hence 2.
        assertEquals(2, main.appeared);
        assertEquals(1, sub.disappeared);
        // Popping a controller detaches it from the container.
        assertNull(sub.getNavigationController());

        // With only main left, goBack returns false and main stays shown.
        assertFalse(nav.goBack());
        assertSame(main.view, nav.getChildAt(0));
    }
}
