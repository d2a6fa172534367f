/*
 * Static helpers: a licence dialog that loads a bundled asset into a WebView, and a numeric
 * comparison of dotted version strings.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

/**
 * Helpers for activities.
 */
public class ActivityUtil {

    /** The licence texts of the bundled libraries, an app asset. */
    static final String LICENSES_URL = "file:///android_asset/licenses.html";

    /** Shows the licence texts in a dialog. */
    public static void showLicenses(Activity activity) {
        WebView view = new WebView(activity);
        view.loadUrl(LICENSES_URL);
        new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0 and only the
     * leading digits of a part count ("2.1b" equals "2.1"). Returns 1 when b is newer than a, -1
     * when b is older, 0 when both are the same: compareVersions(minVersion, current) == -1 means
     * current is below the minimum. null or "" reads as "0".
     */
    public static int compareVersions(String a, String b) {
        // Parts are split on dots after trimming. Example: compareVersions("1.2", "1.10") compares
        // 2 with 10 in the second part and returns 1.
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        // The shorter version is padded with zeros, so "1.0.0" equals "1".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? number(pa[i]) : 0;
            long vb = i < pb.length ? number(pb[i]) : 0;
            if (va != vb) {
                return vb > va ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * Reads the leading digits of a part, so "12a" gives 12 and "b3" gives 0.
     */
    private static long number(String part) {
        long n = 0;
        // Reading stops once n reaches Long.MAX_VALUE / 10, so very long parts stop growing
        // instead of overflowing.
        for (int i = 0; i < part.length() && part.charAt(i) >= '0' && part.charAt(i) <= '9' && n < Long.MAX_VALUE / 10; i++) {
            n = n * 10 + (part.charAt(i) - '0');
        }
        return n;
    }
}
