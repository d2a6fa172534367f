/*
 * Exercises SsoEntitlementCheck against AccountTestApp, whose sessions map ties a session to a
 * subscriber, whose entitlements map gives each subscriber's entitlement list, and whose
 * ssoTrouble forces an error status. setUp loads a new state and takes issue 102 from a parsed
 * catalog to test access on. It registers the session and an entitlement for the app's
 * ssoEntitlementId, and counts "evSsoStateChanged" events. Most tests log in once through login,
 * change the server's answer, then validate again. tearDown removes every ExternalAbo so no login
 * carries into the next test.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.RegionalSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SSO login check: what each kind of answer of the entitlements server does to the login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTestApp.class)
public class SsoEntitlementCheckTest {

    /**
     * One publication, id 1, with two issues, 102 listed first.
     */
    private static final String CATALOG = "{\"publications\":[{\"id\":1,\"code\":\"DEFAULT\",\"name\":\"DEFAULT\","
            + "\"issues\":[{\"id\":102,\"date\":\"2024-05-03\"},{\"id\":101,\"date\":\"2024-05-02\"}]}]}";
    private static final String ENTITLED_UNTIL_MAY_4 = "[{\"name\":\"E-Paper\",\"identifier\":\""
            + AppConstants.current.ssoEntitlementId + "\",\"startDate\":\"2024-01-01T00:00:00\",\"endDate\":\"2024-05-04T00:00:00\"}]";

    private Issue newest;
    private final List<Object> stateEvents = new ArrayList<>();
    // The event queue holds its listeners weakly: the test keeps this one alive.
    private final EventListener stateListener = (name, data) -> stateEvents.add(name);

    @Before
    public void setUp() throws Exception {
        MMApp.get().loadSS("sso-check-test");
        newest = RegionalSettings.parse(CATALOG, "de").getPublication(1).findIssue(102);
        AccountTestApp.sessions.put("session-1", "subscriber-1");
        AccountTestApp.entitlements.put("subscriber-1", ENTITLED_UNTIL_MAY_4);
        EventBus.register("evSsoStateChanged", stateListener);
    }

    @After
    public void tearDown() {
        for (ExternalAbo abo : ExternalAbo.getAll()) {
            abo.remove();
        }
    }

    private SsoEntitlementCheck login() {
        SsoEntitlementCheck abo = new SsoEntitlementCheck("session-1", "subscriber-1", "Erika Muster", "erika@example.org");
        // Every test that uses this starts from a login the server accepted.
        assertEquals(ExternalAbo.Result.VALID, abo.validate());
        return abo;
    }

    @Test
    public void successfulAnswerLogsTheUserInAndAnnouncesIt() {
        SsoEntitlementCheck abo = login();
        // Idling the main looper before counting lets an event posted there be delivered.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MMApp.get().isUserLoggedIn());
        assertSame(abo, MMApp.get().getActiveExtAbo());
        assertTrue(MMApp.get().hasDocAccess(newest));
        assertEquals(1, stateEvents.size());
    }

    @Test
    public void clientErrorAnswerLogsOutAndTakesTheAccessAway() {
        SsoEntitlementCheck abo = login();
        // The session is no longer known to the server, which refuses it. The login event plus the
        // logout event make two.
        AccountTestApp.sessions.remove("session-1");

        assertEquals(ExternalAbo.Result.INVALID, abo.validate());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MMApp.get().isUserLoggedIn());
        assertNull(MMApp.get().getActiveExtAbo());
        assertFalse(MMApp.get().hasDocAccess(newest));
        assertEquals(2, stateEvents.size());
    }

    @Test
    public void serverErrorAnswerKeepsTheLoginAndItsEntitlement() {
        SsoEntitlementCheck abo = login();
        // Any later validate answers with status 503, so the check cannot decide and leaves the
        // login and its access as they were.
        AccountTestApp.ssoTrouble = 503;

        assertEquals(ExternalAbo.Result.FAILED_TO_CHECK, abo.validate());

        assertSame(abo, MMApp.get().getActiveExtAbo());
        assertTrue(MMApp.get().hasDocAccess(newest));
    }

    @Test
    public void unknownSessionIsNotLoggedIn() {
        // A session the server never registered.
        SsoEntitlementCheck abo = new SsoEntitlementCheck("forged", "subscriber-1", "Mallory", "m@example.org");

        assertEquals(ExternalAbo.Result.INVALID, abo.validate());

        assertFalse(MMApp.get().isUserLoggedIn());
        assertFalse(MMApp.get().hasDocAccess(newest));
    }
}
