package com.safedk.android.utils;

public class SdksMapping {

    private static final String[] MAIN_SDK_PACKAGES = {"com.applovin", "com.supersonicads", "com.vungle",
            "com.bytedance.sdk", "com.mintegral.msdk", "com.chartboost"};

    /** The main package of the SDK that the package belongs to, or the package itself. */
    public static String getMainSdkPackage(String sdkPackageName) {
        for (String mainSdkPackage : MAIN_SDK_PACKAGES) {
            // The dot keeps look-alike prefixes apart: com.vunglex maps to itself, com.vungle.ads
            // to com.vungle. The first listed match wins.
            if (sdkPackageName.equals(mainSdkPackage) || sdkPackageName.startsWith(mainSdkPackage + ".")) {
                return mainSdkPackage;
            }
        }
        return sdkPackageName;
    }
}
