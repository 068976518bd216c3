/*
 * Carries one stored or freshly fetched answer about whether the device is registered.
 */
package com.bralatro.mcc.api.registration;

/**
 * The device's registration.
 */
public class RegistrationDetails {
    private final boolean registered;

    RegistrationDetails(boolean registered) {
        this.registered = registered;
    }

    public boolean isRegistered() {
        return registered;
    }
}
