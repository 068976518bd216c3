/*
 * Tests one upload pass of MccServiceHttpThread against SdkTest's local server. Each test seeds
 * the queue file and the settings, then runs a pass through AptusModule.flushData or by starting
 * the thread directly, and waits with finishPasses. It then checks the requests the server
 * received, what is left in the queue, every result published on the data-flush observable, and
 * the timestamps in the SDK's preferences.
 */
package com.pelviza.portal.mobdev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.http.MccServiceHttpThread;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.timesyncapi.BralatroTime;

import io.reactivex.disposables.Disposable;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The flush pass: the module methods "flushData" and "setMsisdn", the registration check, and the rules they rest on. */
public class FlushTest extends SdkTest {
    /**
     * Uses a thread-safe list because results can arrive from a pass's own thread while the test
     * thread reads them.
     */
    private final List<Boolean> results = new CopyOnWriteArrayList<>();
    /**
     * Subscribes at construction, before any pass runs, so no result is missed; tearDown disposes
     * the subscription so a later test's passes do not write into this list.
     */
    private final Disposable subscription = MccServiceHttpThread.Companion.getDataFlushObservable().subscribe(results::add);

    public FlushTest() throws Exception {}

    @After
    public void tearDown() {
        subscription.dispose();
    }

    /**
     * Starts the thread directly with both flags passed through, then waits until it and any
     * follow-on work have finished.
     */
    private void pass(boolean registrationCheckOnly, boolean scheduled) throws InterruptedException {
        new MccServiceHttpThread(rn.app, registrationCheckOnly, scheduled).start();
        ReactHarness.finishPasses();
    }

