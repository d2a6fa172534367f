/*
 * Fetches the server's push-enabled state for this app on the caller's thread and stores it in the
 * shared GcmPushManager. It returns silently when the app or its base URL is not ready. A response
 * with an empty errorCode sets pushEnabled from its "state" text, saves it, posts
 * evPushStateUpdated (which PushManager reacts to) and then informs the optional listener. Any
 * other response, and any exception, changes nothing and is only logged.
 */
package com.obnomex.pushlib;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.Http;

import java.net.URLEncoder;

import org.json.JSONObject;

class PushStateFetcher implements Runnable {
    final GcmPushManager manager;
    final GcmPushManager.PushStateListener listener;
    PushStateFetcher(GcmPushManager manager, GcmPushManager.PushStateListener listener) {
        this.manager= manager;
        this.listener= listener;
    }

    @Override
    public void run() {
        try {
            if (App.get() == null || App.get().getState() == null
                    || App.get().getState().getConfig() == null
                    || App.get().getState().getConfig().getBaseUrl() == null
                    || App.get().getState().getConfig().getBaseUrl().length() == 0) {
                return;
            }

            AppConfig c = AppConfig.current;
            String newsstand= c.newsstand?"1":"0";

            String newsstandAppCode = URLEncoder.encode(c.getAppId(), "utf-8");


            String gcmPushInfo = newsstandAppCode + "&newsstand=" + newsstand;


            String body = Http.get(App.get().getState().getConfig().getBaseUrl() + gcmPushInfo).getData();
            JSONObject json = new JSONObject(body);

            String err = json.getString("errorCode");
            if (err.equalsIgnoreCase("")) {
                // The comparison ignores case, so "TRUE" and "true" both enable push and any other
                // text disables it.
                manager.pushEnabled = json.getString("state").equalsIgnoreCase("true");
                manager.save();

                EventBus.post("evPushStateUpdated", new Boolean(manager.pushEnabled));
                if(listener!=null){
                    listener.onPushStateChanged(manager.pushEnabled);
                }
            }
        } catch (Exception e) {
            Log.e("GCMPushManager", "getCurrentPushState FAILED", e);
        }
    }

}
