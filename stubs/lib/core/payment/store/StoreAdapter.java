// Stand-in for the maker's store-billing library (no registry serves it): the app-store adapter.
// There is no store behind it, so it answers unpaid: no product has a store price, every purchase
// ends not completed and every restore fails (a reported success would purge downloads). Only a
// test's own call of the setTest... setters below changes that.
package lib.core.payment.store;

import android.app.Activity;
import android.util.Log;

import lib.core.payment.PayAdapter;
import lib.core.payment.PayItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreAdapter extends PayAdapter {

    protected static final String TAG = "StoreAdapter";

    /** A price the store offers. */
    protected static final class Price {
        public final double amount;
        public final String currency;

        Price(double amount, String currency) {
            this.amount = amount;
            this.currency = currency;
        }
    }

    private static final Map<String, Price> sStorePrices = new HashMap<>();
    private static volatile boolean sPurchasesComplete;
    private static volatile boolean sRestoreSucceeds;

    /** Test use only: the store offers this product at this price. */
    public static void setTestPrice(String productId, double amount, String currency) {
        synchronized (sStorePrices) {
            sStorePrices.put(productId.toLowerCase(), new Price(amount, currency));
        }
    }

    /** Test use only: purchases complete (true) or end not completed (false, the default). */
    public static void setTestPurchasesComplete(boolean complete) {
        sPurchasesComplete = complete;
    }

    /** Test use only: restores succeed (true) or fail (false, the default). */
    public static void setTestRestoreSucceeds(boolean succeeds) {
        sRestoreSucceeds = succeeds;
    }

    /** The store's price of a product, or null when the store does not offer it. */
    protected static Price storePrice(String productId) {
        synchronized (sStorePrices) {
            return productId == null ? null : sStorePrices.get(productId.toLowerCase());
        }
    }

    @Override
    public void prepare() {
        Log.i(TAG, "prepare(): no store connected, purchases are not offered");
    }

    @Override
    public <T extends PayItem> String purchase(Activity act, final PurchaseCallback<T> callback,
            final T item, final Object payload) {
        final String sku = item.getSku();
        final boolean completed = sPurchasesComplete;
        String orderId = null;
        if (completed) {
            orderId = "standin." + UUID.randomUUID();
            try {
                JSONObject data = new JSONObject();
                data.put("orderId", orderId);
                data.put("productId", storeSku(sku));
                data.put("purchaseTime", System.currentTimeMillis());
                recordPurchase(item, orderId, data.toString(), UUID.randomUUID().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Log.i(TAG, "purchase(" + storeSku(sku) + "): " + (completed ? "completed" : "not completed"));
        onMainThread(new Runnable() {
            @Override
            public void run() {
                callback.payLibPurchaseResult(sku, item, completed, payload);
            }
        });
        return orderId;
    }

    @Override
    public void consume(List<?> purchases) {
        Log.i(TAG, "consume(): " + purchases.size() + " purchase(s)");
    }

    @Override
    public void restore(Listener listener, final Integer groupId) {
        final Listener target = listenerOr(listener);
        final boolean succeeds = sRestoreSucceeds;
        Log.i(TAG, "restore(): " + (succeeds ? "succeeded" : "failed"));
        if (target == null) {
            return;
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                target.payLibRestoreFinished(succeeds, groupId == null ? 0 : groupId);
            }
        });
    }
}
