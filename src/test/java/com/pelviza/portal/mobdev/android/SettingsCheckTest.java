/*
 * Runs the remote settings check against a local TestServer and asserts what it sends, stores and
 * signals. Each test sets up answers, status codes, network state or settings, then runs one or
 * more checks, either through the module's getSettings or by starting the settings HTTP thread
 * directly. Two pieces of per-instance state record the outcome: a list fed from the thread's
 * settings-result observable, and a counter bumped by a local broadcast receiver for the
 * reinitialise action. Both are hooked up when the instance is built and released in tearDown, and
 * JUnit builds a fresh instance for each test, so every test starts from an empty list and zero.
 */
package com.pelviza.portal.mobdev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpThread;
import com.bralatro.timesyncapi.BralatroTime;

import io.reactivex.disposables.Disposable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The settings check: the module method "getSettings" and the rules it rests on. */
public class SettingsCheckTest extends SdkTest {
    /**
     * Results are appended in the order they are emitted, so tests compare whole sequences. For
     * example, List.of(true, false) means one check was answered and the next was skipped.
     */
    private final List<Boolean> results = new CopyOnWriteArrayList<>();
    /**
     * Subscribing in the field initialiser makes the subscription live before any test body runs.
     * Disposing it in tearDown keeps later emissions out of this instance's list.
     */
    private final Disposable subscription =
            MccServiceRemoteSettingsHttpThread.Companion.getSettingResultObservable().subscribe(results::add);
    /**
     * Counts reinitialise broadcasts. Tests expect 1 after any answered check, even a malformed
     * one, and 0 after a 403 answer or a failed connection.
     */
    private int reinitialised;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reinitialised++;
        }
    };

    public SettingsCheckTest() throws Exception {
        // Registering here rather than in a @Before method works because each test gets its own
        // instance. The matching unregister is in tearDown.
        LocalBroadcastManager.getInstance(rn.app).registerReceiver(receiver, new IntentFilter(MccService.REINITIALISE_SERVICE_ACTION));
    }

    @After
    public void tearDown() {
        subscription.dispose();
        LocalBroadcastManager.getInstance(rn.app).unregisterReceiver(receiver);
    }

    /**
     * Bypasses getSettings and runs a single check on a new settings thread. It then calls
     * ReactHarness.finishPasses, which the assertions that follow every call rely on.
     */
    private void check() throws InterruptedException {
        new MccServiceRemoteSettingsHttpThread(rn.app).start();
        ReactHarness.finishPasses();
    }

    private String requestLog() throws Exception {
        // Reads the check's log file from the app's files directory. Tests search it for "URL: ",
        // "Request: " and "Response: " text, and Files.readAllBytes throws if no check has written
        // the file yet.
        return new String(Files.readAllBytes(new File(rn.app.getFilesDir(), "settings_request.txt").toPath()));
    }

    @Test
    public void getSettingsPostsTheRequestStoresTheAnswerAndReinitialises() throws Exception {
        set(MccServiceSettings.EXTERNAL_SETTINGS_KEYS, "theme");
        // The answer mixes a known setting, a key listed in EXTERNAL_SETTINGS_KEYS and an unlisted
        // key. The interval becomes the default, theme is stored under its own name and "unknown"
        // is dropped.
        server.answers.put("/settings", "<settings><setting name=\"data_sending_interval\">60000</setting>"
                + "<setting name=\"theme\">dark</setting><setting name=\"unknown\">x</setting></settings>");
        rn.listAsRunning(true);
        ReactHarness.Result result = new ReactHarness.Result();

        rn.aptus().getSettings(result.promise);
        ReactHarness.finishPasses();

        assertEquals(true, result.value);
        // The request must be a POST whose XML body lists each external key and carries the device
        // id.
        TestServer.Request request = server.to("/settings").get(0);
        assertEquals("POST", request.method());
        assertTrue(request.text(), request.text().contains("<key>theme</key>"));
        assertTrue(request.text().contains("<device>" + MccServiceSettings.getDeviceId(rn.app) + "</device>"));
        assertEquals(60000, MccServiceSettings.getDataSendingIntervalDefault(rn.app));
        assertEquals("dark", prefs.getString("theme", null));
        assertNull(prefs.getString("unknown", null));
        assertEquals(1, reinitialised);
        assertEquals(List.of(true), results);
        // The log holds the URL, a newline, then the exact request body that the server received.
        assertTrue(requestLog().contains("URL: " + server.url() + "/settings\nRequest: " + request.text()));
    }

    @Test
    public void malformedAnswerChangesNothingButStillReinitialises() throws Exception {
        // The XML is cut off after the opening tag. No setting may be stored, yet the reinitialise
        // broadcast still fires once.
        server.answers.put("/settings", "<settings><setting name=\"big_data\">true");
        check();
        assertNull(prefs.getString(MccServiceSettings.BIG_DATA, null));
        assertEquals(1, reinitialised);
    }

    @Test
    public void offWifiRoamingAndWifiOnlyStopTheCheck() throws Exception {
        TelephonyManager telephony = rn.app.getSystemService(TelephonyManager.class);
        // Roaming alone blocks the first check. With roaming off and wifi-only set, the second
        // check is blocked while not on Wi-Fi. Each blocked check emits false and sends nothing.
        shadowOf(telephony).setIsNetworkRoaming(true);
        check();
        shadowOf(telephony).setIsNetworkRoaming(false);
        set(MccServiceSettings.SEND_DATA_ON_WIFI_ONLY, "true");
        check();
        assertEquals(List.of(false, false), results);
        assertTrue(server.requests.isEmpty());

        shadowOf(telephony).setIsNetworkRoaming(true);
        // Once the active network is Wi-Fi, neither roaming nor wifi-only blocks the check, so
        // exactly one request reaches /settings.
        shadowOf(rn.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        check();
        assertEquals(1, server.to("/settings").size());
    }

    @Test
    public void bigDataGetsTheSettingsAndSyncsTheTime() throws Exception {
        set(MccServiceSettings.BIG_DATA, "true");
        server.answers.put("/settings", "<settings><setting name=\"send_data_on_wifi_only\">true</setting></settings>");
        // The time answer is one hour ahead of the host clock. The SDK clock's offset must land
        // within 60 s of 3,600,000 ms, so an offset of 3,600,020 ms passes.
        server.answers.put("/time", String.valueOf(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)));
        check();
        // In big-data mode the settings request is a GET, and the log shows an empty "Request: "
        // line.
        assertEquals("GET", server.to("/settings").get(0).method());
        assertTrue(MccServiceSettings.getSendDataOnWifiOnly(rn.app));
        long offset = BralatroTime.currentTimeMillis() - System.currentTimeMillis();
        assertTrue(String.valueOf(offset), Math.abs(offset - TimeUnit.HOURS.toMillis(1)) < 60000);
        assertTrue(requestLog().contains("Request: \n"));
        // puts the SDK's clock back for the other tests
        server.answers.put("/time", String.valueOf(System.currentTimeMillis()));
        check();
    }

    @Test
    public void forbiddenAnswerStopsChecksFor24Hours() throws Exception {
        server.statuses.put("/settings", 403);
        // The first check sends one request and emits true, but a 403 answer triggers no
        // reinitialise. A second check inside the 24-hour block sends nothing and emits false.
        check();
        assertEquals(1, server.requests.size());
        assertEquals(0, reinitialised);
        check();
        assertEquals(1, server.requests.size());
        assertEquals(List.of(true, false), results);

        // Moving the stored 403 time 25 hours back on the SDK clock ends the block, so the next
        // check sends a second request.
        prefs.edit().putLong("last_forbidden_request_time", BralatroTime.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).commit();
        check();
        assertEquals(2, server.requests.size());
    }

    @Test
    public void unreachableServerEmitsFalseAndIsLogged() throws Exception {
        // With the server stopped, the connection fails. The check emits false, does not
        // reinitialise, and logs the ConnectException as its response.
        server.close();
        check();
        assertEquals(List.of(false), results);
        assertEquals(0, reinitialised);
        assertTrue(requestLog(), requestLog().contains("Response: java.net.ConnectException"));
    }
}
