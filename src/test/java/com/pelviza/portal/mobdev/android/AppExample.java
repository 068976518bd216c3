/*
 * Runs as a Robolectric test that prints results rather than asserting them. It sets up a SIM, a
 * phone account that can place calls and a dialer, seeds the SDK's event queue file, and then
 * calls AptusModule and the SendIntentAndroid module the way JS would. After each call,
 * ReactHarness delivers any service start or stop and waits for the SDK's background passes. The
 * output is in call order, so isAptusRunning is printed before startService, after startService
 * and after stopService, and those lines show the state change.
 */
package com.pelviza.portal.mobdev.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import com.alnorel.rnintent.RNSendIntentModule;
import com.bralatro.mcc.api.queue.EventQueue;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * The README's example: React Native's part and no more. It gets the modules from the app's
 * packages and calls each module method as the JS side would, printing what each promise
 * resolves, with the SDK's servers at the app's settings (the stand-in of stubs/).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class AppExample {
    /**
     * Each test instance gets a fresh harness built on Robolectric's application.
     */
    private final ReactHarness rn = new ReactHarness();

    /**
     * Hands the module a recording promise, runs any start or stop of MccService the method
     * requested, then waits for background passes and main-thread work. This order means the
     * printed value includes results settled asynchronously, or null if the promise never settled.
     */
    private void call(String method, Consumer<com.facebook.react.bridge.Promise> call) throws Exception {
        ReactHarness.Result result = new ReactHarness.Result();
        call.accept(result.promise);
        rn.deliverServiceRequests();
        ReactHarness.finishPasses();
        System.out.println("AptusModule." + method + " -> " + result.value);
    }

    @Test
    public void run() throws Exception {
        Context app = rn.app;
        // Android's part: a SIM, a phone account and a dialer
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Example Mobile")
                        .setDisplayName("SIM 1").setCountryIso("us").setIccId("8901").setNumber("+15550100")
                        .setMcc("310").setMnc("260").buildSubscriptionInfo());
        // The handle only needs to match the account registered and enabled next, so the telecom
        // shadow lists it as a usable call provider.
        PhoneAccountHandle sim1 = new PhoneAccountHandle(new ComponentName(app, "Sim"), "sim1");
        app.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(sim1, "SIM 1")
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        shadowOf(app.getSystemService(TelecomManager.class)).enablePhoneAccount(sim1, true);
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "Dialer";
        // Registers the dialer for exactly the intent that dialNumber("*123#") produces, with "#"
        // written as %23 in the tel URI, so the call resolves to an activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:*123%23")), dialer);
        // Three event reports waiting in the SDK's queue (nothing in this app collects them yet)
        StringBuilder events = new StringBuilder("[");
        // Builds e.g. uid example-2 with duration 20; a comma goes before every item except the
        // first, so the array stays valid JSON.
        for (int i = 1; i <= 3; i++) {
            events.append(i > 1 ? "," : "").append("{\"uid\":\"example-").append(i)
                    .append("\",\"type\":\"call\",\"timestamp\":").append(System.currentTimeMillis())
                    .append(",\"data\":{\"duration\":").append(i * 10).append("}}");
        }
        // Writes the file directly where EventQueue reads it by FILE_NAME, before any module call
        // touches the queue.
        Files.write(new File(app.getFilesDir(), EventQueue.FILE_NAME).toPath(), events.append("]").toString().getBytes());

        AptusModule aptus = rn.aptus();
        // setMsisdn takes no promise, so the call is made directly and its line is printed by
        // hand.
        aptus.setMsisdn("+15550100");
        System.out.println("AptusModule.setMsisdn(+15550100)");
        call("isAptusRunning", aptus::isAptusRunning);
        call("startService", aptus::startService);
        call("isAptusRunning", aptus::isAptusRunning);
        call("getSettings", aptus::getSettings);
        call("flushData", aptus::flushData);
        // Shows how many events flushData left behind in the queue.
        System.out.println("events still queued: " + EventQueue.getInstance(app).size());
        call("stopService", aptus::stopService);
        call("isAptusRunning", aptus::isAptusRunning);

        // The harness keys modules by getName(), and this module reports itself as
        // "SendIntentAndroid".
        RNSendIntentModule sendIntent = (RNSendIntentModule) rn.modules.get("SendIntentAndroid");
        sendIntent.dialNumber("*123#", false, 0);
        // dialNumber returns nothing and starts an activity instead; the shadow records that
        // activity, and this call takes it off the list.
        Intent call = shadowOf(rn.app).getNextStartedActivity();
        System.out.println("SendIntentAndroid.dialNumber(*123#) -> " + call.getData()
                + " on " + call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        ReactHarness.Result sims = new ReactHarness.Result();
        // The value is read with no wait, because checkSim needs no service delivery or background
        // pass.
        sendIntent.checkSim(sims.promise);
        System.out.println("SendIntentAndroid.checkSim -> " + sims.value);

        // sendEvent is static and reaches the emitter that ReactHarness records into emitted;
        // index 0 is the first emission.
        AptusModule.sendEvent("exampleEvent", JavaOnlyMap.of("done", true));
        System.out.println("emitted to JS: " + rn.emitted.get(0)[0] + " " + rn.emitted.get(0)[1]);
    }
}
