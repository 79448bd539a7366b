// Stand-in for Fabric (crash-report service setup): keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final Map<Class<? extends Kit>, Kit> KITS = new HashMap<>();
    private static boolean initialized;

    /**
     * Only stores kits, ignoring the context; the real Fabric.with also starts each kit.
     */
    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            KITS.put(kit.getClass(), kit);
        }
        initialized = true;
        Log.i("Fabric", "initialized with " + kits.length + " kits");
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        return (T) KITS.get(kitClass);
    }
}
