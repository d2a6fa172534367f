/*
 * Checks that an IndicatorSeekBar with ticks snaps a set progress to the nearest tick and reports
 * both values to its listener.
 */
package com.warkiz.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IndicatorSeekBarTest {

    @Test
    public void progressSnapsToNearestTick() {
        IndicatorSeekBar bar = new IndicatorSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(100);
        bar.setTickCount(5);
        final SeekParams[] seen = new SeekParams[1];
        bar.setOnSeekChangeListener(params -> seen[0] = params);

        // Five ticks over 0 to 100 sit 25 apart (0, 25, 50, 75, 100); 65 is nearer 75 than 50, and
        // 75 is tick index 3.
        bar.setProgress(65);

        assertEquals(75, bar.getProgress());
        assertEquals(3, seen[0].thumbPosition);
        assertEquals(75, seen[0].progress);
    }
}
