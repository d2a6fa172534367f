/*
 * Keeps one process-wide monitor that classifies the active network and, through a default-network
 * callback, posts an event each time the classification changes. init must run first: it records
 * the starting type, so the first callbacks post only real changes. notifyNetworkType holds the
 * last type and shares the class lock with init.
 */
package com.obnomex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.obnomex.events.EventBus;

/**
 * Tells which kind of network the device uses now, and posts "evNetworkTypeChanged" (payload the
 * new NetworkType) whenever the kind changes.
 */
public class NetworkMonitor {

    public static final String EV_NETWORK_TYPE_CHANGED = "evNetworkTypeChanged";

    /** WIFI stands for every connection that is not cellular (Wi-Fi, Ethernet). */
    public enum NetworkType { NONE, MOBILE, WIFI }

    private static NetworkMonitor sInstance;
    /**
     * The last type seen; only init and notifyNetworkType write it, both under the class lock.
     */
    private static NetworkType sLastType;

    private final ConnectivityManager mConnectivity;

    private NetworkMonitor(Context context) {
        mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Starts watching the default network; later calls do nothing. */
    public static synchronized void init(Context context) {
        if (sInstance != null) {
            return;
        }
        sInstance = new NetworkMonitor(context.getApplicationContext());
        sLastType = sInstance.getNetworkType();
        sInstance.mConnectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Each callback reads the active network again instead of using the one passed in,
                // so all three come down to the same check.
                notifyNetworkType(sInstance.getNetworkType());
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                notifyNetworkType(sInstance.getNetworkType());
            }

            @Override
            public void onLost(Network network) {
                notifyNetworkType(sInstance.getNetworkType());
            }
        });
    }

    /** null before init. */
    public static NetworkMonitor getInstance() {
        return sInstance;
    }

    /** The kind of the active network, read now. */
    public NetworkType getNetworkType() {
        Network active = mConnectivity.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : mConnectivity.getNetworkCapabilities(active);
        // A network without the INTERNET capability counts as NONE, the same as no network at all.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return NetworkType.NONE;
        }
        // A network with both a cellular and another transport counts as MOBILE, since cellular is
        // tested first.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NetworkType.MOBILE : NetworkType.WIFI;
    }

    /** Records type as the current kind; posts the change event when it differs from the last. */
    public static synchronized void notifyNetworkType(NetworkType type) {
        // Repeated callbacks with an unchanged type, e.g. capability changes on the same Wi-Fi,
        // post nothing.
        if (type == sLastType) {
            return;
        }
        sLastType = type;
        EventBus.post(EV_NETWORK_TYPE_CHANGED, type);
    }
}
