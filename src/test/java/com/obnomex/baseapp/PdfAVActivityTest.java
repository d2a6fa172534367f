package com.obnomex.baseapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.testing.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An article of an issue that is not on the device yet (as a search hit opens it): the issue is
 * downloaded, the reader opens on it and shows the article in the article view, whose page holds
 * the article's title and text from the issue's media.json.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfAVActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void articleOfADownloadedIssueShowsItsTitleAndText() throws Exception {
        AppHost.hostDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> App.get().getState() != null && App.get().getState().getCatalog() != null);
        Issue issue = App.get().getState().getCatalog().findIssue(101);

        main.showDocumentMissingDialog(issue, "A101-1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent reader = AppHost.awaitStarted(main, PdfActivity.class);

        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, reader).setup().get();
        Intent article = AppHost.awaitStarted(pdf, PdfAVActivity.class);

        PdfAVActivity av = Robolectric.buildActivity(PdfAVActivity.class, article).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = findWebView(av.getWindow().getDecorView());
        assertNotNull("no article page", page);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Neuer Wasserturm am Stadtrand eröffnet"));
        assertTrue(html, html.contains("Der Wasserturm versorgt künftig drei Bezirke."));
    }

    /** The article page: the web view that is shown. */
    private static WebView findWebView(View view) {
        if (view instanceof WebView && view.isShown()) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
