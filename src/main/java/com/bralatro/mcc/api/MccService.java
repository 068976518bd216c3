/*
 * Keeps the SDK's two recurring jobs going for as long as the service lives: a data flush that
 * starts an HTTP thread, and a remote settings check that starts another HTTP thread once enough
 * wall-clock time has passed. Both jobs are Runnables posted on a main-looper Handler. Each run
 * records its uptime and calls schedule, which reposts both jobs from those uptimes. A local
 * broadcast reloads the settings and reschedules, so changed intervals take effect without a
 * restart. A static SIM-change check compares the current ICCIDs with the first ones stored.
 */
package com.bralatro.mcc.api;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.http.MccServiceHttpThread;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpThread;
import com.bralatro.timesyncapi.BralatroTime;

import java.util.List;

/**
 * Runs the SDK while started: the scheduled data flush pass every data-sending interval and the
 * remote settings check every settings-check interval, each first on creation. The reinitialise
 * broadcast, which every pass sends, re-reads the settings and reschedules both.
 */
public class MccService extends Service {
    public static final String REINITIALISE_SERVICE_ACTION = "com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION";
    private static final String LAST_SETTINGS_CHECK_TIMESTAMP = "last_settings_check_timestamp";
    private static final String FIRST_SIM = "first_sim";

    /**
     * Both passes and the local broadcast run on the main thread, so flushRanAt and
     * settingsCheckRanAt are only touched there and need no locking; the network work goes to the
     * threads the passes start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Uptime at which each pass last ran. */
    private long flushRanAt;
    private long settingsCheckRanAt;

    private final Runnable flushPass = new Runnable() {
        @Override
        public void run() {
            // Recorded before schedule so that the next flush is posted exactly one interval after
            // this run began.
            flushRanAt = SystemClock.uptimeMillis();
            new MccServiceHttpThread(MccService.this, false, true).start();
            schedule();
        }
    };

    private final Runnable settingsCheck = new Runnable() {
        @Override
        public void run() {
            settingsCheckRanAt = SystemClock.uptimeMillis();
            SharedPreferences prefs = MccServiceSettings.preferences(MccService.this);
            long now = BralatroTime.currentTimeMillis();
            // A stored timestamp of 0 makes sinceLastCheck equal to now, so the first check goes
            // out. A negative gap means the wall clock moved back past the stored time, which also
            // forces a check. With the default 86400000 ms interval, a pass checks once more than
            // 86390000 ms have passed; that margin lets the pass posted one interval later clear
            // the test even if it fires slightly early in wall-clock terms.
            long sinceLastCheck = now - prefs.getLong(LAST_SETTINGS_CHECK_TIMESTAMP, 0);
            // The same 10 s slack as the flush pass, since this runs once an interval too.
            if (sinceLastCheck > MccServiceSettings.getSettingsCheckInterval(MccService.this) - 10000 || sinceLastCheck < 0) {
                // Stored before the thread starts, so the timestamp moves on whether or not the
                // request succeeds.
                prefs.edit().putLong(LAST_SETTINGS_CHECK_TIMESTAMP, now).apply();
                new MccServiceRemoteSettingsHttpThread(MccService.this).start();
            }
            schedule();
        }
    };

    private final BroadcastReceiver reinitialiseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reload first, then schedule, so that the reposted passes use the intervals just
            // read.
            MccServiceSettings.updateSettings(context);
            schedule();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(reinitialiseReceiver, new IntentFilter(REINITIALISE_SERVICE_ACTION));
        // The flush runs first, and its schedule posts the settings check from a
        // settingsCheckRanAt that is still 0. The settings check run just after replaces that post
        // with one based on its own uptime.
        flushPass.run();
        settingsCheck.run();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; recreation goes
        // through onCreate, which runs both passes again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending passes are removed so they don't fire on a destroyed service, and the receiver
        // is unregistered so a later broadcast can't post them again.
        handler.removeCallbacks(flushPass);
        handler.removeCallbacks(settingsCheck);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reinitialiseReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Posts each pass one interval, as now set, after it last ran. */
    private void schedule() {
        // Every pass and every reinitialise broadcast calls this, so the old posts are removed
        // first to keep one pending run of each pass.
        handler.removeCallbacks(flushPass);
        handler.removeCallbacks(settingsCheck);
        // postAtTime counts in uptimeMillis, the same clock the passes record. With the default
        // 3600000 ms, a flush that ran at uptime 5000 is posted for 3605000.
        handler.postAtTime(flushPass, flushRanAt + MccServiceSettings.getDataSendingIntervalDefault(this));
        handler.postAtTime(settingsCheck, settingsCheckRanAt + MccServiceSettings.getSettingsCheckInterval(this));
    }

    /** Whether the active SIM differs from the one stored when the SDK first looked. */
    public static boolean hasSimChanged(Context context) {
        String sim = activeSim(context);
        SharedPreferences prefs = MccServiceSettings.preferences(context);
        String firstSim = prefs.getString(FIRST_SIM, null);
        // The first call stores the current SIM and reports no change, so the reference is
        // whatever was active then, even if it could not be read.
        if (firstSim == null) {
            prefs.edit().putString(FIRST_SIM, sim).apply();
            return false;
        }
        return !firstSim.equals(sim);
    }

    /** The ICCIDs of the active subscriptions; empty when they can't be read. */
    private static String activeSim(Context context) {
        StringBuilder sim = new StringBuilder();
        try {
            List<SubscriptionInfo> subscriptions =
                    context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo subscription : subscriptions) {
                    // Each ICCID is followed by a semicolon, so two subscriptions join as ID1;ID2;
                    // in the order the list gives them.
                    sim.append(subscription.getIccId()).append(';');
                }
            }
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted
        }
        return sim.toString();
    }
}
