/*
 * Stand-in for the vendor framework's CSC feature store (the device's regional feature switches).
 * Nothing is switched on and every string is empty, unless a test or an example sets a value.
 */
package com.sec.android.app;

import java.util.HashMap;
import java.util.Map;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();
    private final Map<String, String> mValues = new HashMap<String, String>();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String key) {
        return Boolean.parseBoolean(mValues.get(key));
    }

    public String getString(String key) {
        String value = mValues.get(key);
        return value != null ? value : "";
    }

    /** Sets a feature value as a device build would have it; null removes it. */
    public void set(String key, String value) {
        if (value == null) {
            mValues.remove(key);
        } else {
            mValues.put(key, value);
        }
    }
}
