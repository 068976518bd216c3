/*
 * Bridges React Native calls to the MccService background service and to one-time jobs from the
 * same library. Each promise method first asks isServiceRunning whether that service is among the
 * running services. It then starts or stops the service or triggers work, and resolves true or
 * false instead of rejecting. A static context kept from the latest constructed instance lets
 * sendEvent emit device events to JavaScript from static code.
 */
package com.pelviza.portal.mobdev.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.bralatro.mcc.api.Aptus;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.onetimejobs.OneTimeDataFlushingWork;
import com.bralatro.mcc.api.onetimejobs.OneTimeSettingsCheckWork;

public class AptusModule extends ReactContextBaseJavaModule {
    /**
     * Field initializers run after super(context), so this holds the same context that was passed
     * to the constructor.
     */
    Context context = getReactApplicationContext();
    /**
     * This is static and every new instance overwrites it. sendEvent uses whichever context was
     * set last and throws NullPointerException if none was set.
     */
    private static ReactApplicationContext reactContext;
    AptusModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * Emits data to JavaScript listeners registered on the device event emitter under the given
     * event name.
     */
    public static void sendEvent(String eventListener, WritableMap data) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventListener, data);
    }

    @Override
    public String getName() {
        return "AptusModule";
    }

    @ReactMethod
    public void setMsisdn(String msisdn)
    {
        Aptus.setMsisdn(context,msisdn);
    }


    @ReactMethod
    public void isAptusRunning(Promise promise)
    {
        boolean isRunning = isServiceRunning(MccService.class);
        if (isRunning) {
            promise.resolve(true);
        }
        else{
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void startService(Promise promise)
    {
        boolean isRunning = isServiceRunning(MccService.class);
        // Resolves true only when this call issued the start, and false when the service was
        // already running.
        if (!isRunning) {
            Intent intent = new Intent(this.context, MccService.class);
            this.context.startService(intent);
            promise.resolve(true);
        }
        else{
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void stopService(Promise promise)
    {
        boolean isRunning = isServiceRunning(MccService.class);
        // True means a stop was requested, and false means no running instance was found.
        if (isRunning) {
            Intent intent = new Intent(this.context, MccService.class);
            this.context.stopService(intent);
            promise.resolve(true);
        }
        else{
            promise.resolve(false);
        }
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names, so only the exact class matches and subclasses do
        // not.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @ReactMethod
    public void getSettings(Promise promise)
    {
        boolean isRunning = isServiceRunning(MccService.class);
        if (isRunning) {
            // The job runs only while the service is running. A thrown exception and a stopped
            // service both resolve false, so JavaScript cannot tell them apart.
            try{
                OneTimeSettingsCheckWork.runOnceNow(context);
                promise.resolve(true);
            }catch(Exception e){

                promise.resolve(false);
            }

        }
        else{
            promise.resolve(false);
        }
    }



    @ReactMethod
    public void flushData(Promise promise)
    {
        boolean isRunning = isServiceRunning(MccService.class);
        // Follows the same rule as getSettings: false covers both a stopped service and a failed
        // job.
        if (isRunning) {
            try{
                OneTimeDataFlushingWork.runOnceNow(context);
                promise.resolve(true);
            }catch(Exception e){

                promise.resolve(false);
            }

        }
        else{
            promise.resolve(false);
        }
    }
}
