/*
 * Checks that DeviceFingerprint joins exactly five dash-separated parts, with a dash inside a
 * value turned into an underscore so that splitting on "-" gives the parts back.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceFingerprintTest {

    @Test
    public void hasFivePartsEvenWhenAValueHoldsADash() {
        ShadowBuild.setModel("SM-G991B");
        String fp = new DeviceFingerprint(RuntimeEnvironment.getApplication()).getFingerprint();
        String[] parts = fp.split("-");
        assertEquals(5, parts.length);
        // The model is the third part, at index 2, and its own dash appears there as an
        // underscore.
        assertEquals("SM_G991B", parts[2]);
    }
}
