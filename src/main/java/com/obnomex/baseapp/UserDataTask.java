package com.obnomex.baseapp;

import com.obnomex.p4p.AsyncLoadTask;

import org.json.JSONObject;

/**
 * Runs on a worker thread because getUserData blocks. With user data, it builds the entitlement
 * check and starts it on the main thread. Without data, it only hides the progress view. Missing
 * fields become "" through optString, and the trimmed name is "" when both names are empty.
 */
class UserDataTask implements Runnable {
    final LoginFragment fragment;
    final String sessionId;

    UserDataTask(LoginFragment fragment, String sessionId) {
        this.fragment = fragment;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        JSONObject userDataJSON = fragment.getUserData(sessionId);

        if(userDataJSON != null) {
            LogCat.d(LoginFragment.LOG_TAG, userDataJSON.toString());

            String accountReference = userDataJSON.optString("accountReference");

            String firstName = userDataJSON.optString("firstName");
            String surName = userDataJSON.optString("lastName");
            String fullName = firstName + " " + surName;
            String email = userDataJSON.optString("email");

            fragment.p4pTask = new AsyncLoadTask(new SsoEntitlementCheck(sessionId, accountReference, fullName.trim(), email), fragment.p4pListener);
            fragment.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.p4pTask.executeOnP4PExecutor();
                }
            });
        }
        else {
            fragment.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.hideProgress();
                }
            });
        }
    }
}
