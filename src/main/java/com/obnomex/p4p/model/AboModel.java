/*
 * Keeps the user's reading rights as typed entries in a PersistentStore file and decides whether
 * an issue may be opened. Purchases and server or restore reports come in through the add*
 * methods, which all go through put, so an equal entry is replaced rather than doubled. Access
 * checks walk a copy of the entries, then the registered external abos, then the added checkers. A
 * restore runs in order: the clear* calls move synced entries into cleared, and mergePaymentAbos
 * later puts back the restored ones still valid. Print abos also live in a second list that
 * outlasts clearPrintAboEntries. load and save keep the entries as JSON in block 1 and the
 * external abos' bytes in block 2.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.ServerApi;
import com.obnomex.util.PersistentStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the user may read: bought issues, subscription periods, print abos and external abos, kept
 * in an encrypted file. An entry the payment server has not confirmed yet (unsynced) already
 * counts; one the server rejected does not. Besides its entries the model asks the external abos
 * and the access checkers added to it.
 * Access rules (hasDocAccess): a free issue; a bought issue; a subscription or print abo of the
 * issue's publication (or of a product the publication sells) valid on the issue's day; an
 * external abo or an added checker that opens the issue. Nothing else.
 */
public class AboModel extends PersistentStore implements DocAccessChecker {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. getSyncType divides a period's
     * length by it.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * The entries that access checks run over. Readers go through getEntries, which copies the
     * list, so a put or clear during their loop does not disturb it.
     */
    private final Vector<AboEntry> entries = new Vector<>();
    /**
     * Every print abo seen, whether or not entries also holds it. save writes each one with an
     * active flag that tells whether it is in entries.
     */
    private final PrintAboList printAbos = new PrintAboList();
    /** Entries the last clear* calls removed; see mergePaymentAbos. */
    private final Vector<AboEntry> cleared = new Vector<>();
    /**
     * Bundle purchases waiting for the payment server. They are kept in the file and removed by
     * onPurchaseFinalized or clearPendingPurchases.
     */
    private final Vector<Purchase> pendingPurchases = new Vector<>();
    /**
     * Issue ids of recorded downloads. The linked set ignores a repeated id and keeps insertion
     * order, which save writes out.
     */
    private final Set<Integer> downloads = new LinkedHashSet<>();
    /**
     * Copy-on-write, so addExternalAbo can remove from the list while looping over it, and access
     * checks can iterate while abos are added.
     */
    private final List<ExternalAbo> externalAbos = new CopyOnWriteArrayList<>();
    /** Stored external abos by type, until an abo of the type takes its record over. */
    private final Map<Integer, byte[]> externalData = new HashMap<>();
    /**
     * Further access rules, tried after the entries and the external abos, in the order they were
     * added.
     */
    private final List<DocAccessChecker> checkers = new CopyOnWriteArrayList<>();

    public AboModel(String path, byte[] key) {
        super(path, key);
    }

    // ---------------------------------------------------------------- entries

    /** A right the user holds. */
    public abstract static class AboEntry {
        String sku;
        /**
         * Starts equal to sku. A stored entry without a productId reads back its sku here. This is
         * the key getAccessKeys reports for the entry.
         */
        String productId;
        int publicationId;
        String transactionId;
        String receipt;
        String signature;
        String price;
        String currency;
        /**
         * apply sets synced and rejected together: a refused entry is synced, so it leaves
         * getUnsyncedEntries, and rejected, so it opens nothing and mergePaymentAbos skips it.
         */
        boolean synced;
        /**
         * Set only by markRestored or by read. isRestored and mergePaymentAbos test it.
         */
        boolean restored;
        boolean rejected;
        /**
         * For issue and external entries this is the issue's day; for subscription kinds it is the
         * start. It is part of isSameAs.
         */
        Date date;

        AboEntry() {
        }

        AboEntry(String sku, int publicationId, String transactionId, String receipt, String signature,
                 boolean synced) {
            this.sku = sku;
            this.productId = sku;
            this.publicationId = publicationId;
            this.transactionId = transactionId;
            this.receipt = receipt;
            this.signature = signature;
            this.synced = synced;
        }

        public String getSku() {
            return sku;
        }

        public String getProductId() {
            return productId;
        }

        public int getPublicationId() {
            return publicationId;
        }

