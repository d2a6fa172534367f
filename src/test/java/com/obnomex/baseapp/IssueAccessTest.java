package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.ProductInfo;
import com.obnomex.p4p.model.Publication;
import com.obnomex.p4p.model.RegionalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Who may open an issue (MMApp.hasDocAccess, as the buy screen and the reader ask): a free issue
 * anyone, a bought issue its buyer, the SSO subscriber every issue of the DEFAULT publication while
 * its newest issue is before the entitlement's end, nobody else.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountTestApp.class)
public class IssueAccessTest {

    private static final String CATALOG = "{\"publications\":["
            + "{\"id\":1,\"code\":\"DEFAULT\",\"name\":\"DEFAULT\",\"issues\":[{\"id\":103,\"date\":\"2024-05-03\"},"
            + "{\"id\":102,\"date\":\"2024-05-02\"},{\"id\":101,\"date\":\"2024-05-01\",\"free\":true}]},"
            + "{\"id\":2,\"code\":\"REGION2\",\"name\":\"Umland\",\"issues\":[{\"id\":203,\"date\":\"2024-05-03\"}]}]}";
    private static final String PRODUCTS = "{\"products\":[{\"sku\":\"single\",\"type\":1,\"name\":\"Einzelausgabe\"}]}";

    private MMApp app;
    private Issue newest;
    private Issue older;
    private Issue free;
    private Issue otherEdition;

    @Before
    public void setUp() throws Exception {
        app = MMApp.get();
        app.loadSS("access-test");
        RegionalSettings catalog = RegionalSettings.parse(CATALOG, "de");
        catalog.setProductInfo(ProductInfo.parse(PRODUCTS));
        Publication daily = catalog.getPublication(1);
        newest = daily.findIssue(103);
        older = daily.findIssue(102);
        free = daily.findIssue(101);
        otherEdition = catalog.getPublication(2).findIssue(203);
        AccountTestApp.sessions.put("session-1", "subscriber-1");
    }

    @After
    public void tearDown() {
        for (ExternalAbo abo : ExternalAbo.getAll()) {
            abo.remove();
        }
    }

    private void loginEntitledUntil(String identifier, String endDate) {
        AccountTestApp.entitlements.put("subscriber-1", "[{\"name\":\"E-Paper\",\"identifier\":\"" + identifier
                + "\",\"startDate\":\"2024-01-01T00:00:00\",\"endDate\":\"" + endDate + "\"}]");
        SsoEntitlementCheck abo = new SsoEntitlementCheck("session-1", "subscriber-1", "Erika Muster", "erika@example.org");
        assertEquals(ExternalAbo.Result.VALID, abo.validate());
    }

    @Test
    public void withoutPurchaseOrSubscriptionOnlyTheFreeIssueOpens() {
        assertTrue(app.hasDocAccess(free));
        assertFalse(app.hasDocAccess(older));
        assertFalse(app.hasDocAccess(newest));
        assertFalse(app.hasDocAccess(otherEdition));
    }

    @Test
    public void aBoughtIssueOpensAndNoOtherOne() {
        app.abo().addIssuePurchase(older, older.getSinglePriceItem(), "tx-1", null, null, "0,99", "EUR");

        assertTrue(app.hasDocAccess(older));
        assertFalse(app.hasDocAccess(newest));
    }

    @Test
    public void entitlementEndingAfterTheNewestIssueOpensEveryIssueOfTheDefaultPublication() {
        loginEntitledUntil(AccountTestApp.ENTITLEMENT_ID, "2024-05-04T00:00:00");

        assertTrue(app.hasDocAccess(newest));
        assertTrue(app.hasDocAccess(older));
        assertFalse(app.hasDocAccess(otherEdition));
    }

    @Test
    public void entitlementEndingOnTheNewestIssueOpensNone() {
        loginEntitledUntil(AccountTestApp.ENTITLEMENT_ID, "2024-05-03T00:00:00");

        assertTrue(app.isUserLoggedIn());
        assertFalse(app.hasDocAccess(newest));
        assertFalse(app.hasDocAccess(older));
    }

    @Test
    public void anotherEntitlementOpensNothing() {
        loginEntitledUntil("SOME_OTHER_PRODUCT", "2025-01-01T00:00:00");

        assertTrue(app.isUserLoggedIn());
        assertFalse(app.hasDocAccess(newest));
    }
}
