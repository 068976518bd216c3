/*
 * Makes a server-aligned clock by adding a shared millisecond offset to the device clock. The
 * offset is a static field, so every caller sees the same value no matter which instance ran
 * refreshTimeOffset. The offset starts at 0, so until a refresh succeeds currentTimeMillis returns
 * the device clock.
 */
package com.bralatro.timesyncapi;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.HttpTools;

import java.io.IOException;

/**
 * Server time: the device clock plus the offset that the time server last gave.
 */
public final class BralatroTime {
    private static final BralatroTime INSTANCE = new BralatroTime();
    /**
     * Volatile, so a refresh on one thread is seen by readers on other threads; each update is a
     * single long write.
     */
    private static volatile long offset;

    private BralatroTime() {}

    public static BralatroTime getInstance() {
        return INSTANCE;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + offset;
    }

    /**
     * Asks the time server (its answer: its clock in milliseconds) up to attempts times and sets
     * the offset from the first answer, allowing half the round trip for the answer's travel.
     */
    public void refreshTimeOffset(Context context, int attempts) throws IOException {
        // This placeholder is thrown only when attempts is zero or negative, because then the loop
        // body never runs.
        IOException failure = new IOException("no attempt made");
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                long sent = System.currentTimeMillis();
                // A reply that is not a number throws NumberFormatException, which this catch does
                // not handle, so that failure leaves the method at once with no further attempt.
                long serverTime = Long.parseLong(HttpTools.getData(context, MccServiceSettings.getTimeUrl(context)).trim());
                long received = System.currentTimeMillis();
                // Example: sent 1000, received 1200 and server 5000 gives an estimated server time
                // of 5100 at receipt, so the offset is 5100 - 1200 = 3900.
                offset = serverTime + (received - sent) / 2 - received;
                return;
            } catch (IOException e) {
                // Only the latest IOException is kept, and it is rethrown after the last attempt
                // fails.
                failure = e;
            }
        }
        throw failure;
    }
}
