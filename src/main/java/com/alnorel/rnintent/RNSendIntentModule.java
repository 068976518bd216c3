/*
 * Exposes two React Native methods that deal with the phone's SIM cards. dialNumber builds a
 * direct call intent, tags it with slot extras and, when one exists, a call-capable phone account
 * chosen by simIndex, then starts it only if some activity can take it. checkSim reads the active
 * subscriptions and resolves a flat map whose keys carry a numeric suffix per subscription.
 */
package com.alnorel.rnintent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

public class RNSendIntentModule extends ReactContextBaseJavaModule {
    /**
     * Kept so both methods can reach system services, the package manager and startActivity.
     */
    private ReactApplicationContext reactContext;

    public RNSendIntentModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }
    

    @ReactMethod
    public void dialNumber(String number, Boolean isNonNativeSimCard, int simIndex){
        // Every key below is set to the same simIndex value, so whichever of these names a
        // receiving dialer reads, it sees that index.
        String[] slotIdKeys = {
                "extra_asus_dial_use_dualsim",
                "com.android.phone.extra.slot",
                "slot",
                "simslot",
                "sim_slot",
                "subscription",
                "Subscription",
                "phone",
                "com.android.phone.DialingMode",
                "simSlot",
                "slot_id",
                "simId",
                "simnum",
                "phone_type",
                "slotId",
                "slotIdx"
        };

        // Only logged below; the dial string does not depend on it.
        Boolean hasPoundSign = number.contains("#");

        // A raw '#' would start a URI fragment, so each '#' is encoded where it stands:
        // "*123#" becomes "tel:*123%23".
        String dialString = "tel:" + number.trim().replace("#", Uri.encode("#"));
        // ACTION_CALL places the call directly instead of opening the dialer, which needs the
        // call-phone permission at runtime.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(dialString));
        Log.d("Dail String", dialString);
        Log.d("Extend",hasPoundSign.toString());
        // Needed because the activity is started from an application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TelecomManager telecomManager = (TelecomManager) reactContext.getSystemService(Context.TELECOM_SERVICE);
        List <PhoneAccountHandle> phoneAccountHandleList 
          = telecomManager.getCallCapablePhoneAccounts();

        intent.putExtra("com.android.phone.force.slot", true); 
        intent.putExtra("Cdma_Supp", true);
        //Add all slots here, according to device's need
        for (String key : slotIdKeys) {
            intent.putExtra(key, simIndex); //0 or 1 according to sim.......
        }
        // simIndex 0 takes the first call-capable account, and any other value, such as 1 or 2,
        // takes the second. If the list is too short, the handle extra is left out and only the
        // slot extras remain.
        if(simIndex==0) {
            if(phoneAccountHandleList != null && phoneAccountHandleList.size() > 0) {
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(0));
            }
          } else {
            if(phoneAccountHandleList != null && phoneAccountHandleList.size() > 1) {
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(1));
            }
          }
        
        // The Boolean is unboxed here, so a null argument throws NullPointerException before any
        // call starts. True limits resolution to the named telecom package.
        if(isNonNativeSimCard){
            intent.setPackage("com.android.server.telecom");
        }


        // If no activity resolves, nothing happens and JavaScript is not told, since the method
        // returns nothing.
        if (intent.resolveActivity(reactContext.getPackageManager())!=null) {
              reactContext.startActivity(intent);
          }
    }


    @ReactMethod
    public void checkSim(Promise promise){
        WritableMap params = Arguments.createMap();

       SubscriptionManager subscriptionManager = (SubscriptionManager) reactContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
       List<SubscriptionInfo> subscriptionInfoList  = subscriptionManager.getActiveSubscriptionInfoList();
        // Anything thrown inside the loop is caught, such as a null subscription list or a null
        // name or country read with toString. The promise then resolves with whatever keys were
        // written before the failure.
        try{
         // This is the key suffix: the first subscription writes carrierName0, mcc0 and so on, and
         // the second writes carrierName1.
         int i = 0;
         for(SubscriptionInfo subscriptionInfo : subscriptionInfoList){
            CharSequence carrierName = subscriptionInfo.getCarrierName();
            String countryIso = subscriptionInfo.getCountryIso();
            int dataRoaming = subscriptionInfo.getDataRoaming();
            CharSequence displayName = subscriptionInfo.getDisplayName();
            String iccId = subscriptionInfo.getIccId();
            int mcc = subscriptionInfo.getMcc();
            int mnc = subscriptionInfo.getMnc();
            String phoneNumber = subscriptionInfo.getNumber();
            int simSlotIndex = subscriptionInfo.getSimSlotIndex();
            int subscriptionId = subscriptionInfo.getSubscriptionId();

            Log.d("carrierName",carrierName.toString());
            Log.d("countryIso",countryIso.toString());
            
            params.putString("carrierName"+i, carrierName.toString());
            params.putString("displayName"+i, displayName.toString());
            params.putString("countryCode"+i, countryIso);
            params.putInt("mcc"+i,mcc);
            params.putInt("mnc"+i,mnc);
            // A roaming value of 1 maps to true and any other value maps to false.
            params.putBoolean("isDataRoaming"+i,dataRoaming==1);
            params.putInt("simSlotIndex"+i,simSlotIndex);
            params.putString("phoneNumber"+i, phoneNumber);
            params.putString("simSerialNumber"+i, iccId);
            params.putInt("subscriptionId"+i, subscriptionId);

            i = i + 1;
          }
        }catch (Exception e){
          e.printStackTrace();
        }

        promise.resolve(params);
    }

    @Override
    public String getName() {
      // JavaScript finds this module under this name.
      return "SendIntentAndroid";
    }
}
