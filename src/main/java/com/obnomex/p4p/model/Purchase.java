/*
 * Records one store purchase of a product or bundle together with its transaction id, receipt,
 * signature, price and date, and converts it to and from JSON for storage. While a live PayItem is
 * attached, the transaction and price getters read from it; otherwise they read the fields set by
 * the restore, pending-bundle or stored-JSON paths. Parsing a store record resolves the sku
 * against the running app's bundle list and catalog, so the app state should hold both before
 * restoring.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

import java.util.Date;

import lib.core.payment.PayItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase: a product (kind 1) or a bundle (kind 2), with what the store reported for
 * it. While the store purchase runs, the values come from the store's item as it fills them in.
 */
public class Purchase {

    private final int kind;
    private final PriceItem priceItem;
    private final Issue issue;
    private final PayItem item;
    private final String bundleSku;
    private String transactionId;
    private String receipt;
    private String signature;
    private String priceString;
    private double price;
    private String currency;
    private Date purchaseDate;

    private Purchase(int kind, PriceItem priceItem, Issue issue, PayItem item, String bundleSku) {
        this.kind = kind;
        this.priceItem = priceItem;
        this.issue = issue;
        this.item = item;
        this.bundleSku = bundleSku;
        // Defaults to the moment of construction; parse and fromJson overwrite it from the record
        // when the record has a time.
        this.purchaseDate = new Date();
    }

    /** A purchase of the product for the issue through the store item. */
    public Purchase(PriceItem priceItem, Issue issue, PayItem item) {
        this(1, priceItem, issue, item, null);
    }

    /** A purchase the store restored, with its receipt and signature. */
    public Purchase(PriceItem priceItem, Issue issue, String receipt, String signature) {
        this(1, priceItem, issue, null, null);
        this.receipt = receipt;
        this.signature = signature;
    }

    /** A bundle bought in the store that the payment server has not accepted yet. */
    static Purchase pendingBundle(Bundle bundle, String transactionId, String receipt,
                                  String signature, String price, String currency) {
        // A bundle purchase carries only the bundle sku and issue, with no price item.
        Purchase p = new Purchase(2, null, bundle.getIssue(), null, bundle.getSku());
        p.transactionId = transactionId;
        p.receipt = receipt;
        p.signature = signature;
        p.priceString = price;
        p.currency = currency;
        return p;
    }

    /**
     * A purchase the store restored. purchaseData is the store's record {"orderId", "productId",
     * "purchaseTime"}; payload is what the app gave the purchase: {"issueId": n}, if anything. A
     * sku of the state's bundle list makes a bundle purchase. Returns null for a record that
     * cannot be read.
     */
    public static Purchase parse(String purchaseData, String receiptId, String signature, String payload) {
        try {
            JSONObject data = new JSONObject(purchaseData);
            String sku = data.getString("productId");
            // Without a running app or state, both catalog and bundle list stay null, and the
            // record still yields a product purchase with no price item or issue.
            AppState state = App.get() != null ? App.get().getState() : null;
            Catalog catalog = state != null ? state.getCatalog() : null;
            Purchase p;
            Bundle.BundleList bundles = state != null ? state.getBundleList() : null;
            // A sku in the bundle list makes a kind 2 purchase, and the payload is not read.
            if (bundles != null && bundles.findBySku(sku) != null) {
                p = new Purchase(2, null, null, null, sku);
            } else {
                PriceItem priceItem = catalog != null ? catalog.findPriceItem(sku) : null;
                Issue issue = null;
                if (payload != null && catalog != null) {
                    // A payload without issueId looks up -1; a payload that is not JSON makes the
                    // whole parse return null.
                    int issueId = new JSONObject(payload).optInt("issueId", -1);
                    issue = catalog.findIssue(issueId);
                }
                p = new Purchase(1, priceItem, issue, null, null);
            }
            p.transactionId = data.optString("orderId", null);
            p.receipt = receiptId;
            p.signature = signature;
            if (data.has("purchaseTime")) {
                // Read as milliseconds since the epoch, the unit Date(long) takes.
                p.purchaseDate = new Date(data.getLong("purchaseTime"));
            }
            return p;
        } catch (JSONException e) {
            return null;
        }
    }

    /** 1 a product, 2 a bundle. */
    public int getKind() {
        return kind;
    }

    public String getBundleSku() {
        return bundleSku;
    }

    public PriceItem getPriceItem() {
        return priceItem;
    }

    public Issue getIssue() {
        return issue;
    }

    public Publication getPublication() {
        if (priceItem != null && priceItem.getPublication() != null) {
            return priceItem.getPublication();
        }
        return issue != null ? issue.getPublication() : null;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public String getTransactionId() {
        // Once present, the store item wins over the stored fields for this and the following
        // getters, so values it reports after construction show through.
        return item != null ? item.getTransactionId() : transactionId;
    }

    public String getReceipt() {
        return item != null ? item.getReceipt() : receipt;
    }

    public String getSignature() {
        return item != null ? item.getSignature() : signature;
    }

    public double getPrice() {
        return item != null ? item.getPriceAmount() : price;
    }

    /** The price as the store shows it. */
    public String getPriceString() {
        return item != null ? item.getPrice() : priceString;
    }

    public String getCurrency() {
        return item != null ? item.getCurrency() : currency;
    }

    public String getCurrencyCode() {
        return getCurrency();
    }

    /** Consumable products and bundles are consumed once recorded. */
    public boolean needsConsume() {
        // Bundles always need consuming; products need it only when their price item is
        // consumable, and a purchase without a price item never does.
        return kind == 2 || (priceItem != null && priceItem.isConsumed());
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", kind);
        // The getters are used so that a live store item's values get stored; the issue id is -1
        // without an issue, matching the default that fromJson reads.
        json.put("bundleSku", bundleSku);
        json.put("sku", priceItem != null ? priceItem.getSku() : null);
        json.put("issueId", issue != null ? issue.getId() : -1);
        json.put("transactionId", getTransactionId());
        json.put("receipt", getReceipt());
        json.put("signature", getSignature());
        json.put("price", getPriceString());
        json.put("currency", getCurrency());
        json.put("date", purchaseDate.getTime());
        return json;
    }

    /** A stored purchase, resolved against the catalog (null: no catalog). */
    static Purchase fromJson(JSONObject json, Catalog catalog) throws JSONException {
        // Without a catalog, or for an unknown sku, the price item stays null; since org.json
        // drops a key put with null, has("sku") also covers purchases stored without a price item.
        PriceItem priceItem = catalog != null && json.has("sku") ? catalog.findPriceItem(json.getString("sku")) : null;
        Issue issue = catalog != null ? catalog.findIssue(json.optInt("issueId", -1)) : null;
        Purchase p = new Purchase(json.getInt("kind"), priceItem, issue, null, json.optString("bundleSku", null));
        p.transactionId = json.optString("transactionId", null);
        p.receipt = json.optString("receipt", null);
        p.signature = json.optString("signature", null);
        p.priceString = json.optString("price", null);
        p.currency = json.optString("currency", null);
        // The date is required, so a record without one throws JSONException.
        p.purchaseDate = new Date(json.getLong("date"));
        return p;
    }
}
