/*
 * Checks TextAssetManager's persisted texts, stored by name with a date and an optional session.
 * Stored text survives a new instance on the same context; an update is due when the text is
 * missing, the offered date is later or the session differs; remove drops the text.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextAssetManagerTest {

    private TextAssetManager assets;

    @Before
    public void setUp() {
        assets = new TextAssetManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedTextIsKeptAcrossInstances() {
        // Stored with date 1000 and no session, then read through a second instance, so the text
        // has to be persisted and not only held in memory.
        assets.store("impressum.html", "<p>Impressum</p>", new Date(1000), null);
        assertEquals("<p>Impressum</p>", new TextAssetManager(RuntimeEnvironment.getApplication()).getText("impressum.html"));
    }

    @Test
    public void updateIsDueOnlyForAMissingOrNewerText() {
        assertTrue(assets.needsUpdate("privacy.html", new Date(1000)));
        assets.store("privacy.html", "text", new Date(1000), null);
        assertFalse(assets.needsUpdate("privacy.html", new Date(1000)));
        // Dates equal to or older than the stored 1000 need no update; only 2000 does.
        assertFalse(assets.needsUpdate("privacy.html", new Date(500)));
        assertTrue(assets.needsUpdate("privacy.html", new Date(2000)));
    }

    @Test
    public void updateIsDueForAnotherSession() {
        assets.store("NORMAL_MESSAGE", "hi", new Date(1000), "s1");
        assertFalse(assets.needsUpdate("NORMAL_MESSAGE", new Date(1000), "s1"));
        // The same date with session s2 instead of s1 makes the update due.
        assertTrue(assets.needsUpdate("NORMAL_MESSAGE", new Date(1000), "s2"));
    }

    @Test
    public void failedFetchKeepsTheFormerText() {
        assets.store("faq", "old", new Date(1000), null);
        // A null text with a newer date keeps "old" and does not record 2000, so the update stays
        // due.
        assets.store("faq", null, new Date(2000), null);
        assertEquals("old", assets.getText("faq"));
        assertTrue(assets.needsUpdate("faq", new Date(2000)));
    }

    @Test
    public void removeDropsTheText() {
        assets.store("EOL_MESSAGE", "bye", new Date(1000), "s");
        assets.remove("EOL_MESSAGE");
        assertNull(assets.getText("EOL_MESSAGE"));
    }
}
