/*
 * Keeps ViewControllers in a list used as a stack, the top at the end. pushView and popView change
 * the stack and call show, which tells the controllers, attaches the new top view and removes the
 * old one, right away or after a slide. A controller's navigationController is set while it is on
 * the stack. The calls come in a fixed order: viewWillDisappear on the outgoing screen,
 * viewWillAppear on the incoming, and viewDidAppear once the old view is gone.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Collections;
import java.util.List;

/**
 * A stack of screens (ViewControllers) in one frame: a pushed screen covers the one below it
 * until it is popped. Only the top screen's view is in the frame. Animated changes slide the new
 * view in from the side it comes from.
 */
public class NavigationViewContainer extends FrameLayout {

    private static final long ANIMATION_MS = 250;

    private final List<ViewController> stack = new ArrayList<>();

    public NavigationViewContainer(Context context) {
        super(context);
    }

    public NavigationViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The screens, the first at index 0. */
    public List<ViewController> getControllers() {
        // A read-only view of the live stack, not a copy.
        return Collections.unmodifiableList(stack);
    }

    private ViewController top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void pushView(ViewController controller, boolean animated) {
        // The screen being covered is told before the new one appears.
        ViewController below = top();
        if (below != null) {
            below.viewWillDisappear();
        }
        controller.navigationController = this;
        stack.add(controller);
        show(controller, below, animated, 1);
    }

    /** Takes the top screen away; the first screen stays. */
    public void popView(boolean animated) {
        // With no screen or one screen there is nothing to uncover, so the call does nothing.
        if (stack.size() < 2) {
            return;
        }
        ViewController top = stack.remove(stack.size() - 1);
        top.viewWillDisappear();
        top.navigationController = null;
        show(top(), top, animated, -1);
    }

    /** Pops the top screen if there is one above the first; false when there is none. */
    public boolean goBack() {
        if (stack.size() < 2) {
            return false;
        }
        popView(true);
        return true;
    }

    /** direction 1 slides the new view in from the right, -1 from the left. */
    private void show(final ViewController controller, ViewController previous, boolean animated, int direction) {
        final View view = controller.getMainView();
        final View old = previous != null ? previous.getMainView() : null;
        controller.viewWillAppear();
        // The view is taken off any parent first, because a view can have only one parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Added last, so the frame draws it above the outgoing view during the slide.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int width = getWidth();
        // No slide when it is not wanted, when the frame has no width yet (not laid out), or when
        // there is nothing to replace.
        if (!animated || width == 0 || old == null) {
            if (old != null) {
                removeView(old);
            }
            controller.viewDidAppear();
            return;
        }
        // Example at width 1080: a push starts the new view at 1080 and moves the old one to
        // -1080; a pop starts at -1080 and moves the old one to 1080.
        view.setTranslationX(direction * width);
        view.animate().translationX(0).setDuration(ANIMATION_MS);
        old.animate().translationX(-direction * width).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                removeView(old);
                // The removed view is put back at 0, so it sits in place when it is shown again
                // later, e.g. uncovered by a pop.
                old.setTranslationX(0);
                controller.viewDidAppear();
            }
        });
    }
}
