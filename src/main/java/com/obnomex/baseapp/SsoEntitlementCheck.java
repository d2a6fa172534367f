/*
 * SSO subscription check. It fetches the subscriber's entitlements as a JSON array from a
 * configured endpoint and picks the entry whose identifier matches the app's configured
 * entitlement id. It grants access to issues of the publication named DEFAULT while that
 * publication's latest issue predates the entitlement's end date. The identity fields and the raw
 * JSON are stored by writeFields and restored by readFields, which derives the entitlement again
 * from the stored JSON. scheduleSsoUpdate starts a background refresh through the inherited
 * refreshAboAccess.
 */
package com.obnomex.baseapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.Publication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SsoEntitlementCheck extends ExternalAbo {
    /**
     * Empty instance whose fields are filled later by readFields. The second super argument is
     * false here and true in the constructor that takes the fields.
     */
    public SsoEntitlementCheck() {
        super(0, false);
    }

    public SsoEntitlementCheck(final String sessionId, final String subscriberId, final String clientId, final String deviceId) {
        super(0, true);
        this.sessionId = sessionId;
        this.subscriberId = subscriberId;
        this.clientId = clientId;
        this.deviceId = deviceId;
    }

    @Override
    protected boolean readFields(final DataInput dataInput) throws IOException {
        // Reads in the same order writeFields writes, so both orders must change together. Nulls
        // written as empty strings come back as empty strings, not null.
        sessionId = dataInput.readUTF();
        subscriberId = dataInput.readUTF();
        clientId = dataInput.readUTF();
        deviceId = dataInput.readUTF();
        entitlementsJson = dataInput.readUTF();
        // The entitlement itself is never stored. It is rebuilt from the cached JSON, so access
        // decisions work after a restore without a network call.
        entitlement = findEntitlement(entitlementsJson, MMApp.get().getSSOEntitlementId());
        return true;
    }

    @Override
    protected Result performRemoteCheck() {
        // A 2xx response stores the body and returns VALID even when no entitlement matches. A 5xx
        // response or any exception gives FAILED_TO_CHECK, and any other code, such as 401 or 404,
        // gives INVALID.
        final Result ret = Result.FAILED_TO_CHECK;
        if (httpClient == null)
            httpClient = new OkHttpClient();
        try {
            // The configured endpoint is a format string whose placeholder receives the subscriber
            // id.
            final String endpoint = String.format(MMApp.get().getSSOEntitlementsEndpoint(), subscriberId);

            final Request req = new Request.Builder()
                    .url(endpoint)
                    .addHeader("X-SessionId", sessionId)
                    .addHeader("X-ClientId", MMApp.get().getSSOXClientId())
                    .addHeader("X-ClientPassword", MMApp.get().getSSOXClientPassword())
                    .addHeader("x-version", "11.11.0")
                    .build();
            // execute is synchronous and blocks the calling thread until the response arrives.
            final Response resp = httpClient.newCall(req).execute();

            if (resp.isSuccessful()) {
                entitlementsJson = resp.body().string();
                entitlement = findEntitlement(entitlementsJson, MMApp.get().getSSOEntitlementId());
                return Result.VALID;
            } else if (resp.code() >= 500)
                return ret;
            else
                return Result.INVALID;
        } catch (Exception ex) {
            final String error = "performCheck(), ex" + ex;
        }
        return ret;
    }

    @Override
    public String[] getDocAccessKeys(final Issue selIssue) {
        // Because hasDocAccess only passes publications named DEFAULT, ignoring case, the key is
        // like "BV_SSOAbo_DEFAULT" with the publication's own spelling.
        if (!hasDocAccess(selIssue))
            return new String[]{};

        return new String[]{String.format("BV_SSOAbo_%s", selIssue.getPublication().getName())};
    }

    /**
     * Keeps only endDate. A missing or malformed startDate or endDate throws ParseException, which
     * findEntitlement turns into null.
     */
    class Entitlement {
        final Date endDate;

        public Entitlement(final JSONObject jsonEntitlement) throws ParseException {
            final String name = jsonEntitlement.optString("name");
            final String identifier = jsonEntitlement.optString("identifier");
            final Date startDate = DATE_FORMAT.parse(jsonEntitlement.optString("startDate"));
            endDate = DATE_FORMAT.parse(jsonEntitlement.optString("endDate"));
        }
    }

    /**
     * Returns the first array element whose trimmed identifier equals name, ignoring case. It
     * stops at that match even if the match fails to parse. It returns null for empty input, no
     * match, or JSON that is not an array.
     */
    protected Entitlement findEntitlement(final String json, final String name) {
        if (json == null || json.isEmpty() || name == null || name.isEmpty())
            return null;

        try {
            final JSONArray ent = new JSONArray(json);
            for (int z = 0; z < ent.length(); z++) {
                final JSONObject curr = ent.getJSONObject(z);
                final String ident = curr.optString("identifier").trim();
                if (name.equalsIgnoreCase(ident)) {
                    return new Entitlement(curr);
                }
            }
        } catch (Exception ex) {
            final String error = "getEntitlement(), ex " + ex;
        }

        return null;
    }


    @Override
    protected Date getExpiryDate() {
        return null;
    }

    @Override
    protected boolean writeFields(final DataOutput dataOutput) throws IOException {
        // Nulls become empty strings because writeUTF needs a non-null string. writeUTF also caps
        // each encoded value at 65535 bytes, so a larger JSON body throws UTFDataFormatException.
        dataOutput.writeUTF(sessionId == null ? "" : sessionId);
        dataOutput.writeUTF(subscriberId == null ? "" : subscriberId);
        dataOutput.writeUTF(clientId == null ? "" : clientId);
        dataOutput.writeUTF(deviceId == null ? "" : deviceId);
        dataOutput.writeUTF(entitlementsJson == null ? "" : entitlementsJson);
        return true;
    }

    @Override
    protected String getCacheKey() {
        return null;
    }

    @Override
    public boolean hasDocAccess(final Issue selIssue) {
        // Any exception on the way, such as a missing publication, latest issue or date, yields
        // false.
        try {
            if (selIssue == null || entitlement == null)
                return false;

            final Publication pub = selIssue.getPublication();
            if (!"DEFAULT".equalsIgnoreCase(pub.getName()))
                return false;

            // Compares the publication's latest issue date, not the date of selIssue. Because
            // before is strict, an end date equal to that date denies access.
            return pub.getLatestIssue().getDate().before(entitlement.endDate);
        } catch (Exception ex) {
            final String error = "hasDocAccess ex, " + ex;
        }
        return false;
    }

    /**
     * The pattern has no zone, so dates are parsed in the device's default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN);

    private String sessionId;
    private String subscriberId;
    private String clientId;
    private String deviceId;
    private String entitlementsJson;

    /**
     * Created on the first remote check and reused afterwards.
     */
    private OkHttpClient httpClient;
    private Entitlement entitlement;

    public String getSubscriberId() {
        return subscriberId == null ? "" : subscriberId;
    }

    /** The login hands the user's full name over as clientId. */
    @Override
    public String getUserName() {
        return clientId == null ? "" : clientId;
    }

    /**
     * Runs refreshAboAccess off the main thread with the prefix BV_SSOAbo and the flag given to
     * execute. Throwables are only printed, and the result is always false and unused.
     */
    class SsoUpdateTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(final Boolean[] measure) {
            try {
                refreshAboAccess(null, "BV_SSOAbo", measure[0]);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
        }
    }

    @Override
    public void scheduleSsoUpdate() {
        super.scheduleSsoUpdate();
        // AsyncTask instances are meant to be created and executed on the main thread. Posting to
        // the main looper meets that whichever thread calls this method.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                new SsoUpdateTask().execute(false);
            }
        });
    }

    public String getSessionId() {
        return (sessionId == null) ? "" : sessionId;
    }

    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }
}
