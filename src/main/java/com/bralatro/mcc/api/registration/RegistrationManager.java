/*
 * Checks and records this device's registration. A check builds a GET URL from the configured
 * registration URL, the device id and any stored MSISDN, reads the body as a boolean and stores it
 * in the SDK's preferences. getRegistrationDetails then reads that stored answer back without a
 * network call.
 */
package com.bralatro.mcc.api.registration;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.HttpTools;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Whether this device is registered with the registration server. A check sends the device id,
 * and the stored MSISDN when there is one (which registers the device); the server answers
 * "true" or "false".
 */
public class RegistrationManager {
    private static final String REGISTERED = "registered";

    private final Context context;

    private RegistrationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Each instance holds only the application context; the state lives in the preferences. */
    public static RegistrationManager getInstance(Context context) {
        return new RegistrationManager(context);
    }

    /** The registration as last stored. */
    public RegistrationDetails getRegistrationDetails() {
        // False until a check has stored an answer.
        return new RegistrationDetails(MccServiceSettings.preferences(context).getBoolean(REGISTERED, false));
    }

    /** Asks the registration server about this device, stores and returns its answer. */
    public RegistrationDetails performRegistrationCheck(Context context) throws IOException {
        String url = MccServiceSettings.getRegistrationUrl(context)
                + "?device=" + URLEncoder.encode(MccServiceSettings.getDeviceId(context), "UTF-8");
        String msisdn = MccServiceSettings.getMsisdn(context);
        if (msisdn != null && !msisdn.isEmpty()) {
            url += "&msisdn=" + URLEncoder.encode(msisdn, "UTF-8");
        }
        // After trimming, anything but "true" in any letter case counts as not registered. An HTTP
        // failure throws before anything is stored, so the last answer remains.
        boolean registered = Boolean.parseBoolean(HttpTools.getData(context, url).trim());
        MccServiceSettings.preferences(context).edit().putBoolean(REGISTERED, registered).apply();
        return new RegistrationDetails(registered);
    }
}
