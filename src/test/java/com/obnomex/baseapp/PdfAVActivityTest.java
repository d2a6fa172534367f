/*
 * A single test follows an article from the missing-document dialog to playback. Confirming the
 * dialog starts PdfActivity, which starts PdfAVActivity by itself. Then three things are checked:
 * the article view's web view holds the title and text, the media service AppHost delivers holds
 * the issue's audio list under category 101, and the play and pause buttons drive the session seen
 * through MediaControllerCompat. Each activity is built by Robolectric from the intent its
 * predecessor started. SessionTransport's shadows are active for the whole class.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.obnomex.audio.content.JsonAudioItem;
import com.obnomex.audio.content.PersistentContentManager;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.baseapp.audio.MMMediaBrowserService;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.testing.AppHost;
import com.obnomex.testing.SessionTransport;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.berlinerzeitung.areader.R;

/**
 * An article of an issue that is not on the device yet (as a search hit opens it): the issue is
 * downloaded, the reader opens on it and shows the article in the article view, whose page holds
 * the article's title and text from the issue's media.json. The issue's audio list reaches the
 * media service, and the article's audio plays from the article view and pauses from the mini player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionTransport.Session.class, SessionTransport.Controller.class, SessionTransport.Controls.class})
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
    public void articleOfADownloadedIssueShowsItsTitleAndTextAndPlaysItsAudio() throws Exception {
        AppHost.hostDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> App.get().getState() != null && App.get().getState().getCatalog() != null
                && App.get().abo() != null);
        Issue issue = App.get().getState().getCatalog().findIssue(101);

        // The article id goes along with the issue, so the reader opened by the positive button
        // goes straight on to that article's view, as the second awaitStarted expects.
        main.showDocumentMissingDialog(issue, "A101-1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent reader = AppHost.awaitStarted(main, PdfActivity.class);

        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, reader).setup().get();
        // The test does not tap the page; PdfActivity starts the article view itself after setup.
        Intent article = AppHost.awaitStarted(pdf, PdfAVActivity.class);

        PdfAVActivity av = Robolectric.buildActivity(PdfAVActivity.class, article).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = findWebView(av.getWindow().getDecorView());
        assertNotNull("no article page", page);
        // The HTML is what was last loaded into the web view with a base URL; each assert prints
        // it on failure.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Neuer Wasserturm am Stadtrand eröffnet"));
        assertTrue(html, html.contains("Der Wasserturm versorgt künftig drei Bezirke."));

        // The media service gets the issue's audio list, which opening the issue asked for: the
        // items of its two articles with audio, with their texts.
        MMMediaBrowserService service = AppHost.deliverServiceStarts();
        PersistentContentManager content = (PersistentContentManager) service.getContentManager();
        // The audio list arrives after the service start, so the test waits until category 101 has
        // items.
        AppHost.waitFor(() -> content.getItemsForCategory(101) != null);
        List<JsonAudioItem> audio = content.getItemsForCategory(101);
        assertEquals(2, audio.size());
        // Items follow article order, A101-1 then A101-3; A101-2 is not among them.
        assertEquals("A101-1", audio.get(0).getMediaId());
        assertEquals("Neuer Wasserturm am Stadtrand eröffnet", audio.get(0).getTitle().toString());
        assertEquals("A101-3", audio.get(1).getMediaId());
        assertEquals("Ruderregatta auf der Spree", audio.get(1).getTitle().toString());

        // The article's audio (2 s), half heard before, plays from the article view at 1 s; the
        // main screen's mini player shows it and pauses it.
        av.getSharedPreferences("prefs", 0).edit()
                .putString("prefs_playback_progress", "[{\"id\":\"A101-1\",\"progress\":0.5}]").commit();
        // The progress is stored before the play tap, so playback starts halfway through the item:
        // 0.5 of 2 s gives 1000 ms. That is why the position check below accepts 1000 up to, but
        // not including, 2000.
        View play = av.findViewById(R.id.pdfOverlaySpeechPlayBtn);
        AppHost.waitFor(play::isEnabled);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The play tap shows the fragment tagged playerMobileDataUsageDialog, and only its
        // Continue button lets playback go on; the playing state is checked after that click.
        DialogFragment mobileData = (DialogFragment) av.getSupportFragmentManager().findFragmentByTag("playerMobileDataUsageDialog");
        mobileData.getDialog().findViewById(R.id.p4p_audio_mobileDataUsage_ContinueButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(av);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        long position = BaseMediaBrowserService.getPlayer().getPosition();
        assertTrue("at " + position, position >= 1000 && position < 2000);
        // The pause button is looked up in MainActivity, so the main screen's mini player is
        // checked while the article view is open.
        View pause = main.findViewById(R.id.p4p_audio_pauseButton);
        assertTrue(pause.isShown());
        pause.performClick();
        // The pause reaches the session asynchronously, so the test waits for the controller to
        // report PAUSED.
        AppHost.waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);

        // The article view opened again with the audio loaded: it connects to the session before
        // the audio list comes, and offers the audio once the list is there.
        PdfAVActivity again = Robolectric.buildActivity(PdfAVActivity.class, article).setup().get();
        // Built from the same intent, so it opens on A101-1 again. It must hold a media controller
        // before deliverServiceStarts hands the list over, which gives the order the comment above
        // describes.
        AppHost.waitFor(() -> MediaControllerCompat.getMediaController(again) != null);
        AppHost.deliverServiceStarts();
        AppHost.waitFor(again.findViewById(R.id.pdfOverlaySpeechPlayBtn)::isEnabled);
    }

    /** The article page: the web view that is shown. */
    private static WebView findWebView(View view) {
        // Depth-first over the view tree: the first shown WebView is returned and hidden ones are
        // passed over. When none is shown the result is null, which the caller's assertNotNull
        // reports as "no article page".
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