        public int getPdfGroupId() {
            return publicationId;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getReceipt() {
            return receipt;
        }

        public String getSignature() {
            return signature;
        }

        public String getPrice() {
            return price;
        }

        public String getCurrency() {
            return currency;
        }

        /** The day the entry starts (an issue's date). */
        public Date getDate() {
            return date;
        }

        /** true once the payment server knows the entry. */
        public boolean isSynced() {
            return synced;
        }

        /** Marks an entry the store restored. */
        public void markRestored() {
            restored = true;
        }

        /** Whether the entry opens the issue. */
        abstract boolean grants(Issue issue);

        abstract boolean isActiveAt(Date when);

        /**
         * The identity put and setExternalEntries use to let a new entry replace an old one: same
         * concrete class, sku, publication, transaction and date, with null equal to null. Price,
         * receipt and the flags are not compared, so an update that only changes flags replaces
         * the entry instead of doubling it.
         */
        boolean isSameAs(AboEntry o) {
            return o.getClass() == getClass() && eq(sku, o.sku) && publicationId == o.publicationId
                    && eq(transactionId, o.transactionId) && eq(date, o.date);
        }

        /**
         * A null date is written as 0, so after read it comes back as a Date at time 0, not null.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("kind", kind());
            json.put("sku", sku);
            json.put("productId", productId);
            json.put("publicationId", publicationId);
            json.put("transactionId", transactionId);
            json.put("receipt", receipt);
            json.put("signature", signature);
            json.put("price", price);
            json.put("currency", currency);
            json.put("synced", synced);
            json.put("restored", restored);
            json.put("rejected", rejected);
            json.put("date", date != null ? date.getTime() : 0);
            return json;
        }

        abstract String kind();

        /**
         * sku, publicationId and date are required and throw JSONException when absent, which
         * makes load drop the whole file. The other keys fall back to defaults, with productId
         * defaulting to the sku.
         */
        void read(JSONObject json) throws JSONException {
            sku = json.getString("sku");
            productId = json.optString("productId", sku);
            publicationId = json.getInt("publicationId");
            transactionId = json.optString("transactionId", null);
            receipt = json.optString("receipt", null);
            signature = json.optString("signature", null);
            price = json.optString("price", null);
            currency = json.optString("currency", null);
            synced = json.optBoolean("synced");
            restored = json.optBoolean("restored");
            rejected = json.optBoolean("rejected");
            date = new Date(json.getLong("date"));
        }

        /** A subscription covers the publication it was bought for and each that sells its sku. */
        boolean covers(Issue issue) {
            if (issue.getPublicationId() == publicationId) {
                return true;
            }
            // Example: an entry bought for publication 5 with sku X also opens an issue of
            // publication 7 when publication 7 lists X among its products.
            Publication pub = issue.getPublication();
            return pub != null && pub.hasProduct(sku);
        }

        /** What the payment server answered for the entry. */
        void apply(ServerApi.PaymentSyncResult result) {
            // An accepted entry counts as synced only once the server reports it finalized. Until
            // then it stays in getUnsyncedEntries.
            if (result.accepted) {
                synced = result.isFinalized();
                rejected = false;
            } else {
                // refused for good: the entry stays as a record but opens nothing
                synced = true;
                rejected = true;
            }
        }
    }

    /** A reference to a single issue the user holds. */
    public interface AboIssueRef {
        int getIssueId();
    }

    /** An entry that came with a bundle. */
    public interface BundleEntry {
    }

    /** A bought single issue. */
    public static class IssueEntry extends AboEntry implements AboIssueRef {
        int issueId;

        IssueEntry() {
        }

        /**
         * Publication and date come from the issue, so isSameAs also matches on the issue's day.
         */
        IssueEntry(Issue issue, String sku, String tx, String receipt, String signature, boolean synced) {
            super(sku, issue.getPublicationId(), tx, receipt, signature, synced);
            this.issueId = issue.getId();
            this.date = issue.getDate();
        }

        @Override
        public int getIssueId() {
            return issueId;
        }

        public Date getStartDate() {
            return date;
        }

        public void applySyncResult(ServerApi.PaymentSyncResult result) {
            apply(result);
        }

        @Override
        boolean grants(Issue issue) {
            // Opens only the one issue with this id, and nothing once the server has rejected the
            // purchase.
            return !rejected && issue.getId() == issueId;
        }

        @Override
        boolean isActiveAt(Date when) {
            return Publication.sameDay(date, when);
        }

        @Override
        boolean isSameAs(AboEntry o) {
            // The cast cannot fail because super.isSameAs already required the same class.
            return super.isSameAs(o) && ((IssueEntry) o).issueId == issueId;
        }

        @Override
        String kind() {
            return "issue";
        }

        @Override
        JSONObject toJson() throws JSONException {
            return super.toJson().put("issueId", issueId);
        }

        @Override
        void read(JSONObject json) throws JSONException {
            super.read(json);
            // issueId is required; a stored issue entry without it makes the whole load fail.
            issueId = json.getInt("issueId");
        }
    }

    public static class BundleIssueEntry extends IssueEntry implements BundleEntry {
        BundleIssueEntry() {
        }

        /**
         * Bundle entries are always created synced, so a fresh one never appears in
         * getUnsyncedEntries.
         */
        BundleIssueEntry(Issue issue, String sku, String tx, String receipt, String signature) {
            super(issue, sku, tx, receipt, signature, true);
        }

        @Override
        String kind() {
            return "bundleIssue";
        }
    }

    /** An entry valid over a span of days. */
    public abstract static class ExtendedAboEntry extends AboEntry {
        /**
         * Exclusive end; null means the entry never ends.
         */
        Date end;

        ExtendedAboEntry() {
        }

        ExtendedAboEntry(String sku, int publicationId, Date start, Date end, String tx, String receipt,
                         String signature, boolean synced) {
            super(sku, publicationId, tx, receipt, signature, synced);
            this.date = start;
            this.end = end;
        }

        /** From the start day until before end; no end means open. */
        public boolean isValidAt(Date when) {
            if (rejected || when == null) {
                return false;
            }
            // A time earlier on the start day still counts as started. Example: with date 1 March
            // 10:00, a when of 1 March 08:00 lies before the start but on the same day, so it is
            // valid. A when equal to end is already invalid.
            boolean started = !when.before(date) || Publication.sameDay(when, date);
            return started && (end == null || when.before(end));
        }

        @Override
        boolean grants(Issue issue) {
            // Needs both the publication match from covers and validity on the issue's own date,
            // not on today.
            return covers(issue) && isValidAt(issue.getDate());
        }

