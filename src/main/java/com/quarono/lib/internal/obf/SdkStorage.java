/*
 * Static helpers that read and write one private SharedPreferences file named by
 * ChottuConfig.PREF_NAME, using keys from ChottuConfig. These hold the device id, the
 * deferred-check flag, the opt-out flag and attribution state. Writes use apply(), so later reads
 * in the same process see the new value at once while the disk write happens in the background.
 * getAppSignatureHash and toHexString together build an encoded SHA-256 fingerprint of the app's
 * first signing certificate.
 */
package com.quarono.lib.internal.obf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.quarono.lib.config.ChottuConfig;

import java.security.MessageDigest;

/**
 * Centralized storage and security helpers: SharedPreferences for IDs/flags and
 * app signature fetching.
 */
public abstract class SdkStorage {

    /**
     * Passing null for deviceId removes the key, as SharedPreferences.Editor treats a null string
     * like remove().
     */
    public static void saveDeviceId(Context context, String deviceId) {
        context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(ChottuConfig.KEY_DEVICE_ID, deviceId)
                .apply();
    }

    /**
     * Returns null when no id has been saved or after clearDeviceId.
     */
    public static String getDeviceId(Context context) {
        return context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE)
                .getString(ChottuConfig.KEY_DEVICE_ID, null);
    }

    public static void clearDeviceId(Context context) {
        context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(ChottuConfig.KEY_DEVICE_ID)
                .apply();
    }

    /**
     * Only ever sets the flag to true; nothing in this class resets it.
     */
    public static void markDeferredCheckDone(Context context) {
        context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ChottuConfig.KEY_DEFERRED_CHECK_DONE, true)
                .apply();
    }

    public static void setOptOut(Context context, boolean optOut) {
        context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ChottuConfig.KEY_OPT_OUT, optOut)
                .apply();
    }

    /**
     * Returns true if the user has opted out of tracking.
     *
     * @param context Application context
     * @return true if opted out, false if tracking is allowed
     */
    public static boolean isOptedOut(Context context) {
        // Defaults to false, so tracking is allowed until setOptOut(true) has been stored.
        return context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(ChottuConfig.KEY_OPT_OUT, false);
    }

    public static void saveAttributionData(Context context, String attributionData) {
        context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(ChottuConfig.KEY_ATTRIBUTION_DATA, attributionData)
                .apply();
    }

    /**
     * Like the deferred-check flag, this only sets true; the attempt counter is kept apart under
     * its own key.
     */
    public static void markAttributionDone(Context context) {
        context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ChottuConfig.KEY_ATTRIBUTION_DONE, true)
                .apply();
    }

    /**
     * Reads the count, then writes it plus one as a separate step; a missing key counts as 0, so
     * the first call stores 1.
     */
    public static void incrementAttributionAttempts(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(ChottuConfig.PREF_NAME, Context.MODE_PRIVATE);
        int attempts = sharedPrefs.getInt(ChottuConfig.KEY_ATTRIBUTION_ATTEMPT_COUNT, 0);
        sharedPrefs.edit().putInt(ChottuConfig.KEY_ATTRIBUTION_ATTEMPT_COUNT, attempts + 1).apply();
    }

    /**
     * Gets the SHA-256 signature hash of the application.
     * Returns an empty string if the hash cannot be obtained.
     */
    public static String getAppSignatureHash(Context context) {
        try {
            byte[] signatureBytes;
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] sigs = packageInfo.signatures;
            // With no signatures the method returns "", the same value as on any error.
            if (sigs == null || sigs.length == 0) {
                return "";
            }
            // Only the first signing certificate is hashed
            signatureBytes = sigs[0].toByteArray();

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(signatureBytes);
            // Base64 of the colon-separated hex digest
            return Base64.encodeToString(toHexString(md.digest()).getBytes("UTF-8"), Base64.NO_WRAP);

        } catch (Exception e) {
            // Every failure, whether package lookup, digest or encoding, gives "", so callers
            // can't tell an error apart from a missing signature.
            return "";
        }
    }

    // Helper for consistent hex conversion
    public static String toHexString(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        // Each byte takes two hex digits plus a colon, except the last; for bytes {0x0A, 0xFF} the
        // length is 2*3-1 = 5, giving "0A:FF".
        char[] hexChars = new char[bytes.length * 3 - 1]; // -1 to avoid trailing ':'
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0..255; byte -1 becomes 255, then 255/16 = 15 and
            // 255%16 = 15 give "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v / 16];
            hexChars[j * 3 + 1] = hexArray[v % 16];
            if (j < bytes.length - 1) { // Add separator only between bytes
                hexChars[j * 3 + 2] = ':';
            }
        }
        return new String(hexChars);
    }
}
