/*
 * Tests RNSendIntentModule's calls and SIM description, the FileProvider, and
 * AptusModule.sendEvent. All of it runs on the harness and its shadows; none of these tests needs
 * the server traffic that SdkTest provides.
 */
package com.pelviza.portal.mobdev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import com.alnorel.rnintent.FileProvider;
import com.alnorel.rnintent.RNSendIntentModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The module methods "dialNumber", "checkSim", "sendEvent" and the FileProvider. */
public class SendIntentTest extends SdkTest {
    private final RNSendIntentModule sendIntent = (RNSendIntentModule) rn.modules.get("SendIntentAndroid");

    public SendIntentTest() throws Exception {}

    /**
     * Registers and enables a phone account whose id is also its label; accounts are matched to
     * SIM slots in the order they are registered.
     */
    private PhoneAccountHandle phoneAccount(String id) {
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(rn.app, "Sim"), id);
        TelecomManager telecom = rn.app.getSystemService(TelecomManager.class);
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, id).build());
        shadowOf(telecom).enablePhoneAccount(handle, true);
        return handle;
    }

    @Test
    public void dialNumberCallsTheNumberOnTheChosenSim() {
        PhoneAccountHandle sim0 = phoneAccount("sim0");
        PhoneAccountHandle sim1 = phoneAccount("sim1");
        sendIntent.dialNumber("*123#", false, 0);
        // Nothing handles ACTION_CALL yet, so no activity is started.
        assertNull("no dialer, no call", shadowOf(rn.app).getNextStartedActivity());

        ComponentName dialer = new ComponentName("com.android.server.telecom", "CallActivity");
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        // Implicit startActivity matches only filters with CATEGORY_DEFAULT, and the tel scheme
        // lets the call URI match.
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme("tel");
        shadowOf(rn.app.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(rn.app.getPackageManager()).addIntentFilterForActivity(dialer, calls);

        sendIntent.dialNumber("*123#", false, 0);
        Intent call = shadowOf(rn.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // "#" in the number appears as %23 in the tel URI.
        assertEquals(Uri.parse("tel:*123%23"), call.getData());
        assertEquals(0, call.getIntExtra("com.android.phone.extra.slot", -1));
        // Slot 0 picks the first registered account.
        assertEquals(sim0, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        // With the second argument false, no package is set on the intent.
        assertNull(call.getPackage());

        sendIntent.dialNumber("12#34", true, 1);
        call = shadowOf(rn.app).getNextStartedActivity();
        assertEquals(Uri.parse("tel:12%2334"), call.getData());
        assertEquals(1, call.getIntExtra("simSlot", -1));
        assertEquals(sim1, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        // With true, the intent targets the package of the activity that handles calls.
        assertEquals("com.android.server.telecom", call.getPackage());
    }

    @Test
    public void checkSimDescribesEachActiveSubscription() {
        // The first subscription sits in slot 1 but is listed first, so its keys end in 0; key
        // suffixes follow list order, not the SIM slot.
        shadowOf(rn.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setCarrierName("Carrier A")
                        .setDisplayName("Work").setCountryIso("gb").setIccId("8944").setNumber("+447700900000")
                        .setMcc("234").setMnc("15").setDataRoaming(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(8).setSimSlotIndex(0).setCarrierName("Carrier B")
                        .setDisplayName("Home").setCountryIso("fr").setMcc("208").setMnc("1").buildSubscriptionInfo());
        ReactHarness.Result result = new ReactHarness.Result();
        sendIntent.checkSim(result.promise);
        ReadableMap sims = (ReadableMap) result.value;
        assertEquals("Carrier A", sims.getString("carrierName0"));
        assertEquals(1, sims.getInt("simSlotIndex0"));
        // The MCC given as the string "234" reads back as the int 234.
        assertEquals(234, sims.getInt("mcc0"));
        assertEquals(true, sims.getBoolean("isDataRoaming0"));
        assertEquals("8944", sims.getString("simSerialNumber0"));
        assertEquals("+447700900000", sims.getString("phoneNumber0"));
        assertEquals("Home", sims.getString("displayName1"));
        assertEquals("fr", sims.getString("countryCode1"));
        assertEquals(8, sims.getInt("subscriptionId1"));
        // dataRoaming 1 reads as true, and the unset second subscription reads as false.
        assertEquals(false, sims.getBoolean("isDataRoaming1"));
    }

    @Test
    public void checkSimKeepsWhatItReadBeforeAMissingCarrierName() {
        shadowOf(rn.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Carrier A").setDisplayName("Work")
                        .setCountryIso("gb").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Home").setCountryIso("gb").buildSubscriptionInfo());
        ReactHarness.Result result = new ReactHarness.Result();
        sendIntent.checkSim(result.promise);
        ReadableMap sims = (ReadableMap) result.value;
        assertEquals(1, sims.getInt("subscriptionId0"));
        // Keys from the first subscription are present, but the second, which has no carrier name,
        // gets no displayName key.
        assertFalse(sims.hasKey("displayName1"));
    }

    @Test
    public void fileProviderServesTheAppsFiles() throws Exception {
        File file = new File(rn.app.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "hello".getBytes());
        // The "files" path segment maps to the app's files directory, as the expected URI shows.
        Uri uri = FileProvider.getUriForFile(rn.app, "com.pelviza.portal.mobdev.android.fileprovider", file);
        assertEquals("content://com.pelviza.portal.mobdev.android.fileprovider/files/note.txt", uri.toString());
        // Opening through the content resolver reads via the provider, not the file path.
        try (InputStream in = rn.app.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
    }

    @Test
    public void sendEventReachesTheJsEmitter() {
        JavaOnlyMap data = JavaOnlyMap.of("state", "ready");
        AptusModule.sendEvent("aptusState", data);
        assertEquals("aptusState", rn.emitted.get(0)[0]);
        // assertSame shows the emitter received the same map object that was passed in.
        assertSame(data, rn.emitted.get(0)[1]);
    }
}
