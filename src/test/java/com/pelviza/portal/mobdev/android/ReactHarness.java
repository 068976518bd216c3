/*
 * Provides React Native's and Android's side for tests. It builds a ReactApplicationContext on a
 * mocked CatalystInstance whose RCTDeviceEventEmitter records emissions, and collects the modules
 * from AptusPackage and RNSendIntentPackage by name. Module calls only record service starts and
 * stops with Robolectric; deliverServiceRequests turns them into a real MccService lifecycle, and
 * finishPasses waits for the SDK's worker threads.
 */
package com.pelviza.portal.mobdev.android;

import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alnorel.rnintent.RNSendIntentPackage;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.http.MccServiceHttpThread;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpThread;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * React Native's and Android's part around the app's modules on Robolectric: a
 * ReactApplicationContext whose CatalystInstance hands out an RCTDeviceEventEmitter that records
 * what is emitted, the modules from the app's packages, and MccService started or stopped as
 * Android would when a module asks.
 */
public class ReactHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    /** Each event emitted to JS: name, data. */
    public final List<Object[]> emitted = new CopyOnWriteArrayList<>();
    /**
     * Keyed by getName(); a second module with the same name would replace the first.
     */
    public final Map<String, NativeModule> modules = new TreeMap<>();
    /**
     * Null while no MccService exists; set and cleared only by deliverServiceRequests.
     */
    private ServiceController<MccService> service;

    public ReactHarness() {
        // RETURNS_MOCKS makes every other call on the instance return a mock instead of null.
        CatalystInstance jsSide = mock(CatalystInstance.class, RETURNS_MOCKS);
        // The emitter interface has a single emit method, so a lambda can record each name and
        // payload in order.
        RCTDeviceEventEmitter emitter = (name, data) -> emitted.add(new Object[] {name, data});
        // doReturn stubs the generic getJSModule on the mock without calling it.
        doReturn(emitter).when(jsSide).getJSModule(RCTDeviceEventEmitter.class);
        reactContext.initializeWithInstance(jsSide);
        // Modules are built on reactContext after the mock instance is attached.
        for (ReactPackage reactPackage : new ReactPackage[] {new AptusPackage(), new RNSendIntentPackage()}) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
        }
    }

    public AptusModule aptus() {
        return (AptusModule) modules.get("AptusModule");
    }

    /** A promise that keeps what it was resolved with, or the rejection. */
    public static class Result {
        public volatile Object value;
        /**
         * PromiseImpl passes an argument array to each callback; the first element is kept, with a
         * "rejected: " prefix on rejection, and value stays null until the promise settles.
         */
        public final Promise promise = new PromiseImpl(args -> value = args[0], args -> value = "rejected: " + args[0]);
    }

    /** Points the SDK's servers at a base URL, as a user edits the manifest's settings. */
    public void pointSdkAt(String baseUrl) {
        // commit writes synchronously, so all four URLs are in place before any pass reads them.
        MccServiceSettings.preferences(app).edit()
                .putString(MccServiceSettings.REMOTE_SETTINGS_URL, baseUrl + "/settings")
                .putString(MccServiceSettings.COLLECTION_URL, baseUrl + "/collect")
                .putString(MccServiceSettings.REGISTRATION_URL, baseUrl + "/register")
                .putString(MccServiceSettings.TIME_URL, baseUrl + "/time")
                .commit();
    }

    /** Android's part: runs the start or stop of MccService that a module asked for. */
    public void deliverServiceRequests() {
        Intent started = shadowOf(app).getNextStartedService();
        // Each call takes the next recorded start; a start that arrives while a service exists is
        // used up and ignored.
        if (started != null && service == null) {
            // Runs onCreate, then onStartCommand with flags 0 and startId 1.
            service = Robolectric.buildService(MccService.class, started).create().startCommand(0, 1);
            // Robolectric does not list built services in ActivityManager by itself, so the list
            // is set by hand for code that checks whether the service is running.
            listAsRunning(true);
        }
        // Stop requests are used up even when no service exists.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
            listAsRunning(false);
        }
    }

    /** Whether ActivityManager lists MccService among the running services. */
    public void listAsRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MccService.class);
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** Waits for the SDK's passes under way, then delivers what they posted to the main thread. */
    public static void finishPasses() throws InterruptedException {
        // Three rounds cover work handed back and forth: a pass can post main-thread work that
        // starts another pass, which the next round's thread snapshot then finds.
        for (int round = 0; round < 3; round++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof MccServiceHttpThread || thread instanceof MccServiceRemoteSettingsHttpThread) {
                    // The 30 s cap stops a stuck pass from hanging the test forever.
                    thread.join(30000);
                }
            }
            // Runs the main-thread tasks that are due now, including any posted by the passes just
            // joined.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
