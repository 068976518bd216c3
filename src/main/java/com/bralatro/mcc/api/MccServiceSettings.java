/*
 * Reads every SDK setting through one lookup: stored preference text first, then manifest
 * meta-data, then a fallback chosen by each getter. Four of the settings are cached in static
 * volatile fields that updateSettings refreshes, so code without a Context can read them. The
 * class also owns the SDK's other persisted state in the same private preferences file: the
 * MSISDN, the one-time device id and the last registration time. It also keeps an append-only
 * request log in the files folder. After stored settings change, updateSettings must run for the
 * cached values to follow.
 */
package com.bralatro.mcc.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.timesyncapi.BralatroTime;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's settings and state, kept in its shared preferences. A setting is stored as text under
 * its name (the remote settings answer writes them); until then it falls back to the application's
 * manifest meta-data "com.bralatro.mcc.NAME", then to the default here.
 */
public final class MccServiceSettings {
    public static final boolean DEBUG_MODE_ENABLED = false;
    public static final String DEBUG_SETTINGS = "";

    public static final String PREFERENCES = "com.bralatro.mcc.sdk.SHARED_PREFERNCES";
    private static final String META_DATA_PREFIX = "com.bralatro.mcc.";

    public static final String REMOTE_SETTINGS_URL = "remote_settings_url";
    public static final String COLLECTION_URL = "collection_url";
    public static final String REGISTRATION_URL = "registration_url";
    public static final String TIME_URL = "time_url";
    public static final String SEND_DATA_ON_WIFI_ONLY = "send_data_on_wifi_only";
    public static final String DATA_SENDING_INTERVAL = "data_sending_interval";
    public static final String SETTINGS_CHECK_INTERVAL = "settings_check_interval";
    public static final String PERFORM_SILENT_REGISTRATION = "perform_silent_registration";
    public static final String SILENT_REGISTRATION_REQUIRES_MSISDN = "silent_registration_requires_msisdn";
    public static final String BIG_DATA = "big_data";
    public static final String EXTERNAL_SETTINGS_KEYS = "external_settings_keys";
    /** The settings that a remote settings answer may set. */
    public static final List<String> SETTINGS = Arrays.asList(REMOTE_SETTINGS_URL, COLLECTION_URL,
            REGISTRATION_URL, TIME_URL, SEND_DATA_ON_WIFI_ONLY, DATA_SENDING_INTERVAL,
            SETTINGS_CHECK_INTERVAL, PERFORM_SILENT_REGISTRATION, SILENT_REGISTRATION_REQUIRES_MSISDN,
            BIG_DATA, EXTERNAL_SETTINGS_KEYS);

    /**
     * One hour in milliseconds; used when the data sending interval is unset or is not a number.
     */
    private static final int DEFAULT_DATA_SENDING_INTERVAL = 3600000;
    /**
     * One day in milliseconds; the same kind of fallback for the settings check interval.
     */
    private static final long DEFAULT_SETTINGS_CHECK_INTERVAL = 86400000L;

    private static final String MSISDN = "msisdn";
    private static final String DEVICE_ID = "device_id";
    private static final String LAST_REGISTRATION_TIMESTAMP = "last_registration_timestamp";

    /**
     * Each of these stays false until updateSettings first runs; volatile so any thread reading
     * one sees the latest load.
     */
    private static volatile boolean performSilentRegistration;
    private static volatile boolean silentRegistrationRequiresMsisdn;
    private static volatile boolean bigData;
    /**
     * updateSettings swaps in a whole new list rather than editing this one.
     */
    private static volatile List<String> externalSettingsKeys = new ArrayList<>();

    private MccServiceSettings() {}

