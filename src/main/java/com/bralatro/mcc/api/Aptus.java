/*
 * Gives the host app one static call that passes its phone number through to the SDK's stored
 * settings.
 */
package com.bralatro.mcc.api;

import android.content.Context;

/**
 * The SDK's entry point for the host app.
 */
public final class Aptus {
    private Aptus() {}

    /** Stores the MSISDN that silent registration sends. */
    public static void setMsisdn(Context context, String msisdn) {
        MccServiceSettings.setMsisdn(context, msisdn);
    }
}
