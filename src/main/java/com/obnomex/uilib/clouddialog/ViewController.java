/*
 * Base class for a screen held by NavigationViewContainer. The container sets navigationController
 * while the screen is on its stack and calls the view* hooks around each push and pop.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.view.View;

/**
 * One screen of a NavigationViewContainer: it gives its view and hears when it is shown or
 * covered. Subclasses that override the view* methods call super.
 */
public abstract class ViewController {

    private final Context context;
    /**
     * Set and cleared only by NavigationViewContainer, on push and pop.
     */
    NavigationViewContainer navigationController;

    public ViewController(Context context) {
        this.context = context;
    }

    public abstract View getMainView();

    /** The container that shows this screen; null while it is not on one. */
    public NavigationViewContainer getNavigationController() {
        return navigationController;
    }

    public Context getContext() {
        return context;
    }

    /** Before the view is shown: pushed, or uncovered by a pop. */
    public void viewWillAppear() {
    }

    /** Once the view is shown, after any animation. */
    public void viewDidAppear() {
    }

    /** Before the view is covered by a push or taken away by a pop. */
    public void viewWillDisappear() {
    }
}
