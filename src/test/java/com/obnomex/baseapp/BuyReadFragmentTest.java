/*
 * Takes a signed-in user with no subscription to the buy screen of issue 102. The app is started
 * past boarding, the test waits for the app-init event, signs in through the server's SSO login
 * form and validates that session with SsoEntitlementCheck. The store has a price for the
 * single-issue product only, so the screen has to list exactly one option at that price. Clicking
 * that option grants no access and leaves the read button hidden.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.testing.AppHost;

import de.berlinerzeitung.areader.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import lib.core.payment.store.StoreAdapter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The buy screen against the local content server and the billing stand-in: it offers the single
 * issue at the store's price, and a purchase the store does not complete opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyReadFragmentTest {
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // base is the server's base URL ending in a slash, since "sso/login" is appended to it
        // directly.
        base = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // All ExternalAbo entries are removed before the server stops, so the sign-in made in the
        // test does not stay in ExternalAbo.getAll for later classes.
        for (ExternalAbo abo : ExternalAbo.getAll()) {
            abo.remove();
        }
        AppHost.stopServer();
    }

    /** Signs in on the SSO login page as the page's form does; the session from its redirect. */
    private static String ssoSession(String login, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "sso/login").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Login and password go into the body unencoded, so they must not contain & or =.
            out.write(("login=" + login + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        // "/done?a=1&session_id=s42&b=2" yields "s42"; if session_id is missing, the whole
        // Location comes back unchanged.
        return location.replaceAll(".*[?&]session_id=([^&]*).*", "$1");
    }

    @Test
    public void anUncompletedPurchaseOfferedAtTheStorePriceOpensNothing() throws Exception {
        AppHost.hostDevice();
        // a user past the first start's boarding
        MMApp.get().setBoardingDone(true);
        List<Object> initDone = new ArrayList<>();
        EventListener listener = (name, data) -> initDone.add(data);
        // The listener is registered before the activity is built, so an init event sent during
        // setup is not missed.
        EventBus.register("evAppInitDone", listener);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> !initDone.isEmpty());
        // the buy screen is for signed-in users; this one has no subscription
        SsoEntitlementCheck login = new SsoEntitlementCheck(ssoSession("gast@example.org", "gast-1002"),
                "SUB-1002", "Gustav Gast", "gast@example.org");
        assertEquals(ExternalAbo.Result.VALID, login.validate());
        Issue issue = App.get().getState().getCatalog().findIssue(102);
        // The issue is confirmed unreadable first, so any access later would have come from the
        // purchase.
        assertFalse(MMApp.get().hasDocAccess(issue));
        // Only this product gets a price, which is why exactly one option is expected below.
        StoreAdapter.setTestPrice("areader.issue", 0.79, "EUR");

        activity.showBuyFragment(issue);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFullscreenFragment() instanceof BuyReadFragment);
        View screen = activity.getCurrentFullscreenFragment().getView();
        ViewGroup options = screen.findViewById(R.id.buyPurchaseOptionsContainer);
        // Options appear only after the store answers, hence the wait before counting them.
        AppHost.waitFor(() -> options.getChildCount() > 0);
        // only the single issue has a store price: it is the one option, at that price
        assertEquals(1, options.getChildCount());
        View item = options.getChildAt(0);
        // The expected string uses the same default-locale currency format with EUR, so the check
        // holds in any test locale.
        NumberFormat price = NumberFormat.getCurrencyInstance();
        price.setCurrency(Currency.getInstance("EUR"));
        assertEquals(price.format(0.79), ((TextView) item.findViewById(R.id.buyItemPrice)).getText().toString());

        item.performClick();
        // Idling runs whatever the click posted before access is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MMApp.get().hasDocAccess(issue));
        // Both the app-level access check and the subscription's issue check have to stay false.
        assertFalse(App.get().abo().hasIssueAccess(issue));
        // the screen stays a buy screen
        assertEquals(View.GONE, screen.findViewById(R.id.buyReadBtn).getVisibility());
    }
}
