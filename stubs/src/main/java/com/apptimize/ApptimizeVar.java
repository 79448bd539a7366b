// Stand-in for Apptimize's ApptimizeVar: no experiment runs here, so it gives its default.
package com.apptimize;

public class ApptimizeVar<T> {

    private final T defaultValue;

    private ApptimizeVar(String name, T defaultValue) {
        // The name is ignored, unlike in Apptimize.
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<>(name, defaultValue);
    }

    public T value() {
        return defaultValue;
    }
}
