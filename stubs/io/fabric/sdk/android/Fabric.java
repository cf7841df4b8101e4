// Stand-in for Fabric, which no registry here serves. Crash reporting is a service that isn't rebuilt:
// this only lets MainActivity's start run, and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Ignores its context and kits and returns a new object, unlike the real call, which starts
     * the given kits.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
