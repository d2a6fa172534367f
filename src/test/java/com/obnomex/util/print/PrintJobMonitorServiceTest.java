/*
 * Checks that PrintJobMonitorService, started with no print job, stops itself once GRACE_MS has
 * passed on the main looper.
 */
package com.obnomex.util.print;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintJobMonitorServiceTest {

    @Test
    public void stopsItselfWhenNoJobShowsUpWithinTheGraceTime() {
        PrintJobMonitorService service = Robolectric.buildService(PrintJobMonitorService.class).create().startCommand(0, 1).get();
        // Idles until 3 s before the grace time ends; the service must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PrintJobMonitorService.GRACE_MS - 3000));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // 5 s more goes 2 s past the grace time, so the stop must have happened by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
