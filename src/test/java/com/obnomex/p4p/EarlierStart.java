/*
 * Runs one full start of the main activity against the content server, so that a test's own start
 * can find what it left on the device. It waits for a fresh server state with status code 1 that
 * is no longer loading, then drains the task executor, tears the activity down and clears the
 * in-memory state.
 */
package com.obnomex.p4p;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.testing.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A start of the app before the one a test tries, against the local content server. */
final class EarlierStart {
    private EarlierStart() {
    }

    /**
     * Starts the app until it shows the server's state, then ends its process: the app's state is
     * gone, what the start stored (cache, in-app messages) stays on the device.
     */
    static void run() throws InterruptedException {
        AppHost.hostDevice();
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> App.get().getState() != null && App.get().getState().getStatusCode() == 1
                && !App.get().getState().isLoading());
        // Waiting for the executor ensures that what the start writes to the device is complete
        // before the process is ended.
        AppHost.awaitTasks(App.getP4PTaskExecutor());
        start.pause().stop().destroy();
        // Without this reset, the next start would reuse the old in-memory state instead of
        // starting from what was stored.
        App.get().setState(null);
    }
}
