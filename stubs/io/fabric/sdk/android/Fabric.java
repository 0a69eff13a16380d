/*
 * Stand-in for Fabric's SDK, which no registry serves: crash reporting is an outside service,
 * so with() takes the kits it is handed and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
