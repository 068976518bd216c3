/*
 * Gives React Native the app's single native module, AptusModule, built on the supplied context,
 * and no view managers.
 */
package com.pelviza.portal.mobdev.android;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers AptusModule with React Native.
 */
public class AptusPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module, so every ReactHarness gets its own AptusModule.
        return Collections.singletonList(new AptusModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package provides no native UI components.
        return Collections.emptyList();
    }
}