        @Override
        boolean isActiveAt(Date when) {
            return isValidAt(when);
        }

        @Override
        boolean isSameAs(AboEntry o) {
            // The cast is safe because super.isSameAs checked the class first.
            return super.isSameAs(o) && eq(end, ((ExtendedAboEntry) o).end);
        }

        @Override
        JSONObject toJson() throws JSONException {
            // A missing end is stored as -1, and read maps any negative value back to null.
            return super.toJson().put("end", end != null ? end.getTime() : -1);
        }

        @Override
        void read(JSONObject json) throws JSONException {
            super.read(json);
            long e = json.optLong("end", -1);
            end = e < 0 ? null : new Date(e);
        }
    }

    /** A subscription period. */
    public static class PeriodEntry extends ExtendedAboEntry {
        PeriodEntry() {
        }

        PeriodEntry(String sku, int publicationId, Date start, Date end, String tx, String receipt,
                    String signature, boolean synced) {
            super(sku, publicationId, start, end, tx, receipt, signature, synced);
        }

        public Date getStartDate() {
            return date;
        }

        public Date getEndDate() {
            return end;
        }

        /** Takes the server's answer, and its period where it gives one. */
        public void applySyncResult(ServerApi.PaymentSyncResult result) {
            apply(result);
            // The server's start and end replace the local ones only when the result was accepted
            // and carries both dates. A rejection keeps the old period, but isValidAt then fails
            // anyway.
            if (result.accepted && result.startDate != null && result.endDate != null) {
                date = result.startDate;
                end = result.endDate;
            }
        }

        @Override
        String kind() {
            return "period";
        }
    }

    public static class BundlePeriodEntry extends PeriodEntry implements BundleEntry {
        BundlePeriodEntry() {
        }

        BundlePeriodEntry(String sku, int publicationId, Date start, Date end, String tx, String receipt,
                          String signature) {
            super(sku, publicationId, start, end, tx, receipt, signature, true);
        }

        @Override
        String kind() {
            return "bundlePeriod";
        }
    }

    /** Digital access of a print subscriber ("PrintAbo.<a>.<b>"), open-ended while the server
     * lists it. Reported to the payment server once (markTracked). */
    public static class PrintAboEntry extends ExtendedAboEntry {
        int issueId;

        PrintAboEntry() {
        }

        PrintAboEntry(String sku, int publicationId, int issueId, Date start) {
            // Created with no end, no transaction data and unsynced, so it appears in
            // getUnsyncedEntries until markTracked sets synced.
            super(sku, publicationId, start, null, null, null, null, false);
            this.issueId = issueId;
        }

        public int getIssueId() {
            return issueId;
        }

        public Date getStartDate() {
            return date;
        }

        public void markTracked() {
            synced = true;
        }

        @Override
        String kind() {
            return "print";
        }

        @Override
        JSONObject toJson() throws JSONException {
            return super.toJson().put("issueId", issueId);
        }

        @Override
        void read(JSONObject json) throws JSONException {
            super.read(json);
            issueId = json.getInt("issueId");
        }
    }

    /** Marks an issue an external abo opens, dated on the issue's day. Opens nothing itself. */
    public static class ExternalEntry extends AboEntry {
        int aboType;

        ExternalEntry() {
        }

        ExternalEntry(int aboType, String productId, Issue issue) {
            // The abo's product id serves as sku. The entry is synced from the start, so
            // getUnsyncedEntries would skip it even without its own instanceof test.
            super(productId, issue.getPublicationId(), null, null, null, true);
            this.aboType = aboType;
            this.date = issue.getDate();
        }

        @Override
        boolean isSameAs(AboEntry o) {
            // Besides the base fields, the abo type must match. The issue id is not compared, so
            // two issues of one publication on the same day with the same product id count as the
            // same entry.
            return super.isSameAs(o) && ((ExternalEntry) o).aboType == aboType;
        }

        @Override
        JSONObject toJson() throws JSONException {
            return super.toJson().put("aboType", aboType);
        }

        @Override
        void read(JSONObject json) throws JSONException {
            super.read(json);
            aboType = json.getInt("aboType");
        }

        @Override
        boolean grants(Issue issue) {
            // Access comes from the external abo itself in hasDocAccess. These entries only record
            // what it opened.
            return false;
        }

        @Override
        boolean isActiveAt(Date when) {
            return Publication.sameDay(date, when);
        }

        @Override
        String kind() {
            return "external";
        }
    }

    /** start inclusive, end exclusive. */
    public static class DateRange {
        public final Date start;
        public final Date end;

