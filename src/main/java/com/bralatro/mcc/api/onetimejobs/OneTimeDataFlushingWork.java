package com.bralatro.mcc.api.onetimejobs;

import android.content.Context;

import com.bralatro.mcc.api.http.MccServiceHttpThread;

/**
 * One data flush pass now, on its own thread; it is not a scheduled refresh, so it does not wait
 * for the data-sending interval.
 */
public final class OneTimeDataFlushingWork {
    private OneTimeDataFlushingWork() {}

    public static void runOnceNow(Context context) {
        new MccServiceHttpThread(context, false, false).start();
    }
}
