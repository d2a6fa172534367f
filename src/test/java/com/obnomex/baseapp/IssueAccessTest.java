/*
 * Each test sets up one of three cases and asks MMApp.hasDocAccess about issues of the catalog the
 * app loaded from a ContentServer: a login, a purchase, or neither. The server is started once for
 * the class. startServer copies the stub data to a temporary folder, writes users.json with three
 * accounts and their sessions, and points the app at the server through a system property. setUp
 * then inits the app and keeps the first AppState that is not restored. tearDown removes every
 * ExternalAbo, so no purchase or login carries into the next test.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.Catalog;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.RegionalSettings;
import com.obnomex.testing.AppHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

/**
 * Who may open an issue of the catalog the local content server gives the app (MMApp.hasDocAccess,
 * as the buy screen and the reader ask): a free issue anyone, a bought issue its buyer, a
 * subscriber every issue of the main edition while its newest issue is before the end of the
 * entitlement the server's SSO lists, nobody else. The server runs on a copy of its data in which
 * SUB-1 is entitled until 2099, SUB-2 was until April 2024 and SUB-3 has another product.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueAccessTest {

    /**
     * Holds the copy of the server data, so rewriting users.json leaves the stub data untouched;
     * the rule deletes the folder after the class.
     */
    @ClassRule
    public static final TemporaryFolder data = new TemporaryFolder();

    private static ContentServer server;

    private MMApp app;
    private Issue newest;
    private Issue free;
    private Issue otherEdition;
    private Issue otherEditionOlder;
    private AppState initialized;
    // The event queue holds its listeners weakly: the test keeps this one alive.
    private final EventListener initDone = (name, state) -> {
        // Only a state that is not restored is kept. For a restored state, initialized becomes
        // null and the listener returns true; for a fresh one it returns false.
        initialized = ((AppState) state).isRestored() ? null : (AppState) state;
        return initialized == null;
    };

    @BeforeClass
    public static void startServer() throws Exception {
        Path copy = data.getRoot().toPath();
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            // Each file under stubs/data keeps its relative place in the copy, for example
            // stubs/data/a/b.json becomes <root>/a/b.json. Directories are skipped and only
            // created as parents of the files they hold.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(Path.of("stubs/data").relativize(f).toString());
                if (!Files.isDirectory(f)) {
                    Files.createDirectories(to.getParent());
                    Files.copy(f, to);
                }
            }
        }
        // Written after the copy, so it replaces any users.json from the stub data. Each session
        // id is "session-" plus the account reference, which login passes back as its session.
        Files.write(copy.resolve("users.json"), ("{\"accounts\":[" + account("SUB-1", "EPAPER_DIGITAL", "2099-12-31")
                + "," + account("SUB-2", "EPAPER_DIGITAL", "2024-04-30") + ","
                + account("SUB-3", "SOME_OTHER_PRODUCT", "2099-12-31") + "],\"sessions\":[" + session("SUB-1") + ","
                + session("SUB-2") + "," + session("SUB-3") + "]}").getBytes(StandardCharsets.UTF_8));
        server = ContentServer.start(copy.toFile(), 0);
        // The property is set only after the server is up, since the base URL comes from the
        // running server; stopServer clears it so later classes do not reach a stopped server.
        System.setProperty(AppConstants.SERVER_URL_PROPERTY, server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty(AppConstants.SERVER_URL_PROPERTY);
    }

    private static String account(String ref, String identifier, String endDate) {
        // endDate gets "T00:00:00" appended, so each entitlement ends at midnight of the given
        // day; all three start on the same day.
        return "{\"accountReference\":\"" + ref + "\",\"entitlements\":[{\"name\":\"E-Paper\",\"identifier\":\""
                + identifier + "\",\"startDate\":\"2024-01-01T00:00:00\",\"endDate\":\"" + endDate + "T00:00:00\"}]}";
    }

    private static String session(String ref) {
        return "{\"id\":\"session-" + ref + "\",\"accountReference\":\"" + ref + "\",\"expires\":\"2099-01-01T00:00:00\"}";
    }

    @Before
    public void setUp() throws Exception {
        app = MMApp.get();
        AppHost.setOnline(true);
        app.mainActivityOnCreate(null);
        // Registered before initApp, so the event of this init cannot pass before the listener is
        // there.
        EventBus.register("evAppInitDone", initDone);
        app.initApp(true);
        // setUp blocks until the listener has kept a fresh state; the catalog is read from that
        // state.
        AppHost.waitFor(() -> initialized != null);
        Catalog catalog = initialized.getCatalog();
        // the main edition: 102 of 3 May, the free 101 of 2 May; the Brandenburg edition: 202, 201
        newest = catalog.findIssue(102);
        free = catalog.findIssue(101);
        otherEdition = catalog.findIssue(202);
        otherEditionOlder = catalog.findIssue(201);
    }

    @After
    public void tearDown() {
        for (ExternalAbo abo : ExternalAbo.getAll()) {
            abo.remove();
        }
    }

    private void login(String ref) {
        SsoEntitlementCheck abo = new SsoEntitlementCheck("session-" + ref, ref, "Erika Muster", "erika@example.org");
        // Validation is VALID for all three accounts, including the expired SUB-2 and SUB-3 with
        // the other product; their entitlement is judged only by hasDocAccess.
        assertEquals(ExternalAbo.Result.VALID, abo.validate());
        assertTrue(app.isUserLoggedIn());
    }

    @Test
    public void withoutPurchaseOrSubscriptionOnlyTheFreeIssueOpens() {
        assertTrue(app.hasDocAccess(free));
        assertFalse(app.hasDocAccess(newest));
        assertFalse(app.hasDocAccess(otherEdition));
    }

    @Test
    public void aBoughtIssueOpensAndNoOtherOne() {
        // Only otherEditionOlder is bought, with its single price item; the newer issue of its
        // edition and the main edition's newest stay closed.
        app.abo().addIssuePurchase(otherEditionOlder, otherEditionOlder.getSinglePriceItem(), "tx-1", null, null, "1,99", "EUR");

        assertTrue(app.hasDocAccess(otherEditionOlder));
        assertFalse(app.hasDocAccess(otherEdition));
        assertFalse(app.hasDocAccess(newest));
    }

    @Test
    public void currentEntitlementOpensTheNewestIssue() {
        login("SUB-1");

        assertTrue(app.hasDocAccess(newest));
    }

    @Test
    public void expiredOrOtherEntitlementOpensNone() {
        login("SUB-2");
        assertFalse(app.hasDocAccess(newest));
        // Removes SUB-2's subscription before SUB-3 logs in, so the second check sees SUB-3 alone.
        tearDown();

        login("SUB-3");
        assertFalse(app.hasDocAccess(newest));
    }

    @Test
    public void aSupplementOpenedByTheSameDaysMainIssueHasItsAccessKey() throws Exception {
        login("SUB-1");
        // a supplement of the newest issue's day that sells nothing of its own
        Issue supplement = RegionalSettings.parse("{\"publications\":[{\"id\":3,\"code\":\"BLG\",\"name\":\"Beilagen\","
                + "\"issues\":[{\"id\":303,\"date\":\"2024-05-03\"}]}]}", "de").getPublication(3).findIssue(303);

        // The supplement is parsed on its own and is not in the catalog; the access filter is
        // asked directly instead of through MMApp.hasDocAccess.
        assertTrue(app.mMMDocAccessFilter.hasDocAccess(supplement));
        // the key of the SSO subscription that opens the main issue
        assertTrue(Arrays.asList(app.mMMDocAccessFilter.getAccessKeys(supplement)).contains("BV_SSOAbo_DEFAULT"));
    }
}
