/*
 * One long test drives the reader on the free issue 101. openFreeIssue downloads the issue and
 * builds PdfActivity from the intent MainActivity started. Private steps then do the rest in
 * order: tap the first page, send the page mail, use the ressort panel and the index grid,
 * relaunch the reader for articles, load the ressorts slowly through SlowRessorts, and check the
 * article view across two issues and a recreation. The steps share the running app and must keep
 * their order; the last step takes the PdfAVActivity returned by the one before it. Tap positions
 * are page fractions that tap maps to view pixels; the HTML5 test runs with a bare Application.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.content.ContentResolver;
import com.obnomex.p4p.model.Issue;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * The reader on the free issue 101, downloaded and opened from the app: its title's date, taps on
 * its first page (articles, the HTML5 article, links, the space beside them), its page mail, its ressort panel
 * and the button of the index grid; launches that open an article, and the article view it opens.
 * One test, since the app starts once in a JVM; the HTML5 article view's test needs no app.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfActivityPageTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void pageTapsRessortPanelAndIndexGrid() throws Exception {
        AppHost.hostDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfActivity pdf = openFreeIssue(main);
        // The title ends in the issue's date as day.month.year, with a space before it.
        assertTrue(pdf.getPdfTitle(), pdf.getPdfTitle().endsWith(" 02.05.2024"));
        tapsOnThePageOpenItsArticlesAndLinksOrElseToggleTheOverlay(pdf);
        pageMailNamesTheEditionByItsTitle(pdf);
        ressortPanelListsTheIssuesRessortsAndGoesToTheirPages(pdf);

        pdf.findViewById(R.id.pdfOverlayThumbGridBtn).performClick();
        AppHost.awaitStarted(pdf, PdfIndexActivity.class);

        eachLaunchOpensTheArticleItAsksFor(main);
        ressortPanelOpenedEarlyListsTheRessortsOnceBuilt(main);
        articleViewRecreatedStaysOnTheArticleTheUserGoesTo(articleViewShowsTheImagesOfItsOwnIssue(main));
    }

    private static PdfActivity openFreeIssue(MainActivity main) throws Exception {
        AppHost.waitFor(() -> App.get().getState() != null && App.get().getState().getCatalog() != null
                && App.get().abo() != null);
        Issue issue = App.get().getState().getCatalog().findIssue(101);
        App.get().downloadDoc(issue);
        AppHost.waitFor(() -> App.get().getZipDirForDoc(issue).getState() == 3);
        main.openPdf(issue, 0, false);
        Intent reader = AppHost.awaitStarted(main, PdfActivity.class);
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, reader).setup().get();
        // Both the PDF library and the ressorts must be ready, because the later steps tap the
        // page and open the ressort panel on this same activity.
        AppHost.waitFor(() -> pdf.getPdfLib() != null && pdf.mResorts != null);
        return pdf;
    }

    private static void tapsOnThePageOpenItsArticlesAndLinksOrElseToggleTheOverlay(PdfActivity pdf) throws Exception {
        // Child 0 of the page fragment's view is the page image; tap reads its drawable and matrix
        // from there.
        ViewGroup page = (ViewGroup) firstPage(pdf).getView();
        ImageView img = (ImageView) page.getChildAt(0);
        // tap scales by the drawable's size and uses the view's left edge, so the image must be
        // drawn and laid out first.
        AppHost.waitFor(() -> img.getDrawable() != null && img.getWidth() > 0);
        RectF article = area(pdf, "A101-1"), withLink = area(pdf, "A101-2"), html5 = area(pdf, "H101-1");
        // The overlay's state before the taps: taps on items must leave it as it is, and only the
        // empty tap below flips it.
        boolean overlay = pdf.getOverlayController().isOverlayVisible();

        tap(page, article.centerX(), article.centerY());
        Intent av = AppHost.awaitStarted(pdf, PdfAVActivity.class);
        // The article view gets the page's media as a JSON array plus the index of the chosen
        // item; that item's id names the tapped article.
        JSONArray items = new JSONArray(av.getStringExtra("pdfMediaJson"));
        assertEquals("A101-1", items.getJSONObject(av.getIntExtra("pdfSelectedMediaIdx", -1)).getString("id"));

        // The HTML5 item is tapped just inside its top edge, 0.01 of the page height down, away
        // from its link at the bottom.
        tap(page, html5.centerX(), html5.top + 0.01f);
        Intent html = AppHost.awaitStarted(pdf, PdfHTML5Activity.class);
        assertTrue(html.getStringExtra("EXTRA_URI"), html.getStringExtra("EXTRA_URI").endsWith("html5/H101-1.html"));

        // a link is an article's last line; the app info lists the first for the outside browser
        tap(page, withLink.centerX(), withLink.bottom - 0.005f);
        // The first link leaves the app as a plain ACTION_VIEW intent, read from the shadow; the
        // second, from the HTML5 item, opens InappBrowserActivity instead.
        Intent external = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.example.org/lesenacht", external.getDataString());
        tap(page, html5.centerX(), html5.bottom - 0.005f);
        assertEquals("https://www.example.org/rundflug",
                AppHost.awaitStarted(pdf, InappBrowserActivity.class).getDataString());
        assertEquals(overlay, pdf.getOverlayController().isOverlayVisible());

        // A tap centred at 97% of the page height is taken to miss every item, so it toggles the
        // overlay.
        tap(page, 0.5f, 0.97f);
        assertNotEquals(overlay, pdf.getOverlayController().isOverlayVisible());
    }

    private static void pageMailNamesTheEditionByItsTitle(PdfActivity pdf) throws Exception {
        pdf.findViewById(R.id.pdfOverlayShareBtn).performClick();
        pdf.findViewById(R.id.pdfSharePageByEmailBtn).performClick();
        // Polls up to 600 rounds of 50 ms, about 30 s, idling the main looper each round until a
        // chooser is started. Any other started intent is taken and dropped.
        for (int i = 0; i < 600; i++) {
            Intent next = shadowOf(pdf).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) {
                // The mail is the intent wrapped in the chooser's EXTRA_INTENT; its subject names
                // page 1 and the edition by its title.
                Intent mail = next.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("Seite 1 aus der Ausgabe Hauptausgabe", mail.getStringExtra(Intent.EXTRA_SUBJECT));
                return;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("page mail not sent");
    }

    private static void ressortPanelListsTheIssuesRessortsAndGoesToTheirPages(PdfActivity pdf) {
        pdf.findViewById(R.id.pdfRessortToggleBtn).performClick();
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.pdfRessortContainer).getVisibility());
        ListView list = pdf.findViewById(R.id.pdfResortList);
        Adapter ressorts = list.getAdapter();
        // Two ressorts, Berlin first and Sport second.
        assertEquals(2, ressorts.getCount());
        assertEquals("Berlin", name(ressorts.getView(0, null, list)).getText().toString());
        TextView sport = name(ressorts.getView(1, null, list));
        assertEquals("Sport", sport.getText().toString());

        // Sport starts on raw page index 1, so the click turns there and closes the panel.
        sport.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] {1}, pdf.getCurrRawPageIdx());
        assertEquals(View.GONE, pdf.findViewById(R.id.pdfRessortContainer).getVisibility());
    }

    private static Fragment firstPage(PdfActivity pdf) {
        for (Fragment f : pdf.getSupportFragmentManager().getFragments()) {
            // Only the fragment of page index 0 counts; fragments of other pages may be held by
            // the manager too.
            if (f instanceof PdfPageFragment && ((PdfPageFragment) f).getPageIndex() == 0) {
                return f;
            }
        }
        throw new AssertionError("first page not shown");
    }

    private static RectF area(PdfActivity pdf, String id) {
        return item(pdf, id).getArea();
    }

    private static ContentResolver.MediaItem item(PdfActivity pdf, String id) {
        // Items are matched by the "id" of their media JSON, among page 0's media only; an id not
        // found fails with its name.
        for (ContentResolver.MediaItem item : pdf.getPdfMediaForPage(0)) {
            if (id.equals(item.getMediaJson().optString("id"))) {
                return item;
            }
        }
        throw new AssertionError(id + " not on the first page");
    }

    /** A tap on the shown page at (x, y), as fractions of the page. */
    private static void tap(ViewGroup page, float x, float y) {
        ImageView img = (ImageView) page.getChildAt(0);
        // Page fractions become drawable pixels first, then the image matrix maps them into view
        // coordinates; for a 1000 by 1400 drawable, (0.5, 0.97) becomes (500, 1358) before the
        // matrix.
        float[] p = {x * img.getDrawable().getIntrinsicWidth(), y * img.getDrawable().getIntrinsicHeight()};
        img.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        // x is offset by the image's left edge within the page group. A down and an up at the same
        // point, 50 ms apart, make one tap, and idling runs what the tap posted.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, img.getLeft() + p[0], p[1], 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, img.getLeft() + p[0], p[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView name(View ressortItem) {
        return ressortItem.findViewById(R.id.pdfResortNameText);
    }

    /**
     * Each launch of the reader for an article (a search hit, a bookmark) opens that article, also
     * after an earlier launch opened one.
     */
    private static void eachLaunchOpensTheArticleItAsksFor(MainActivity main) throws Exception {
        Issue issue = App.get().getState().getCatalog().findIssue(101);
        // Two launches in a row: the second asks for A101-3 after A101-1 was opened, so a reader
        // that kept the first article fails the second check.
        assertEquals("A101-1", autoOpenedArticle(main, issue, "A101-1"));
        assertEquals("A101-3", autoOpenedArticle(main, issue, "A101-3"));
    }

    private static String autoOpenedArticle(MainActivity main, Issue issue, String articleId) throws Exception {
        main.openPdf(issue, articleId);
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, AppHost.awaitStarted(main, PdfActivity.class)).setup().get();
        Intent av = AppHost.awaitStarted(pdf, PdfAVActivity.class);
        // If pdfSelectedMediaIdx is missing, -1 comes back and getJSONObject(-1) throws, which
        // fails the test.
        return new JSONArray(av.getStringExtra("pdfMediaJson")).getJSONObject(av.getIntExtra("pdfSelectedMediaIdx", -1)).getString("id");
    }

    /** The ressort panel opened while the ressorts are still being built lists them once built. */
    private static void ressortPanelOpenedEarlyListsTheRessortsOnceBuilt(MainActivity main) throws Exception {
        main.openPdf(App.get().getState().getCatalog().findIssue(101), 0, false);
        // The intent addressed to PdfActivity is built as SlowRessorts, so ressort loading blocks
        // until the latch is released.
        SlowRessorts pdf = Robolectric.buildActivity(SlowRessorts.class, AppHost.awaitStarted(main, PdfActivity.class)).setup().get();
        AppHost.waitFor(() -> pdf.getOverlayController() != null);
        View toggle = pdf.findViewById(R.id.pdfRessortToggleBtn);
        // This click comes while the loader still waits on the latch, so mResorts is still null.
        toggle.performClick();

        // Releasing the latch lets the loader read the pages and build the ressorts.
        pdf.building.countDown();
        AppHost.waitFor(() -> pdf.mResorts != null);
        // The panel is closed and opened again after the ressorts exist; the list must then hold
        // both.
        toggle.performClick();
        toggle.performClick();
        assertEquals(2, ((ListView) pdf.findViewById(R.id.pdfResortList)).getCount());
    }

    /** A reader whose ressort loader waits for the test before it reads the pages. */
    public static class SlowRessorts extends PdfActivity {
        /**
         * Counted down once, by the test; until then every call of getAllPdfRawPages off the main
         * thread waits.
         */
        final CountDownLatch building = new CountDownLatch(1);

        @Override
        public PdfPage[] getAllPdfRawPages() {
            // Calls on the main thread pass at once, so only the background loader waits and the
            // UI is free to handle the early toggle.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    building.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting fails the test as an AssertionError.
                    throw new AssertionError(e);
                }
            }
            return super.getAllPdfRawPages();
        }
    }

    /** The article view opened after one of another issue shows the images of its own issue. */
    private static PdfAVActivity articleViewShowsTheImagesOfItsOwnIssue(MainActivity main) throws Exception {
        // Issue 401 is downloaded and one of its articles opened first, so the next article view
        // follows one of another issue.
        Issue leaflet = App.get().getState().getCatalog().findIssue(401);
        App.get().downloadDoc(leaflet);
        AppHost.waitFor(() -> App.get().getZipDirForDoc(leaflet).getState() == 3);
        articleView(main, leaflet, "A401-1");

        PdfAVActivity av = articleView(main, App.get().getState().getCatalog().findIssue(101), "A101-1");
        // The web view of the activity's article fragment; other fragments are skipped.
        WebView page = ((PdfArticleViewActivity.ArticleFragment) av.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PdfArticleViewActivity.ArticleFragment).findFirst().get()).getArticleWebView();
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The image path must lie under the media directory named by this article view's own
        // intent, the one of issue 101; a path left over from 401 would not match.
        File image = new File(av.getIntent().getStringExtra("pdfMediaDirPath"), "images/A101-1.png");
        // The file URL is searched for as a quoted JSON string, the form the page's HTML holds it
        // in.
        assertTrue(html, html.contains(JSONObject.quote("file://" + image.getAbsolutePath())));
        return av;
    }

    /** The article view the reader of the downloaded issue opens for an article of its first page. */
    private static PdfAVActivity articleView(MainActivity main, Issue issue, String articleId) throws Exception {
        main.openPdf(issue, 0, false);
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, AppHost.awaitStarted(main, PdfActivity.class)).setup().get();
        AppHost.waitFor(() -> pdf.getPdfLib() != null);
        // onPdfMediaClick gets the single item directly instead of a tap, so the page needs no
        // layout.
        pdf.onPdfMediaClick(Collections.singletonList(item(pdf, articleId)));
        PdfAVActivity av = Robolectric.buildActivity(PdfAVActivity.class, AppHost.awaitStarted(pdf, PdfAVActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return av;
    }

    /**
     * The article view, recreated on its second article, stays on the article the user goes to
     * when the user leaves and comes back.
     */
    private static void articleViewRecreatedStaysOnTheArticleTheUserGoesTo(PdfAVActivity av) {
        Bundle saved = new Bundle();
        // artIdx 1 in the saved state makes the recreated view start on the second article.
        saved.putInt("artIdx", 1);
        ActivityController<PdfArticleViewActivity> view = Robolectric.buildActivity(PdfArticleViewActivity.class,
                new Intent(av.getIntent()).setClass(av, PdfArticleViewActivity.class)).setup(saved);
        ViewPager pager = view.get().findViewById(R.id.pdfArticleViewPager);
        assertEquals(1, pager.getCurrentItem());

        view.get().setCurrentPage(0);
        // A full stop and restart without recreation; the pager must keep page 0 and not return to
        // the saved index 1.
        view.pause().stop().restart().start().resume();
        assertEquals(0, pager.getCurrentItem());
    }

    /** A link in an HTML5 article that no app on the device opens leaves the article shown. */
    @Test
    @Config(application = Application.class)
    public void html5LinkThatNoAppOpensLeavesTheArticle() {
        // Config gives a bare Application, so neither the app init nor the server is involved; the
        // URI points into the files directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "html5/H101-1.html");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfHTML5Activity.class)
                .putExtra("EXTRA_URI", Uri.fromFile(file).toString());
        PdfHTML5Activity html = Robolectric.buildActivity(PdfHTML5Activity.class, intent).setup().get();
        WebView web = html.findViewById(R.id.webView);
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, as on a device with no app for the link's scheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The client handles the whatsapp link itself by returning true, and the activity keeps
        // showing the article.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whatsapp://send?text=Hallo"));
        assertFalse(html.isFinishing());
    }
}
