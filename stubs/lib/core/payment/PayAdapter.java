// Stand-in for the maker's store-billing library (no registry serves it): the adapter between the
// app and the store. Written from its callers in com.obnomex.p4p.App. The only adapter is
// store.StoreAdapter, a store that answers unpaid (see there).
package lib.core.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import lib.core.payment.store.StoreAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PayAdapter {

    /** Gets what the store restores. */
    public interface Listener {
        void payLibItemRestored(String sku, String msg, Object price, String purchaseData,
                String receiptId, String signature);

        void payLibSubscriptionPeriodRestored(String sku, String msg, Object price, String orderId,
                Date start, Date end, String receiptId, String purchaseToken);

        void payLibRestoreFinished(boolean isSuccess, int groupId);
    }

    /** Gets the outcome of one purchase, with the payload given to purchase(). */
    public interface PurchaseCallback<T extends PayItem> {
        void payLibPurchaseResult(String sku, T item, boolean resultOK, Object payload);
    }

    private static PayAdapter sAdapter;
    private static Listener sListener;
    private static final Map<String, String> sSkuMapping = new HashMap<>();

    public static PayAdapter get() {
        return sAdapter;
    }

    /** Keeps the listener for restores and makes a store adapter when there is none yet. */
    public static void setup(Listener listener) {
        sListener = listener;
        if (sAdapter == null) {
            sAdapter = new StoreAdapter();
        }
    }

    protected static void install(PayAdapter adapter) {
        sAdapter = adapter;
    }

    protected static Listener listenerOr(Listener listener) {
        return listener != null ? listener : sListener;
    }

    /** Takes a JSON object that maps the app's skus to the store's product ids. */
    public static void setSkuMapping(String json) {
        try {
            JSONObject mapping = new JSONObject(json);
            synchronized (sSkuMapping) {
                sSkuMapping.clear();
                for (Iterator<String> it = mapping.keys(); it.hasNext(); ) {
                    String sku = it.next();
                    sSkuMapping.put(sku, mapping.getString(sku));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("sku mapping is no JSON object", e);
        }
    }

    /** The store's product id for an app sku: the mapped one, else the sku itself. */
    protected static String storeSku(String sku) {
        synchronized (sSkuMapping) {
            String mapped = sSkuMapping.get(sku);
            return mapped != null ? mapped : sku;
        }
    }

    /** Fills in what a completed purchase gives the item. */
    protected static void recordPurchase(PayItem item, String orderId, String purchaseData, String token) {
        item.transactionId = orderId;
        item.purchaseData = purchaseData;
        item.token = token;
    }

    /** Store answers reach the app on the main thread. */
    protected static void onMainThread(Runnable run) {
        new Handler(Looper.getMainLooper()).post(run);
    }

    public abstract void prepare();

    /** Returns the order id of a completed purchase, else null. */
    public abstract <T extends PayItem> String purchase(Activity act, PurchaseCallback<T> callback,
            T item, Object payload);

    public abstract void consume(List<?> purchases);

    /** A null group restores every group. */
    public abstract void restore(Listener listener, Integer groupId);
}
