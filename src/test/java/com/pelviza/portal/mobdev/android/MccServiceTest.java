/*
 * Drives MccService through AptusModule and through the main looper's clock. Each test starts
 * registered with one queued event, so a start produces a collect request. The service is stopped
 * after each test so its schedule does not carry over.
 */
package com.pelviza.portal.mobdev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.http.MccServiceHttpThread;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpThread;
import com.facebook.react.bridge.Promise;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.function.Consumer;

/** MccService: the module methods "startService", "stopService", "isAptusRunning", its schedule and the SIM check. */
public class MccServiceTest extends SdkTest {
    public MccServiceTest() throws Exception {
        register();
        queue(1);
    }

    @After
    public void stop() throws Exception {
        // Stopping an already stopped service only resolves false, so this is harmless when a test
        // has stopped it already.
        call(rn.aptus()::stopService);
    }

    /**
     * Same order as AppExample's call: the module acts, the service request is delivered, then the
     * test waits for passes and returns the settled value.
     */
    private Object call(Consumer<Promise> method) throws InterruptedException {
        ReactHarness.Result result = new ReactHarness.Result();
        method.accept(result.promise);
        rn.deliverServiceRequests();
        ReactHarness.finishPasses();
        return result.value;
    }

    /**
     * Advances the main looper's clock, running tasks that come due, then waits for any passes
     * they started; Duration.ZERO runs only tasks that are already due.
     */
    private void idleFor(Duration duration) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        ReactHarness.finishPasses();
    }

    @Test
    public void startAndStopThroughTheModule() throws Exception {
        AptusModule aptus = rn.aptus();
        assertEquals(false, call(aptus::isAptusRunning));
        assertEquals(false, call(aptus::stopService));
        assertEquals(false, call(aptus::getSettings));
        assertEquals(false, call(aptus::flushData));
        // With no service running, all four methods resolve false and send nothing.
        assertTrue(server.requests.isEmpty());

        assertEquals(true, call(aptus::startService));
        assertEquals(true, call(aptus::isAptusRunning));
        // A second start while the service is running resolves false.
        assertEquals(false, call(aptus::startService));
        // The start itself caused exactly one collect and one settings check.
        assertEquals(1, server.to("/collect").size());
        assertEquals(1, server.to("/settings").size());

        assertEquals(true, call(aptus::stopService));
        assertEquals(false, call(aptus::isAptusRunning));
    }

    @Test
    public void reinitialiseReschedulesAndAStoppedServiceRunsNothing() throws Exception {
        set(MccServiceSettings.SETTINGS_CHECK_INTERVAL, "120000");
        call(rn.aptus()::startService);
        server.requests.clear();
        queue(1);
        set(MccServiceSettings.DATA_SENDING_INTERVAL, "60000");
        // The interval is changed and the last-send time cleared after the service started, yet 61
        // s later nothing has been collected; a send happens only once the reinitialise broadcast
        // is handled.
        MccServiceHttpThread.resetLastSendingTimestamp(rn.app);

        idleFor(Duration.ofSeconds(61));
        assertTrue(server.to("/collect").isEmpty());
        LocalBroadcastManager.getInstance(rn.app).sendBroadcast(new Intent(MccService.REINITIALISE_SERVICE_ACTION));
        idleFor(Duration.ZERO);
        assertEquals(1, server.to("/collect").size());

        // the settings check waits for its interval since the last check, unless that is reset
        assertTrue(server.to("/settings").isEmpty());
        // Counts from the check made at start, with the interval set to 120 s; after the reset, 60
        // s of idling is enough for one check.
        MccServiceRemoteSettingsHttpThread.resetLastSendingTimestamp(rn.app);
        idleFor(Duration.ofSeconds(60));
        assertEquals(1, server.to("/settings").size());

        call(rn.aptus()::stopService);
        server.requests.clear();
        MccServiceHttpThread.resetLastSendingTimestamp(rn.app);
        MccServiceRemoteSettingsHttpThread.resetLastSendingTimestamp(rn.app);
        // Ten minutes with both timestamps cleared still produce no requests, so stopping also
        // ends the schedule.
        idleFor(Duration.ofMinutes(10));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void simChangeIsToldAgainstTheFirstSimSeen() {
        SubscriptionManager subscriptions = rn.app.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8901").buildSubscriptionInfo());
        // The first call records SIM 8901 without reporting a change; asking again with the same
        // SIM is still false.
        assertFalse(MccService.hasSimChanged(rn.app));
        assertFalse(MccService.hasSimChanged(rn.app));
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("8902").buildSubscriptionInfo());
        // A different ICCID is reported as a change against the first SIM recorded.
        assertTrue(MccService.hasSimChanged(rn.app));
    }
}
