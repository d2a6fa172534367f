/*
 * Checks that RenderCache.init, given a root folder, empties the .render folder under it,
 * subfolders included, that an earlier run left behind.
 */
package com.obnomex.util.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RenderCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void initEmptiesRendersOfAnEarlierRun() throws Exception {
        File dir = new File(tmp.getRoot(), ".render/page1");
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "tile.png").createNewFile());
        RenderCache.init(RuntimeEnvironment.getApplication(), tmp.getRoot());
        // The .render folder itself is kept and lists no entries; a deleted folder would make list
        // return null.
        assertEquals(0, new File(tmp.getRoot(), ".render").list().length);
    }
}
