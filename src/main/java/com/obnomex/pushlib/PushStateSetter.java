/*
 * Asks the server to turn push on or off for this app and mirrors the result into the shared
 * GcmPushManager. It does nothing, not even post an event, when the app or base URL is not ready.
 * An empty errorCode stores the requested value, saves it, posts evPushStateSaved and informs the
 * optional listener. A non-empty errorCode or any exception instead posts evPushStateSaveFailed
 * with the unchanged current value.
 */
package com.obnomex.pushlib;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.Http;

import java.net.URLEncoder;

import org.json.JSONObject;

    class PushStateSetter implements Runnable {
        final GcmPushManager manager;
        final boolean enabled;
        final GcmPushManager.PushStateListener listener;
        PushStateSetter(GcmPushManager manager, boolean enabled, GcmPushManager.PushStateListener listener){
            this.manager= manager;
            this.enabled= enabled;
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


                // The request is the base URL followed by setpushstateon or setpushstateoff, the
                // encoded app id and a newsstand flag of 1 or 0.
                String gcmPushInfo = (enabled ? "setpushstateon" : "setpushstateoff")
                        + "&appid=" + newsstandAppCode + "&newsstand=" + newsstand;


                String body = Http.get(App.get().getState().getConfig().getBaseUrl() + gcmPushInfo).getData();
                JSONObject json = new JSONObject(body);

                String err = json.getString("errorCode");
                if (err.equalsIgnoreCase("")) {
                    manager.pushEnabled = enabled;
                    manager.save();

                    EventBus.post("evPushStateSaved", new Boolean(manager.pushEnabled));
                    if(listener!=null)
                        listener.onPushStateChanged(manager.pushEnabled);
                    return;
                }
            } catch (Exception e) {}
            EventBus.post("evPushStateSaveFailed", new Boolean(manager.pushEnabled));
        }
    }
