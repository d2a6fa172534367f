// Stand-in for the maker's store-billing library (no registry serves it): a product as the store
// offers it to the app's screens. Token and purchase data stay null until a purchase completes.
package pay.lib.core;

import lib.core.payment.PayItem;

public class PayLibItem extends PayItem {

    private final String productId;

    PayLibItem(String productId, double priceAmount, String currency) {
        super(productId, priceAmount, currency);
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return token;
    }

    public String getPurchaseData() {
        return purchaseData;
    }
}
