/*
 * Builds a five-part device identifier from build properties and the Android id, once, at
 * construction.
 */
package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Identifies the device the app runs on, to tell a restored backup on the same device from one on
 * another. Five parts joined by '-': manufacturer, OS release (changes with updates, so readers
 * skip it), model, device name, Android id. A '-' inside a part becomes '_'.
 */
public class DeviceFingerprint {

    private final String fingerprint;

    public DeviceFingerprint(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        fingerprint = part(Build.MANUFACTURER) + "-" + part(Build.VERSION.RELEASE) + "-" + part(Build.MODEL)
                + "-" + part(Build.DEVICE) + "-" + part(androidId);
    }

    private static String part(String value) {
        // Keeps the '-' separator unambiguous: "Sony-X" becomes "Sony_X", and a null or empty
        // value becomes "unknown", so splitting the fingerprint on '-' always yields five parts.
        return value == null || value.isEmpty() ? "unknown" : value.replace('-', '_');
    }

    public String getFingerprint() {
        return fingerprint;
    }
}
