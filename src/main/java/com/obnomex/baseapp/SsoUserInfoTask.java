/*
 * Background task that posts the stored SSO id and token to a user-info URL from the SSO settings
 * and saves the returned email in preferences. Missing values, network errors, a failed response
 * or an unparsable body give false. Every result ends with the evSsoUserInfoUpdated event.
 */
package com.obnomex.baseapp;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.BaseAsyncTask;
import com.obnomex.util.Http;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SsoUserInfoTask extends BaseAsyncTask {

    @Override
    protected Boolean doInBackground() {
        try {
            String ssoIuid = MMApp.get().getState().getConfig().getSettings().getString("SSO", "userInfo", null);
            String ssoToken = DeviceIdentity.get().getSsoId(16, null);
            String ssoPsId = DeviceIdentity.get().getSsoId();

            if (ssoIuid == null || ssoIuid.isEmpty() || ssoToken == null || ssoToken.isEmpty() || ssoPsId == null || ssoPsId.isEmpty()) {
                return false;
            }

            Map<String, String> params = new HashMap<>();
            params.put("ssoId", ssoPsId);
            params.put("token", ssoToken);
            Http.HttpResult<String> r;
            try {
                r = Http.post(
                        ssoIuid,
                        params
                );

            } catch (Exception e) {
                return false;
            }
            if (!r.isSuccess()) {
                return false;
            }

            String responseBody = r.getData();

            // The body must be a JSON array whose first element is an object; for example,
            // [{"email":"x"}] saves x. An empty array throws and gives false.
            JSONObject data = new JSONObject(new JSONArray(responseBody).get(0).toString());

            String email = data.optString("email", "");

            // Save string for later use
            if (email != null && !email.isEmpty()) {
                App.editPreferences().putString("prefSsoUserEmail", email).commit();
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute((Boolean) result);
        // Posted whatever the result, so listeners must read the preference rather than assume it
        // changed.
        EventBus.post("evSsoUserInfoUpdated", null);
    }
}
