/*
 * A Robolectric shadow that makes Arguments.createMap return a plain JavaOnlyMap, so code building
 * WritableMaps runs on the JVM without React Native's native library.
 */
package com.pelviza.portal.mobdev.android;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's Java-only map where Arguments.createMap() would need RN's native library. */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
