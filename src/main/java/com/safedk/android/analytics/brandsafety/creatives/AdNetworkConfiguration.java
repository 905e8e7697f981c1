/*
 * Wraps one network's JSON settings and reads single keys from them, with a default when a key is
 * absent.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import org.json.JSONObject;

/** One ad network's settings. */
public class AdNetworkConfiguration {

    public static final String REPORT_RESOURCE_LOADED = "reportResourceLoaded";
    public static final String SCAN_LOADED_URLS = "scanLoadedUrls";
    public static final String AD_ID_PATTERN = "adIdPattern";
    private final JSONObject settings;

    public AdNetworkConfiguration(JSONObject settings) {
        this.settings = settings;
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return settings.optBoolean(key, false);
    }

    public String getString(String key) {
        // A missing key gives null rather than an empty string, and extractAdIdFromScript tests
        // for that null.
        return settings.optString(key, null);
    }
}