    /**
     * Reads the "events" array from the first /collect body and returns its uids in the order they
     * were sent.
     */
    private List<String> postedUids() throws Exception {
        JSONArray events = new JSONObject(server.to("/collect").get(0).text()).getJSONArray("events");
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            uids.add(events.getJSONObject(i).getString("uid"));
        }
        return uids;
    }

    @Test
    public void flushDataPostsTheQueuedEventsAndEmptiesTheQueue() throws Exception {
        register();
        queue(3);
        // flushData checks ActivityManager's list of running services; when the service is not
        // listed the promise resolves false and nothing is sent, as MccServiceTest shows.
        rn.listAsRunning(true);
        ReactHarness.Result result = new ReactHarness.Result();

        rn.aptus().flushData(result.promise);
        ReactHarness.finishPasses();

        assertEquals(true, result.value);
        assertEquals("POST", server.to("/collect").get(0).method());
        assertEquals(List.of("e0", "e1", "e2"), postedUids());
        // The pass checks registration again before collecting, even though register() already ran
        // and its request was cleared.
        assertEquals(1, server.to("/register").size());
        assertTrue(EventQueue.getInstance(rn.app).isEmpty());
        assertEquals(List.of(true), results);
        assertTrue(new File(rn.app.getFilesDir(), "collection_POST_request.txt").exists());
        // A flush on demand does not record the refresh timestamp that scheduled passes compare
        // against.
        assertFalse(prefs.contains("last_http_refresh_timestamp"));
    }

    @Test
    public void setMsisdnIsSentBySilentRegistration() throws Exception {
        set(MccServiceSettings.PERFORM_SILENT_REGISTRATION, "true");
        set(MccServiceSettings.SILENT_REGISTRATION_REQUIRES_MSISDN, "true");
        queue(1);
        rn.aptus().setMsisdn("+15550100");
        pass(false, false);
        // The registration request carries the stored MSISDN, with "+" percent-encoded as %2B.
        assertTrue(server.to("/register").get(0).uri().endsWith("&msisdn=%2B15550100"));
        assertTrue(RegistrationManager.getInstance(rn.app).getRegistrationDetails().isRegistered());
        assertEquals(1, server.to("/collect").size());
        assertTrue(prefs.contains("last_registration_timestamp"));
    }

    @Test
    public void silentRegistrationThatRequiresAMissingMsisdnSendsNothing() throws Exception {
        set(MccServiceSettings.PERFORM_SILENT_REGISTRATION, "true");
        set(MccServiceSettings.SILENT_REGISTRATION_REQUIRES_MSISDN, "true");
        queue(1);
        pass(false, false);
        // With no MSISDN set, neither registration nor collection is requested, yet the
        // registration timestamp below is still recorded.
        assertTrue(server.requests.isEmpty());
        assertEquals(1, EventQueue.getInstance(rn.app).size());
        assertTrue(prefs.contains("last_registration_timestamp"));
    }

    @Test
    public void roamingWifiOnlyAndAnUnregisteredDeviceStopThePass() throws Exception {
        queue(1);
        // Each of the three passes is stopped for a different reason: first roaming, then
        // wifi-only sending, then no registration, since register() is never called in this test.
        shadowOf(rn.app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
        pass(false, false);
        shadowOf(rn.app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(false);
        set(MccServiceSettings.SEND_DATA_ON_WIFI_ONLY, "true");
        pass(false, false);
        set(MccServiceSettings.SEND_DATA_ON_WIFI_ONLY, "false");
        pass(false, false);
        // Every stopped pass still publishes a result, and that result is false.
        assertEquals(List.of(false, false, false), results);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void scheduledPassWaitsForTheIntervalWithTenSecondsSlack() throws Exception {
        register();
        set(MccServiceSettings.DATA_SENDING_INTERVAL, "3600000");
        // Interval one hour (3600000 ms) with the last refresh 3580000 ms ago leaves 20 s to go,
        // which is more than the 10 s slack, so the pass skips.
        prefs.edit().putLong("last_http_refresh_timestamp", BralatroTime.currentTimeMillis() - 3580000).commit();
        queue(1);
        pass(false, true);
        assertTrue(server.to("/collect").isEmpty());

        // Now 3595000 ms ago leaves 5 s to go, which is within the slack, so the pass sends.
        prefs.edit().putLong("last_http_refresh_timestamp", BralatroTime.currentTimeMillis() - 3595000).commit();
        pass(false, true);
        assertEquals(1, server.to("/collect").size());

        queue(1);
        // The successful send recorded a new refresh time, so this scheduled pass skips until
        // resetLastSendingTimestamp clears it.
        pass(false, true);
        assertEquals(1, server.to("/collect").size());
        MccServiceHttpThread.resetLastSendingTimestamp(rn.app);
        pass(false, true);
        assertEquals(2, server.to("/collect").size());
    }

    @Test
    public void aPassSendsAtMost500Events() throws Exception {
        register();
        // 501 events: one pass sends the first 500 and leaves 1 queued.
        queue(501);
        pass(false, false);
        assertEquals(500, postedUids().size());
        assertEquals(1, EventQueue.getInstance(rn.app).size());
    }

    @Test
    public void bigDataPostsAnAvroStreamWithoutARegistrationCheck() throws Exception {
        register();
        set(MccServiceSettings.BIG_DATA, "true");
        queue(3);
        pass(false, false);
        List<String> uids = new ArrayList<>();
        // DataFileStream reads the schema from the stream header, so no schema has to be supplied;
        // the uid value is converted with toString because Avro may return string fields as Utf8.
        try (DataFileStream<GenericRecord> records = new DataFileStream<>(
                new ByteArrayInputStream(server.to("/collect").get(0).body()), new GenericDatumReader<>())) {
            records.forEach(record -> uids.add(record.get("uid").toString()));
        }
        assertEquals(List.of("e0", "e1", "e2"), uids);
        assertTrue(EventQueue.getInstance(rn.app).isEmpty());
        // The big-data path sends events without the /register check seen in the JSON path.
        assertTrue(server.to("/register").isEmpty());
    }

    @Test
    public void unreachableCollectionKeepsTheEventsAndLeavesTheRefreshTimestampUnset() throws Exception {
        register();
        queue(1);
        set(MccServiceSettings.COLLECTION_URL, "http://localhost:1/collect");
        pass(false, true);
        assertEquals(1, EventQueue.getInstance(rn.app).size());
        set(MccServiceSettings.BIG_DATA, "true");
        pass(false, true);
        assertEquals(1, EventQueue.getInstance(rn.app).size());
        assertEquals(List.of(false, false), results);
        // Failed scheduled passes record no refresh time.
        assertFalse(prefs.contains("last_http_refresh_timestamp"));
    }

    @Test
    public void registrationCheckOnlyPassSendsNoEvents() throws Exception {
        register();
        queue(1);
        pass(true, false);
        assertEquals(1, server.to("/register").size());
        assertTrue(server.to("/collect").isEmpty());
    }

    @Test
    public void aSecondPassWhileOneRunsDoesNothing() throws Exception {
        register();
        queue(1);
        // The static flag makes it look as if another pass is already under way; the finally block
        // resets it so later tests are not blocked.
        MccServiceHttpThread.isRunning = true;
        try {
            pass(false, false);
            // The refused pass leaves the flag set, because the flag belongs to the pass that is
            // running.
            assertTrue(MccServiceHttpThread.isRunning);
        } finally {
            MccServiceHttpThread.isRunning = false;
        }
        assertEquals(List.of(false), results);
        assertTrue(server.requests.isEmpty());
    }
}