    public static SharedPreferences preferences(Context context) {
        // Every SDK value, including remote and external settings, lives in this one file.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The setting's text: stored, else the manifest's meta-data, else null. */
    public static String get(Context context, String name) {
        // A stored empty string is returned as is and hides the manifest value.
        String value = preferences(context).getString(name, null);
        if (value != null) {
            return value;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares no meta-data at all. String.valueOf
            // turns a typed value such as the integer 600000 into the text "600000", so getters
            // parse it like stored text.
            Object defaultValue = metaData == null ? null : metaData.get(META_DATA_PREFIX + name);
            return defaultValue == null ? null : String.valueOf(defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            // A package lookup failure is treated the same as an unset setting.
            return null;
        }
    }

    private static long getLong(Context context, String name, long defaultValue) {
        try {
            // A missing setting gives null, whose trim throws NullPointerException; text like "1h"
            // throws NumberFormatException. Both land in the RuntimeException catch and give the
            // default, while " 600000 " parses to 600000.
            return Long.parseLong(get(context, name).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** Loads the settings that are read without a context. */
    public static void updateSettings(Context context) {
        // parseBoolean is true only for "true" in any letter case, so null, a missing value or
        // other text such as "yes" gives false.
        performSilentRegistration = Boolean.parseBoolean(get(context, PERFORM_SILENT_REGISTRATION));
        silentRegistrationRequiresMsisdn = Boolean.parseBoolean(get(context, SILENT_REGISTRATION_REQUIRES_MSISDN));
        bigData = Boolean.parseBoolean(get(context, BIG_DATA));
        List<String> keys = new ArrayList<>();
        String keyList = get(context, EXTERNAL_SETTINGS_KEYS);
        if (keyList != null) {
            // "a, ,b" splits into "a", " " and "b"; the blank entry is dropped and the rest
            // trimmed, giving [a, b].
            for (String key : keyList.split(",")) {
                if (!key.trim().isEmpty()) {
                    keys.add(key.trim());
                }
            }
        }
        // Assigned once after the loop, so readers see either the old list or the complete new
        // one.
        externalSettingsKeys = keys;
    }

    public static boolean getPerformSilentRegistration() {
        return performSilentRegistration;
    }

    public static boolean getSilentRegistrationRequiresMsisdn() {
        return silentRegistrationRequiresMsisdn;
    }

    public static boolean isBigData() {
        return bigData;
    }

    public static List<String> getExternalSettingsKeys() {
        return externalSettingsKeys;
    }

    public static String getRemoteSettingsUrl(Context context) {
        return get(context, REMOTE_SETTINGS_URL);
    }

    public static String getCollectionUrl(Context context) {
        return get(context, COLLECTION_URL);
    }

    public static String getRegistrationUrl(Context context) {
        return get(context, REGISTRATION_URL);
    }

    public static String getTimeUrl(Context context) {
        return get(context, TIME_URL);
    }

    public static boolean getSendDataOnWifiOnly(Context context) {
        return Boolean.parseBoolean(get(context, SEND_DATA_ON_WIFI_ONLY));
    }

    /** Milliseconds between two scheduled data flushes. */
    public static int getDataSendingIntervalDefault(Context context) {
        // Read from storage on every call, so a newly stored interval takes effect at the next
        // schedule without updateSettings.
        return (int) getLong(context, DATA_SENDING_INTERVAL, DEFAULT_DATA_SENDING_INTERVAL);
    }

    /** Milliseconds between two scheduled settings checks. */
    public static long getSettingsCheckInterval(Context context) {
        return getLong(context, SETTINGS_CHECK_INTERVAL, DEFAULT_SETTINGS_CHECK_INTERVAL);
    }

    public static boolean isUserRoaming(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // False when the telephony service is unavailable.
        return telephony != null && telephony.isNetworkRoaming();
    }

    public static String getMsisdn(Context context) {
        // Null until Aptus.setMsisdn stores one.
        return preferences(context).getString(MSISDN, null);
    }

    /**
     * Package-private, so the host app reaches it through Aptus.
     */
    static void setMsisdn(Context context, String msisdn) {
        preferences(context).edit().putString(MSISDN, msisdn).apply();
    }

    /** This installation's id, made once. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = preferences(context);
        String deviceId = prefs.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public static void setLastRegistrationTimestamp(Context context, long timestamp) {
        preferences(context).edit().putLong(LAST_REGISTRATION_TIMESTAMP, timestamp).apply();
    }

    /** Appends one request and its answer to fileName in the app's files folder. */
    public static synchronized void logRequest(Context context, String fileName, String url,
                                               String body, String response) {
        // Opened in append mode, so each call adds one block, and synchronized so blocks from
        // different threads don't interleave. A failed write is logged rather than thrown.
        try (Writer out = new FileWriter(new File(context.getFilesDir(), fileName), true)) {
            out.write("--- " + BralatroTools.utcToTimestamp(BralatroTime.currentTimeMillis()) + "\n"
                    + "URL: " + url + "\n"
                    + "Request: " + body + "\n"
                    + "Response: " + response + "\n");
        } catch (IOException e) {
            BralatroTools.logException("MccServiceSettings", e);
        }
    }
}
