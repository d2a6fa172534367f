/*
 * Checks that the next start shows the second in-app message, an HTML page stored on the device,
 * in the in-app web view. By then an earlier start has fetched the messages and shown the first
 * one. The server is shared through AppHost for the whole class. The test polls the activity's
 * fragments until the web view's last loaded address is the stored page, then checks the page's
 * text.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.obnomex.baseapp.InAppWebViewFragment;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server's in-app messages, one shown on each start of the app. */
@RunWith(RobolectricTestRunner.class)
public class InappMessageStartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void htmlMessageIsShownOnTheNextStart() throws Exception {
        // the earlier start fetched the messages and showed the first, a plain one
        EarlierStart.run();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        File page = new File(InappMessageManager.get().getMessageDir(), "2/index.html");
        AppHost.waitFor(() -> ("file://" + page.getAbsolutePath()).equals(shownPage(next)));
        assertTrue(Files.readString(page.toPath()).contains("Neu in der App"));
    }

    /** The address of the page the in-app web view shows, or null. */
    private static String shownPage(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments whose view is not yet created are skipped; the first in-app web view
            // fragment that has a view decides the result.
            if (f instanceof InAppWebViewFragment && f.getView() != null) {
                return shadowOf((WebView) f.getView().findViewById(R.id.webView)).getLastLoadedUrl();
            }
        }
        return null;
    }
}
