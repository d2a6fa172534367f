/*
 * Drives the settings flows of MainActivity under AccountTestApp, whose couponCodes list records
 * each code that reached the coupon request. redeem inflates the coupon layout on its own and
 * passes its EditText to the settings fragment. latestDialogMessage reads back the newest
 * AlertDialog for comparison with the app's strings. The other tests open the regions screen, an
 * in-app web page and the login screen, idling the main looper after each step so posted work and
 * fragment transactions run.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obnomex.testing.AppHost;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.berlinerzeitung.areader.R;

/**
 * The settings: redeeming a coupon code (only codes of 8 characters or more reach the server), and
 * the regions screen, web pages and login they open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTestApp.class)
public class SettingsCouponTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // the audio player's media service is not run here
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MediaBrowserService.SERVICE_INTERFACE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The layout has no parent; it only supplies a real EditText holding the code for redeemCoupon
     * to read.
     */
    private void redeem(String code) {
        View screen = LayoutInflater.from(activity).inflate(R.layout.sett_redeem_coupon, null);
        EditText edit = screen.findViewById(R.id.couponRedeemAboCodeEdit);
        edit.setText(code);
        activity.getSettingsFragment().redeemCoupon(edit);
    }

    private String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no dialog has been shown, so the polling loop keeps waiting.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void codeShorterThanEightCharactersIsRefusedWithoutARequest() {
        // Seven characters, one below the minimum of eight.
        redeem("ABCDEFG");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.gutschein_code_failed_too_short), latestDialogMessage());
        assertTrue(AccountTestApp.couponCodes.isEmpty());
    }

    @Test
    public void codeOfEightCharactersIsAskedForAndAnUnknownOneRefused() throws Exception {
        String refused = activity.getString(R.string.gutschein_code_failed);

        redeem("ABCDEFGH");
        // The answer arrives asynchronously: up to 500 rounds of 10 ms, about five seconds, idling
        // the main looper each round so the refusal dialog can be posted.
        for (int i = 0; i < 500 && !refused.equals(latestDialogMessage()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one request, carrying the code unchanged.
        assertEquals(Collections.singletonList("ABCDEFGH"), AccountTestApp.couponCodes);
        assertEquals(refused, latestDialogMessage());
    }

    @Test
    public void backOnTheRegionsScreenOfTheSettingsClosesIt() {
        activity.showRegionsFragment(false);
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.getCurrentFullscreenFragment() instanceof RegionsFragment);
    }

    @Test
    public void mailLinkOfASettingsPageWithoutAMailAppLeavesThePageOpen() {
        activity.showInappWebView("<a href=\"mailto:leserservice@example.org\">Leserservice</a>");
        shadowOf(Looper.getMainLooper()).idle();
        InAppWebViewFragment page = (InAppWebViewFragment) activity.getCurrentFullscreenFragment();
        // the device has no mail app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // true means the web view does not load the mailto link itself, so the page stays open
        // even though no app can take it.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(page.webView, "mailto:leserservice@example.org"));
    }

    @Test
    public void loginRedirectWithoutASessionHidesTheProgressAgain() {
        AppHost.setOnline(true);
        activity.showLoginFragment(false);
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login = (LoginFragment) activity.getCurrentFullscreenFragment();

        // the user cancels on the SSO page, which redirects without a session
        login.processEmailLoginRequest("bzepaper:auth-response?error=access_denied");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, login.progressView.getVisibility());
    }
}
