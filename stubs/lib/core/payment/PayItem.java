// Stand-in for the maker's store-billing library (no registry serves it): one product the store
// can sell. Written from its callers in com.obnomex.p4p.App; the purchase fields stay null until a
// purchase completes (see store.StoreAdapter).
package lib.core.payment;

import java.text.NumberFormat;
import java.util.Currency;

public class PayItem {

    private final String sku;
    private final double priceAmount;
    private final String currency;
    private boolean consumable;
    private Object payload;

    String transactionId;
    protected String purchaseData;
    protected String token;

    protected PayItem(String sku, double priceAmount, String currency) {
        this.sku = sku;
        this.priceAmount = priceAmount;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }

    protected boolean isConsumable() {
        return consumable;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /** The store's purchase record (JSON) once bought. */
    public String getReceipt() {
        return purchaseData;
    }

    /** This stand-in cannot sign a receipt, so there is no signature. */
    public String getSignature() {
        return null;
    }

    /** The price as shown to the user, in the item's currency. */
    public String getPrice() {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        return format.format(priceAmount);
    }

    public double getPriceAmount() {
        return priceAmount;
    }

    public String getCurrency() {
        return currency;
    }
}
