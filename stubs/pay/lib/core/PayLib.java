// Stand-in for the maker's store-billing library (no registry serves it; the sources also import it
// as shared.core.paylib, payment.library.core and ext.lib.billing). It is the app's store adapter
// (see lib.core.payment.store.StoreAdapter) and answers unpaid: no product has a store price unless
// a test's own StoreAdapter.setTestPrice call gives it one.
package pay.lib.core;

import android.content.Context;
import android.util.Log;

import lib.core.payment.PayAdapter;
import lib.core.payment.store.StoreAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayLib extends StoreAdapter {

    public interface PayLibDataListener {
        void payLibItemDataLoaded(List<PayLibItem> items);
    }

    public interface PayLibPurchaseListener extends PayAdapter.PurchaseCallback<PayLibItem> {
    }

    private static PayLib sInstance;
    private static Object sPayConfig;
    private static final Map<String, String> sLocalPrices = new HashMap<>();

    private final Context mContext;
    private final String mKey;
    private final boolean mDebug;

    private PayLib(Context context, String key, boolean debug) {
        mContext = context;
        mKey = key;
        mDebug = debug;
    }

    /** Null until init() ran. */
    public static PayLib getInstance() {
        return sInstance;
    }

    public static PayLib get() {
        return sInstance;
    }

    /**
     * Makes the library the app's pay adapter. An application that is a PayAdapter.Listener gets
     * the restore results.
     */
    public static synchronized void init(Context context, String key, boolean debug) {
        if (sInstance != null) {
            return;
        }
        sInstance = new PayLib(context.getApplicationContext(), key, debug);
        install(sInstance);
        Context app = sInstance.mContext;
        if (app instanceof PayAdapter.Listener) {
            PayAdapter.setup((PayAdapter.Listener) app);
        }
    }

    /** Keeps the store configuration the server sent. */
    public static void setup(Object payConfig) {
        sPayConfig = payConfig;
        Log.i(TAG, "setup(): pay config " + (payConfig == null ? "missing" : "kept"));
    }

    /**
     * Keeps the app's own price list (lines "productId,price"). It is not offered: only a price
     * the store answers makes a product buyable.
     */
    public static void loadPrices(String csv) {
        synchronized (sLocalPrices) {
            sLocalPrices.clear();
            for (String line : csv.split("\r?\n")) {
                String[] cells = line.split("[,;]", 2);
                if (cells.length == 2 && !cells[0].trim().isEmpty()) {
                    sLocalPrices.put(cells[0].trim(), cells[1].trim());
                }
            }
            Log.i(TAG, "loadPrices(): " + sLocalPrices.size() + " local price(s)");
        }
    }

    /** No store account is signed in here. */
    public String getAccountUid() {
        return null;
    }

    /** Throws when the library was set up without a key. */
    public void verify() {
        if (mKey == null) {
            throw new IllegalStateException("PayLib has no key");
        }
    }

    /**
     * Answers on the main thread with one item for each product id the store offers a price for;
     * others are left out, so the list may be empty.
     */
    public void loadItemData(final PayLibDataListener listener, List<String> productIds,
            String purchaseContext) {
        final List<PayLibItem> items = new ArrayList<>();
        for (String productId : productIds) {
            Price price = storePrice(productId);
            if (price != null) {
                items.add(new PayLibItem(productId, price.amount, price.currency));
            }
        }
        if (mDebug) {
            Log.d(TAG, "loadItemData(" + purchaseContext + "): " + items.size() + " of "
                    + productIds.size() + " offered");
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.payLibItemDataLoaded(items);
            }
        });
    }
}
