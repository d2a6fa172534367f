/*
 * Checks the access rules of the subscription model on the test catalog shared with
 * ModelParsingTest. Free issues open without any entries, a bought issue opens only itself, and a
 * period subscription opens its publication's issues within the period. A purchase the server
 * rejects opens nothing and leaves nothing to sync. Each test starts from a fresh model on a
 * temporary file that does not exist yet. The last test saves the model and reloads it once with
 * the same key and once with another.
 */
package com.obnomex.p4p.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.ServerApi;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Who may read what: free issues, bought issues, subscription periods, nothing else; and the
 * model surviving in its encrypted file.
 */
public class AboModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] KEY = "key".getBytes(StandardCharsets.UTF_8);

    private RegionalSettings catalog;
    private File file;
    private AboModel model;

    @Before
    public void setUp() throws Exception {
        catalog = ModelParsingTest.catalog();
        file = new File(tmp.getRoot(), "am");
        model = new AboModel(file.getPath(), KEY);
        // The file has not been written yet, so load returning true means an absent file gives an
        // empty model.
        assertTrue(model.load());
    }

    @Test
    public void freeIssueOpensWithoutEntries() {
        assertTrue(model.hasDocAccess(catalog.findIssue(102)));
        assertFalse(model.hasDocAccess(catalog.findIssue(101)));
    }

    @Test
    public void boughtIssueOpensOnlyItself() {
        Issue bought = catalog.findIssue(101);
        // Issue 103 is in the same publication as the bought issue 101, and 201 is the
        // supplement's issue; neither is opened by this purchase.
        model.addIssuePurchase(bought, bought.getSinglePriceItem(), "tx1", "r", "s", "1,99", "EUR");

        assertTrue(model.hasDocAccess(bought));
        assertTrue(model.isIssuePurchased(bought));
        assertFalse(model.hasDocAccess(catalog.findIssue(103)));
        assertFalse(model.hasDocAccess(catalog.findIssue(201)));
    }

    @Test
    public void subscriptionPeriodOpensItsPublicationWithinThePeriod() throws Exception {
        Publication main = catalog.getPublication(1);
        PriceItem month = catalog.findPriceItem("main.month");
        AboModel.DateRange range = AboModel.calcPeriod(month, ModelParsingTest.day("2024-05-01"), null);
        // The period starts on issue 101's day and runs one month. It covers 101 and ends before
        // 103, which is dated in the following month.
        model.addPeriodAbo(main, month, range.start, range.end, "tx2", null, null);

        assertTrue(model.hasDocAccess(catalog.findIssue(101)));
        assertFalse("after the month", model.hasDocAccess(catalog.findIssue(103)));
        assertFalse("other publication", model.hasDocAccess(catalog.findIssue(201)));
        assertTrue(model.hasActivePeriod(main, ModelParsingTest.day("2024-05-31")));
        assertFalse(model.hasActivePeriod(main, ModelParsingTest.day("2024-06-01")));
    }

    @Test
    public void purchaseTheServerRejectsOpensNothing() {
        Issue issue = catalog.findIssue(101);
        model.addIssuePurchase(issue, issue.getSinglePriceItem(), "tx3", "r", "s", "1,99", "EUR");
        ServerApi.PaymentSyncResult refused = new ServerApi.PaymentSyncResult();
        refused.accepted = false;
        ((AboModel.IssueEntry) model.findByTransaction("tx3")).applySyncResult(refused);

        assertFalse(model.hasDocAccess(issue));
        // Once the rejection is applied, the entry no longer counts as waiting to be synced.
        assertTrue(model.getUnsyncedEntries().isEmpty());
    }

    @Test
    public void entriesSurviveInTheEncryptedFileOnlyForItsKey() {
        Issue issue = catalog.findIssue(101);
        model.addIssuePurchase(issue, issue.getSinglePriceItem(), "tx4", "r", "s", "1,99", "EUR");
        assertTrue(model.save());

        AboModel again = new AboModel(file.getPath(), KEY);
        assertTrue(again.load());
        assertTrue(again.hasDocAccess(issue));
        // The unsynced mark is stored in the file along with the purchase.
        assertFalse("still to be synced", again.getUnsyncedEntries().isEmpty());

        AboModel otherKey = new AboModel(file.getPath(), "other".getBytes(StandardCharsets.UTF_8));
        // A different key cannot read the file, so load fails and the model grants nothing for the
        // paid issue.
        assertFalse(otherKey.load());
        assertFalse(otherKey.hasDocAccess(issue));
    }
}
