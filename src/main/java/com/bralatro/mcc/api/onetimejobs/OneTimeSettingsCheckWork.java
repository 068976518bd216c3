package com.bralatro.mcc.api.onetimejobs;

import android.content.Context;

import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpThread;

/**
 * One settings check now, on its own thread.
 */
public final class OneTimeSettingsCheckWork {
    private OneTimeSettingsCheckWork() {}

    public static void runOnceNow(Context context) {
        new MccServiceRemoteSettingsHttpThread(context).start();
    }
}