        DateRange(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * The known print abos. Adding one that a restore dropped makes it count again.
     */
    private class PrintAboList extends Vector<AboEntry> {
        @Override
        public synchronized boolean add(AboEntry entry) {
            // Adding also puts the entry back into entries when it is missing there, which is how
            // a print abo dropped by clearPrintAboEntries counts again. contains compares
            // identity, since no entry class overrides equals. An entry already in the list is not
            // added twice, and the call still returns true.
            if (!entries.contains(entry)) {
                entries.add(entry);
            }
            return contains(entry) || super.add(entry);
        }
    }

    /**
     * Null-safe equality used by isSameAs and its overrides.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // ---------------------------------------------------------------- period helpers

    /**
     * The period a subscription bought on the given date covers: from that day, or from the
     * issue's day when that is earlier, for the product's length. Without a length the range is
     * empty.
     */
    public static DateRange calcPeriod(PriceItem item, Date date, Issue issue) {
        Date start = date;
        // Example: bought on 10 May for an issue dated 8 May, the range starts on 8 May. For an
        // issue dated 12 May, the start stays at 10 May.
        if (issue != null && issue.getDate() != null && issue.getDate().before(start)) {
            start = issue.getDate();
        }
        // A null item, or a period text for which Period.Length.parse gives null, makes end equal
        // to start. With the exclusive end, that range covers no day.
        Period.Length length = item != null ? Period.Length.parse(item.getPeriod()) : null;
        return new DateRange(start, length != null ? length.addTo(start) : start);
    }

    /** The product type the payment server expects for a period of this length. */
    public static int getSyncType(Date start, Date end) {
        // Rounds to whole days before the thresholds. A period of 30.4 days counts as 30 and gives
        // 4, exactly 7 days gives 3, 365 gives 7, and anything over 366 gives 8.
        long days = Math.round((end.getTime() - start.getTime()) / (double) DAY_MS);
        if (days <= 7) {
            return 3;
        } else if (days <= 31) {
            return 4;
        } else if (days <= 92) {
            return 5;
        } else if (days <= 184) {
            return 6;
        } else if (days <= 366) {
            return 7;
        }
        return 8;
    }

    // ---------------------------------------------------------------- reading

    public Vector<AboEntry> getEntries() {
        // The copy is taken under the Vector's lock, so callers can loop over it while other
        // threads change the model.
        return new Vector<>(entries);
    }

    /** The entries of the user; the model file is kept per account, so these are all entries. */
    public Vector<AboEntry> getEntries(String userId) {
        return getEntries();
    }

    public Vector<AboEntry> getActiveEntries(Date when) {
        Vector<AboEntry> active = new Vector<>();
        for (AboEntry e : getEntries()) {
            // isActiveAt differs by kind: issue and external entries are active on their own day,
            // subscription kinds while isValidAt holds.
            if (e.isActiveAt(when)) {
                active.add(e);
            }
        }
        return active;
    }

    /** The subscriptions (periods and print abos). */
    public Vector<AboEntry> getAbos() {
        Vector<AboEntry> abos = new Vector<>();
        for (AboEntry e : getEntries()) {
            if (e instanceof ExtendedAboEntry) {
                abos.add(e);
            }
        }
        return abos;
    }

    /** Bought issues, subscriptions and print abos the payment server does not know yet. */
    public Vector<AboEntry> getUnsyncedEntries() {
        Vector<AboEntry> list = new Vector<>();
        for (AboEntry e : getEntries()) {
            // Rejected entries are marked synced by apply, so they never show up here. External
            // entries are excluded whatever their flag.
            if (!e.isSynced() && !(e instanceof ExternalEntry)) {
                list.add(e);
            }
        }
        return list;
    }

    public List<AboIssueRef> getAboIssueRefs() {
        List<AboIssueRef> refs = new ArrayList<>();
        for (AboEntry e : getEntries()) {
            // Bundle issue entries are IssueEntry too and are included; rejected ones are not.
            if (e instanceof IssueEntry && !e.rejected) {
                refs.add((IssueEntry) e);
            }
        }
        return refs;
    }

    /**
     * One line per subscription valid at the given time (null: now): titleFormat with the
     * product's name and the end date (dateFormat), or "" for an open end.
     */
    public List<String> getActiveAboTexts(String userId, String titleFormat, Date at, Locale locale,
                                          String dateFormat) {
        Date when = at != null ? at : new Date();
        SimpleDateFormat df = new SimpleDateFormat(dateFormat, locale != null ? locale : Locale.getDefault());
        // Without a current catalog, or without a price item for the sku, the line shows the sku
        // in place of the product name.
        Catalog catalog = Catalog.current();
        List<String> texts = new ArrayList<>();
        for (AboEntry e : getEntries(userId)) {
            if (e instanceof ExtendedAboEntry && ((ExtendedAboEntry) e).isValidAt(when)) {
                PriceItem item = catalog != null ? catalog.findPriceItem(e.getSku()) : null;
                Date end = ((ExtendedAboEntry) e).end;
                // titleFormat receives two strings, the name and the formatted end date. Example:
                // with "%s – %s" and an open end, the line is the name, the dash and nothing after
                // it.
                texts.add(String.format(titleFormat, item != null ? item.getName() : e.getSku(),
                        end != null ? df.format(end) : ""));
            }
        }
        return texts;
    }

    public List<Purchase> getPendingPurchases() {
        return new ArrayList<>(pendingPurchases);
    }

    /**
     * A null id matches nothing, even though many entries have no transaction. Otherwise the first
     * entry in list order wins.
     */
    public AboEntry findByTransaction(String transactionId) {
        if (transactionId == null) {
            return null;
        }
        for (AboEntry e : getEntries()) {
            if (transactionId.equals(e.getTransactionId())) {
                return e;
            }
        }
        return null;
    }

    /** The entry of the sku that starts on the given day, or null. */
    public AboEntry findEntry(String sku, Date date) {
        for (AboEntry e : getEntries()) {
            // The sku is compared ignoring case and the date by calendar day only, so any time on
            // that day matches.
            if (e.getSku().equalsIgnoreCase(sku) && Publication.sameDay(e.getDate(), date)) {
                return e;
            }
        }
        return null;
    }

    public boolean isRestored(String sku) {
        for (AboEntry e : getEntries()) {
            // True when any entry of the sku, ignoring case, has been marked restored, whether by
            // markRestored or from the file.
            if (e.restored && e.getSku().equalsIgnoreCase(sku)) {
                return true;
            }
        }
        return false;
    }

    public AboEntry findPrintAbo(String sku) {
        return findPrintAboIn(sku, getEntries());
    }

    public AboEntry findPrintAboIn(String sku, List<AboEntry> list) {
        // Returns the first print abo in the given list whose sku matches ignoring case.
        // findPrintAbo passes a copy of the live entries; passing getPrintAbos also finds dropped
        // ones.
        for (AboEntry e : list) {
            if (e instanceof PrintAboEntry && e.getSku().equalsIgnoreCase(sku)) {
                return e;
            }
        }
        return null;
    }

    /** All known print abos, also those a restore dropped; adding one makes it count again. */
    public List<AboEntry> getPrintAbos() {
        // Returns the live list, not a copy. Its add goes through PrintAboList.add and so puts the
        // entry back into entries.
        return printAbos;
    }

    // ---------------------------------------------------------------- access

    public boolean isIssuePurchased(Issue issue) {
        if (issue == null) {
            return false;
        }
        // Looks at bought issues only, bundle issues included. Subscriptions are not counted here,
        // unlike in hasDocAccess.
        for (AboEntry e : getEntries()) {
            if (e instanceof IssueEntry && e.grants(issue)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPurchased(Issue issue) {
        return isIssuePurchased(issue);
    }

    public boolean hasIssueAccess(Issue issue) {
        return isIssuePurchased(issue);
    }

    /** A subscription or print abo of the publication valid on the day. */
    public boolean hasActivePeriod(Publication pub, Date when) {
        if (pub == null || when == null) {
            return false;
        }
        for (AboEntry e : getEntries()) {
            // The same test as an extended entry's grants, but with publication and day given
            // separately, so it can be asked for a day that has no issue.
            if (e instanceof ExtendedAboEntry && ((ExtendedAboEntry) e).isValidAt(when)
                    && (e.publicationId == pub.getId() || pub.hasProduct(e.getSku()))) {
                return true;
            }
        }
        return false;
    }

    public boolean isSubscribed(Publication pub, Date when) {
        return hasActivePeriod(pub, when);
    }

    public boolean hasGroupAccess(Publication pub, Date when) {
        return hasActivePeriod(pub, when);
    }

    /** A period of the product for the publication with the same start and end day. */
    public boolean hasPeriod(Publication pub, PriceItem item, Date start, Date end) {
        for (AboEntry e : getEntries()) {
            // Matches only PeriodEntry and its bundle subclass; print abos never match. The sku is
            // compared ignoring case, and start and end by calendar day.
            if (e instanceof PeriodEntry && e.publicationId == pub.getId()
                    && e.getSku().equalsIgnoreCase(item.getSku())
                    && Publication.sameDay(e.date, start) && Publication.sameDay(((PeriodEntry) e).end, end)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasDocAccess(Issue issue) {
        // The order is free issue, own entries, external abos, then checkers. The first source
        // that opens the issue ends the search, so later sources are not asked.
        if (issue == null) {
            return false;
        }
        if (issue.isFree()) {
            return true;
        }
        for (AboEntry e : getEntries()) {
            if (e.grants(issue)) {
                return true;
            }
        }
        for (ExternalAbo abo : externalAbos) {
            if (abo.hasDocAccess(issue)) {
                return true;
            }
        }
        for (DocAccessChecker checker : checkers) {
            if (checker.hasDocAccess(issue)) {
                return true;
            }
        }
        return false;
    }

    /** The product ids of the entries, and the keys of the abos and checkers, that open the issue. */
    @Override
    public String[] getAccessKeys(Issue issue) {
        // The linked set drops duplicate keys and keeps source order, with entry product ids
        // first.
        Set<String> keys = new LinkedHashSet<>();
        if (issue != null) {
            for (AboEntry e : getEntries()) {
                if (e.grants(issue)) {
                    keys.add(e.getProductId());
                }
            }
            for (ExternalAbo abo : externalAbos) {
                // An abo's or checker's keys are asked for only when it opens the issue. A null
                // key array adds nothing.
                if (abo.hasDocAccess(issue)) {
                    addAll(keys, abo.getDocAccessKeys(issue));
                }
            }
            for (DocAccessChecker checker : checkers) {
                if (checker.hasDocAccess(issue)) {
                    addAll(keys, checker.getAccessKeys(issue));
                }
            }
        }
        return keys.toArray(new String[0]);
    }

    private static void addAll(Set<String> keys, String[] more) {
        if (more != null) {
            for (String k : more) {
                keys.add(k);
            }
        }
    }

    public String[] getProductIds(Issue issue) {
        return getAccessKeys(issue);
    }

    /** Adds a rule that may open documents; the same checker is added once. */
    public void addDocAccessChecker(DocAccessChecker checker) {
        // contains compares with equals, so a checker equal to one already added is skipped.
        if (!checkers.contains(checker)) {
            checkers.add(checker);
        }
    }

    // ---------------------------------------------------------------- downloads

    /** Records a download the user had access to. */
    public synchronized void registerDownload(Issue issue) {
        downloads.add(issue.getId());
    }

    public void requestDownload(Issue issue) {
        registerDownload(issue);
    }

    public void addIssue(Issue issue) {
        registerDownload(issue);
    }

    public synchronized boolean containsIssue(Issue issue) {
        // A null issue is never contained. Otherwise the check is by issue id only.
        return issue != null && downloads.contains(issue.getId());
    }

    public synchronized void removeIssue(Issue issue) {
        downloads.remove(issue.getId());
    }

    public synchronized void removeIssues(List<Issue> issues) {
        for (Issue issue : issues) {
            downloads.remove(issue.getId());
        }
    }

    /** New issues of a running subscription are fetched by themselves. */
    public boolean isAutoDownload(Issue issue) {
        // The subscription must be valid on the issue's date and match its publication. An issue
        // without a publication gives false through hasActivePeriod.
        return issue != null && hasActivePeriod(issue.getPublication(), issue.getDate());
    }

    /** A subscription of the product valid now; the model file is per device already. */
    public boolean isAutoDownloadFor(String productId, String deviceId) {
        // Only subscription kinds valid at this moment count, not bought issues. The product id
        // must match exactly, case included.
        for (AboEntry e : getActiveEntries(new Date())) {
            if (e instanceof ExtendedAboEntry && e.getProductId().equals(productId)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- adding

    private synchronized AboEntry put(AboEntry entry) {
        // Replaces the first entry that isSameAs the new one, in place, so its position is kept;
        // otherwise the new entry is appended. Either way the new entry is returned. Nothing is
        // written to the file here.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).isSameAs(entry)) {
                entries.set(i, entry);
                return entry;
            }
        }
        entries.add(entry);
        return entry;
    }

    /** A bought issue the payment server already knows. */
    public AboEntry addIssueAbo(Issue issue, PriceItem item, String tx, String receipt, String signature) {
        // Created synced, so getUnsyncedEntries does not list it.
        return put(new IssueEntry(issue, item.getSku(), tx, receipt, signature, true));
    }

    /** A new purchase of an issue, still to be reported to the payment server. */
    public AboEntry addIssuePurchase(Issue issue, PriceItem item, String tx, String receipt, String signature,
                                     String price, String currency) {
        // Created unsynced and with price and currency, so getUnsyncedEntries lists it until an
        // applied sync result marks it synced.
        AboEntry e = new IssueEntry(issue, item.getSku(), tx, receipt, signature, false);
        e.price = price;
        e.currency = currency;
        return put(e);
    }

    /** A free issue the server handed out (see FreeIssuePurchaseTask). */
    public AboEntry addPurchase(Issue issue, PriceItem item, String extRef, String extRef2, Object unused) {
        // extRef goes in as the transaction id and extRef2 as the receipt. The entry is created
        // synced.
        return put(new IssueEntry(issue, item.getSku(), extRef, extRef2, null, true));
    }

    /** A subscription period the payment server (or the store's restore) reported. */
    public AboEntry addPeriodAbo(Publication pub, PriceItem item, Date start, Date end, String tx,
                                 String receipt, String signature) {
        // Created synced for the publication's id, with the given start and exclusive end.
        return put(new PeriodEntry(item.getSku(), pub.getId(), start, end, tx, receipt, signature, true));
    }

    /** A new subscription purchase, still to be reported to the payment server. */
    public AboEntry addPeriodPurchase(Publication pub, PriceItem item, Date start, Date end, String tx,
                                      String receipt, String signature, String price, String currency) {
        AboEntry e = new PeriodEntry(item.getSku(), pub.getId(), start, end, tx, receipt, signature, false);
        e.price = price;
        e.currency = currency;
        return put(e);
    }

    public AboEntry addBundlePeriodAbo(Publication pub, String sku, int type, Date start, Date end, String tx,
                                       String receipt, String signature) {
        return put(new BundlePeriodEntry(sku, pub.getId(), start, end, tx, receipt, signature));
    }

    public AboEntry addBundleIssueAbo(Issue issue, String sku, String tx, String receipt, String signature) {
        return put(new BundleIssueEntry(issue, sku, tx, receipt, signature));
    }

    /** A print abo "PrintAbo.<a>.<b>" of the publication from the given day. */
    public AboEntry addPrintAbo(Publication pub, String a, String b, Date start) {
        // The entry's issue is the publication's issue at start, or 0 when there is none.
        Issue first = pub.getIssueAt(start);
        PrintAboEntry e = new PrintAboEntry("PrintAbo." + a + "." + b, pub.getId(),
                first != null ? first.getId() : 0, start);
        // put adds the entry to entries first, so printAbos.add finds it there and only appends it
        // to the print list.
        put(e);
        printAbos.add(e);
        return e;
    }

    /** A bundle bought in the store that the payment server could not be asked about yet. */
    public synchronized void addPendingBundlePurchase(Bundle bundle, String tx, String receipt, String signature,
                                                      String price, String currency) {
        // Saved at once, so the pending purchase is in the file even if nothing else saves.
        pendingPurchases.add(Purchase.pendingBundle(bundle, tx, receipt, signature, price, currency));
        save();
    }

    public synchronized void clearPendingPurchases() {
        pendingPurchases.clear();
    }

    /** The purchase is recorded and consumed: it is no longer pending. */
    public synchronized void onPurchaseFinalized(Purchase purchase) {
        String tx = purchase.getTransactionId();
        // Walks backwards so a removal does not skip the next element. It drops the same object
        // and any other pending purchase with the same transaction id.
        for (int i = pendingPurchases.size() - 1; i >= 0; i--) {
            Purchase p = pendingPurchases.get(i);
            if (p == purchase || (tx != null && tx.equals(p.getTransactionId()))) {
                pendingPurchases.remove(i);
            }
        }
        save();
    }

    // ---------------------------------------------------------------- external abos

    /** Makes the abo part of the model (replacing one of its type) and stores it with it. */
    public void addExternalAbo(ExternalAbo abo) {
        // Drops any other abo of the same type. Removing while looping works because the list is
        // copy-on-write.
        for (ExternalAbo a : externalAbos) {
            if (a.getType() == abo.getType() && a != abo) {
                externalAbos.remove(a);
            }
        }
        if (!externalAbos.contains(abo)) {
            externalAbos.add(abo);
        }
        // Once a live abo of the type exists, its stored bytes are dropped, and save writes the
        // abo's own toBytes instead.
        synchronized (this) {
            externalData.remove(abo.getType());
        }
    }

    void removeExternalAbo(ExternalAbo abo) {
        externalAbos.remove(abo);
    }

    /** The stored state of an external abo of the type that no abo has taken over yet. */
    synchronized byte[] getExternalAboData(int type) {
        return externalData.get(type);
    }

    /**
     * Replaces the entries of the abo's type by one per issue it opens, named by the abo's first
     * access key for the issue (else defaultId). Returns whether they changed.
     */
    synchronized boolean setExternalEntries(ExternalAbo abo, List<Issue> issues, String defaultId) {
        List<AboEntry> old = new ArrayList<>();
        for (AboEntry e : entries) {
            if (e instanceof ExternalEntry && ((ExternalEntry) e).aboType == abo.getType()) {
                old.add(e);
            }
        }
        List<AboEntry> now = new ArrayList<>();
        for (Issue issue : issues) {
            String[] keys = abo.getDocAccessKeys(issue);
            now.add(new ExternalEntry(abo.getType(), keys != null && keys.length > 0 ? keys[0] : defaultId, issue));
        }
        // Compared pairwise in list order, so the same entries in a different order count as a
        // change and are rewritten.
        boolean same = old.size() == now.size();
        for (int i = 0; same && i < now.size(); i++) {
            same = old.get(i).isSameAs(now.get(i));
        }
        if (same) {
            return false;
        }
        // Old entries are removed and new ones appended at the end, so external entries move
        // behind all others.
        entries.removeAll(old);
        entries.addAll(now);
        return true;
    }

    /** Whether an external abo recorded entries under this product id. */
    public boolean isExternalProduct(String productId) {
        for (AboEntry e : getEntries()) {
            // The product id must match exactly, case included.
            if (e instanceof ExternalEntry && e.getProductId().equals(productId)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- restore

    private synchronized void clear(Class<?> type, boolean coupons, boolean probes) {
        // Walks backwards so removals do not shift entries not yet visited. Only synced entries
        // are removed; an unsynced purchase stays so it can still be reported. The flags pick
        // either only coupon entries (sku starting with COUPON-) or only non-coupon ones, and
        // likewise for probes. type.isInstance includes subclasses, so IssueEntry also takes
        // bundle issues.
        for (int i = entries.size() - 1; i >= 0; i--) {
            AboEntry e = entries.get(i);
            boolean coupon = e.getSku().startsWith("COUPON-");
            boolean probe = PriceItem.isProbeAbo(e.getSku());
            if (type.isInstance(e) && e.isSynced() && (coupons ? coupon : !coupon) && (probes ? probe : !probe)) {
                // Removed entries are kept in cleared until mergePaymentAbos runs.
                cleared.add(entries.remove(i));
            }
        }
    }

    /** Drops the bought issues the payment server knows; see mergePaymentAbos. */
    public void clearIssueAbos() {
        // Example: a synced issue entry with sku COUPON-1 survives this call; only clearCouponAbos
        // removes it.
        clear(IssueEntry.class, false, false);
    }

    public void clearPeriodAbos() {
        clear(PeriodEntry.class, false, false);
    }

    public void clearCouponAbos() {
        clear(IssueEntry.class, true, false);
        clear(PeriodEntry.class, true, false);
    }

    public void clearProbeAbos() {
        clear(IssueEntry.class, false, true);
        clear(PeriodEntry.class, false, true);
    }

    /** Drops the print abos until the server lists them again (see getPrintAbos). */
    public synchronized void clearPrintAboEntries() {
        // Print abos stay in printAbos and are not moved to cleared, so mergePaymentAbos never
        // brings them back; only adding through printAbos does.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i) instanceof PrintAboEntry) {
                entries.remove(i);
            }
        }
    }

    /**
     * Takes back, of the entries the clear* calls dropped, those the store restored that are still
     * valid now.
     */
    public synchronized void mergePaymentAbos() {
        Date now = new Date();
        for (AboEntry e : cleared) {
            // Only the subscription kinds are checked for validity. A cleared issue entry comes
            // back whenever it is restored and not rejected.
            boolean valid = !(e instanceof ExtendedAboEntry) || ((ExtendedAboEntry) e).isValidAt(now);
            if (e.restored && valid && !e.rejected) {
                // If an equal entry was added since the clear, put replaces it with the cleared
                // object.
                put(e);
            }
        }
        // Emptied afterwards, so each clear is merged back at most once.
        cleared.clear();
    }

    /** Resolves the pending purchases against the state's catalog. */
    public synchronized void syncWithState(com.obnomex.p4p.AppState state) {
        Catalog catalog = state != null ? state.getCatalog() : null;
        if (catalog == null) {
            return;
        }
        try {
            for (int i = 0; i < pendingPurchases.size(); i++) {
                // Each pending purchase is rebuilt from its own JSON against the state's catalog.
                // If one fails, those before it are already replaced and the rest stay as they
                // were.
                pendingPurchases.set(i, Purchase.fromJson(pendingPurchases.get(i).toJson(), catalog));
            }
        } catch (JSONException e) {
            // the purchases were read with the same format
        }
    }

    /** Brings the model up to date with the state, and lets each external abo recheck itself. */
    public void restore(com.obnomex.p4p.AppState state) {
        syncWithState(state);
        for (ExternalAbo abo : externalAbos) {
            abo.scheduleSsoUpdate();
        }
    }

    // ---------------------------------------------------------------- storage

    /** Reads the file; false (and an empty model) when it cannot be read. */
    @Override
    public synchronized boolean load() {
        // Everything is emptied first, so a failed read leaves an empty model rather than a mix of
        // old and new.
        entries.clear();
        printAbos.clear();
        pendingPurchases.clear();
        downloads.clear();
        externalData.clear();
        if (!super.load()) {
            return false;
        }
        try {
            // Block 1 holds the JSON document save writes. A missing block leaves the lists empty
            // but still counts as loaded.
            byte[] data = readBlock(1);
            if (data != null) {
                JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
                JSONArray list = root.getJSONArray("entries");
                for (int i = 0; i < list.length(); i++) {
                    entries.add(readEntry(list.getJSONObject(i)));
                }
                list = root.getJSONArray("printAbos");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject json = list.getJSONObject(i);
                    AboEntry e = readEntry(json);
                    // Only print abos saved as active go into entries, while all of them go into
                    // the print list. addElement bypasses PrintAboList.add, which would put the
                    // entry into entries whatever the flag.
                    if (json.optBoolean("active")) {
                        entries.add(e);
                    }
                    printAbos.addElement(e);
                }
                list = root.getJSONArray("pending");
                // Pending purchases resolve against whatever catalog is current at load time;
                // syncWithState can redo this later.
                Catalog catalog = Catalog.current();
                for (int i = 0; i < list.length(); i++) {
                    pendingPurchases.add(Purchase.fromJson(list.getJSONObject(i), catalog));
                }
                list = root.getJSONArray("downloads");
                for (int i = 0; i < list.length(); i++) {
                    downloads.add(list.getInt(i));
                }
            }
            // Block 2 is binary: a count, then for each external abo its type, its byte length and
            // its bytes, in the layout save writes.
            byte[] ext = readBlock(2);
            if (ext != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(ext));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    int type = in.readInt();
                    byte[] abo = new byte[in.readInt()];
                    in.readFully(abo);
                    externalData.put(type, abo);
                }
            }
            return true;
        } catch (JSONException | IOException e) {
            entries.clear();
            printAbos.clear();
            pendingPurchases.clear();
            downloads.clear();
            externalData.clear();
            return false;
        }
    }

    private static AboEntry readEntry(JSONObject json) throws JSONException {
        AboEntry e;
        // kind maps back to the class whose kind() wrote the entry. An unknown kind throws and
        // fails the whole load.
        switch (json.getString("kind")) {
            case "issue": e = new IssueEntry(); break;
            case "bundleIssue": e = new BundleIssueEntry(); break;
            case "period": e = new PeriodEntry(); break;
            case "bundlePeriod": e = new BundlePeriodEntry(); break;
            case "print": e = new PrintAboEntry(); break;
            case "external": e = new ExternalEntry(); break;
            default: throw new JSONException("unknown entry " + json.getString("kind"));
        }
        e.read(json);
        return e;
    }

    @Override
    public synchronized boolean save() {
        try {
            JSONObject root = new JSONObject();
            JSONArray list = new JSONArray();
            for (AboEntry e : entries) {
                // Print abos are left out here and written only in printAbos with their active
                // flag, so an active one is not stored twice.
                if (!(e instanceof PrintAboEntry)) {
                    list.put(e.toJson());
                }
            }
            root.put("entries", list);
            list = new JSONArray();
            for (AboEntry e : printAbos) {
                // entries.contains compares identity, so active means the very object in the print
                // list is also live.
                list.put(e.toJson().put("active", entries.contains(e)));
            }
            root.put("printAbos", list);
            list = new JSONArray();
            for (Purchase p : pendingPurchases) {
                list.put(p.toJson());
            }
            root.put("pending", list);
            list = new JSONArray();
            for (Integer id : downloads) {
                list.put(id);
            }
            root.put("downloads", list);
            writeBlock(1, root.toString().getBytes(StandardCharsets.UTF_8));

            // Starts from the stored bytes of types that have no live abo, then overlays each live
            // abo's current state, so neither kind is lost.
            Map<Integer, byte[]> ext = new HashMap<>(externalData);
            for (ExternalAbo abo : externalAbos) {
                ext.put(abo.getType(), abo.toBytes());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(ext.size());
            for (Map.Entry<Integer, byte[]> e : ext.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            writeBlock(2, bytes.toByteArray());
        } catch (JSONException | IOException e) {
            // On failure false is returned and super.save is not called; otherwise the result is
            // super.save's.
            return false;
        }
        return super.save();
    }
}
