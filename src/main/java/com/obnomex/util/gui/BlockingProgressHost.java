/*
 * A two-call contract for showing and hiding a modal progress indicator.
 */
package com.obnomex.util.gui;

/**
 * Shows and hides a progress indicator that blocks input while work runs.
 */
public interface BlockingProgressHost {

    void showBlockingProgressDialog();

    void hideBlockingProgressDialog();
}
