/*
 * Decides whether the running app version must be updated, using a force-update JSON configuration
 * held in AppInfo. When that config is missing, unparsable or has no usable entry, it falls back
 * to per-platform legacy minimum versions from the same settings. isUpdateRequired selects the
 * platform section, and isBelowMinVersion picks a minimum for the device OS version by
 * longest-prefix match, with a "default" key as fallback, and compares it with compareVersions.
 * buildVersionReport runs the same prefix lookup over fixed sample OS version strings, against
 * both the configured Android section and a built-in table, and returns readable lines.
 */
package com.obnomex.p4p.model;

import android.os.Build;
import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceUpdateCheck {
    private AppInfo settings;

    /**
     * A null section, a missing minVersion object, or no matching usable value all defer to the
     * legacy per-platform minimums.
     */
    private boolean isBelowMinVersion(JSONObject params, String version) {
        if (params == null) {
            return isBelowLegacyMinVersion(version);
        }

        JSONObject minVersion = params.optJSONObject("minVersion");

        if (minVersion == null) {
            return isBelowLegacyMinVersion(version);
        }

        HashMap<String, String> list = new HashMap<String, String>();

        for (Iterator<String> it = minVersion.keys(); it.hasNext(); ) {
            String key = it.next();
            String v = minVersion.optString(key);

            boolean accepted = true;
            // Values containing any letter are dropped, so "4.1b" is ignored; empty values are
            // kept here and handled below.
            if (v != null && v.length() != 0 && Pattern.matches(".*[a-zA-Z].*", v)) {
                accepted = false;
            }

            if (accepted)
                list.put(key, v);
        }

        String osVersion = Build.VERSION.RELEASE;
        int i = 0;
        String minVersionForPlatformOSVersion = null;
        // Tries the whole OS release string, then drops one trailing character at a time. Example:
        // with keys "4.1" and "4", release "4.1.2" tries "4.1.2", then "4.1.", then "4.1", which
        // matches. An empty release string skips the loop.
        while (i < osVersion.length()) {
            String str = osVersion.substring(0, osVersion.length() - i);

            if (list.containsKey(str)) {
                minVersionForPlatformOSVersion = list.get(str);
                break;
            }

            i++;
        }

        if (minVersionForPlatformOSVersion == null) {
            if (list.containsKey("default")) {
                minVersionForPlatformOSVersion = list.get("default");
            }
        }

        // A matched but empty value counts as no setting.
        if (minVersionForPlatformOSVersion == null || minVersionForPlatformOSVersion.length() == 0) {
            return isBelowLegacyMinVersion(version);
        }

        // An update is required only when compareVersions returns exactly -1 for the minimum
        // against the running version.
        return ActivityUtil.compareVersions(minVersionForPlatformOSVersion, version) == -1;
    }

    /**
     * Same prefix-then-"default" lookup as in isBelowMinVersion, applied to the given string;
     * returns null when neither is found.
     */
    private static String lookupVersionPrefix(String version, HashMap<String, String> list){
        int i = 0;
        String minVersionForPlatformOSVersion = null;
        while (i < version.length()) {
            String str = version.substring(0, version.length() - i);

            if (list.containsKey(str)) {
                minVersionForPlatformOSVersion = list.get(str);
                break;
            }

            i++;
        }

        if (minVersionForPlatformOSVersion == null) {
            if (list.containsKey("default")) {
                minVersionForPlatformOSVersion = list.get("default");
            }
        }

        return minVersionForPlatformOSVersion;
    }

    public ForceUpdateCheck(AppInfo settings) {
        this.settings = settings;
    }

    /**
     * Platform priority is Kindle, then BlackBerry, otherwise Android, and each checks its own
     * legacy minimum with the same -1 rule.
     */
    private boolean isBelowLegacyMinVersion(String version) {

        if (App.get().AMAZON_KINDLE()) {
            if (ActivityUtil.compareVersions(settings.getMinVersionKindle(), version) == -1) {
                return true;
            }
        } else if (App.get().BLACKBERRY()) {
            if (ActivityUtil.compareVersions(settings.getMinVersionBlackberry(), version) == -1) {
                return true;
            }
        } else {
            if (ActivityUtil.compareVersions(settings.getMinVersionAndroid(), version) == -1) {
                return true;
            }
        }

        return false;
    }

    public boolean isUpdateRequired(String version) {
        if (settings.getForceUpdateConfig() == null) {
            return isBelowLegacyMinVersion(version);
        }

        JSONObject obj = null;
        try {
            obj = new JSONObject(settings.getForceUpdateConfig());
        } catch (JSONException e) {
            return isBelowLegacyMinVersion(version);
        }

        // These section names ("Kindle", "BB", "Android") differ from the device keys AppMessages
        // uses; a missing section gives null params and the legacy check.
        String platform = App.get().AMAZON_KINDLE() ? "Kindle" : App.get().BLACKBERRY() ? "BB" : "Android";

        JSONObject params = obj.optJSONObject(platform);

        return isBelowMinVersion(params, version);
    }



    /**
     * Reads only the Android section and skips the letter filter, so the report can show values
     * that isBelowMinVersion would drop.
     */
    public static ArrayList<String> buildVersionReport(AppInfo appInfo){

        String[] testVersionSet = {"test", "1.0.1",
                "1.1.0",
                "10.1.0",
                "2.0.1",
                "2",
                "2.3.3",
                "4.0.3",
                "4.0.4",
                "4.1.11",
                "4.1.1",
                "4.1",
                "4.1.100",
                "4.2",
                "4.2.1",
                "4.3",
                "4.4.4",
                "5"};

        ArrayList<String> output = new ArrayList<>();

        output.add("Results are presented as: \n\"os version --> minVersion for this os\"\n null in minVersion means no settings found for this os - it would check old parameters ");

        output.add("This dialog shows results of ForceUpdateCheck for os versions: ");

        output.add(TextUtils.join(", ", testVersionSet ) + "\n");

        try {
            // without a config the settings section is skipped, as with an unparsable one
            if (appInfo.getForceUpdateConfig() == null)
                throw new JSONException("no force-update config");
            JSONObject jsonObj = new JSONObject(appInfo.getForceUpdateConfig());

            // optString returns "" for a missing key, and parsing "" throws JSONException, which
            // skips the whole settings section.
            jsonObj = new JSONObject(jsonObj.optString("Android"));

            jsonObj = new JSONObject(jsonObj.optString("minVersion"));


            HashMap<String, String> settingsMap = new HashMap<String, String>();
            Iterator<String> it = jsonObj.keys();
            if (it.hasNext()) {
                output.add("This results come from current settings on platform: ");
                output.add("Platform settings: ");
            }

            while (it.hasNext()) {
                String key = it.next();
                String value = jsonObj.optString(key);
                settingsMap.put(key, value);

                output.add("OS: " + key + " minVersion:  " + value);
            }

            for(int i = 0; i<testVersionSet.length; i++) {
                output.add(testVersionSet[i] + " --> "+ lookupVersionPrefix(testVersionSet[i], settingsMap));
            }
            output.add("");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Example lookups against this table: "4.1.11" falls to "4.1.1", "4.1.100" to "4.1.10",
        // "10.1.0" to "10" giving "10.0.0", while "5" and "test" give null because there is no "5"
        // key and no "default".
        HashMap<String, String> tempMap = new HashMap<String, String>();
        tempMap.put("2.8", "2.8.0");
        tempMap.put("3.0.2", "3.0.2");
        tempMap.put("4", "4.0.0");
        tempMap.put("4.1", "4.1.0");
        tempMap.put("4.1.1", "4.1.1");
        tempMap.put("4.1.10", "4.1.10");
        tempMap.put("4.1.15", "4.1.15");
        tempMap.put("4.1/2.3", "4.1.3");
        tempMap.put("4.2.11", "4.2.11");
        tempMap.put("4.3", "4.3.0");
        tempMap.put("4.3.1.1", "4.3.1");
        tempMap.put("5.", "5.0.0");
        tempMap.put("10", "10.0.0");
        tempMap.put("42.1.1", "42.0.0");

        output.add("This results come from test cases set in ForceUpdateCheck class: ");
        output.add("Test settings: ");

        // HashMap iteration order is unspecified, so these lines may come out in any order.
        for (String key : tempMap.keySet()) {
            String value = tempMap.get(key);
            output.add("OS: " + key + " minVersion:  " + value);
        }
        output.add("");

        for(int i = 0; i<testVersionSet.length; i++) {
            output.add(testVersionSet[i] + " --> "+ lookupVersionPrefix(testVersionSet[i], tempMap));
        }

        return output;

    }
}
