/*
 * Stands in for loading Unity's native library. NativeActivity.onCreate casts the class loader to
 * dalvik.system.BaseDexClassLoader and loads the engine's native library, neither of which exists
 * under Robolectric, which has no shadow of its own for NativeActivity. This one takes the window
 * surface and the input queue as NativeActivity does, then runs Activity.onCreate. It is
 * registered for every test in robolectric.properties.
 */
package com.valmenix.fromcheese;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    /**
     * Robolectric injects the NativeActivity instance that this shadow belongs to.
     */
    @RealObject private NativeActivity nativeActivity;

    /**
     * This replaces NativeActivity.onCreate whenever the shadow is active, so NativeActivity's own
     * body never runs.
     */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        nativeActivity.getWindow().takeSurface(nativeActivity);
        nativeActivity.getWindow().takeInputQueue(nativeActivity);
        // The @Direct reflector runs Activity's own onCreate body; calling onCreate on the real
        // object would dispatch back into this shadow method.
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    }

    /**
     * This lets the reflector reach Activity's protected onCreate on the NativeActivity instance.
     */
    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
