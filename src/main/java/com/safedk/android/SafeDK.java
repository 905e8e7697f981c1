/*
 * Starts the library from a JSON configuration and publishes one running instance for static
 * readers. Each entry of the networks object becomes a discovery registered under its package name
 * in CreativeInfoManager, and only then is the instance built. start may run again: it replaces
 * the instance and the discoveries of the packages it names, while other packages stay registered.
 */
package com.safedk.android;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class SafeDK {

    private static final String LOG_TAG = "SafeDK";
    private static final String SCRIPT_SCANNING = "scriptScanning";
    private static final String NETWORKS = "networks";
    /**
     * Volatile, so a thread that reads it sees the instance fully built, with its initialized flag
     * already set; it stays null until a start call completes.
     */
    private static volatile SafeDK instance = null;
    private final boolean scriptScanning;
    private boolean initialized = false;

    private SafeDK(boolean scriptScanning) {
        this.scriptScanning = scriptScanning;
    }

    /**
     * Starts the library: registers a discovery for each network of the configuration, keyed by its
     * SDK package, replacing that package's earlier one.
     */
    public static synchronized SafeDK start(JSONObject configuration) throws JSONException {
        JSONObject networks = configuration.optJSONObject(NETWORKS);
        if (networks != null) {
            Iterator<String> sdkPackageNames = networks.keys();
            while (sdkPackageNames.hasNext()) {
                String sdkPackageName = sdkPackageNames.next();
                // A value that is not a JSON object makes getJSONObject throw. The networks before
                // it stay registered, and the earlier instance stays in place.
                CreativeInfoManager.addDiscovery(sdkPackageName,
                        new AdNetworkDiscovery(new AdNetworkConfiguration(networks.getJSONObject(sdkPackageName))));
            }
        }
        SafeDK safeDK = new SafeDK(configuration.optBoolean(SCRIPT_SCANNING));
        safeDK.initialized = true;
        instance = safeDK;
        Logger.d(LOG_TAG, "started, configuration: ", configuration);
        return safeDK;
    }

    public static SafeDK getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public static boolean isScriptScanningEnabled() {
        // The field is read once into a local, so the null check and both flags apply to the same
        // instance even if start runs meanwhile.
        SafeDK safeDK = instance;
        return safeDK != null && safeDK.isInitialized() && safeDK.scriptScanning;
    }
}
