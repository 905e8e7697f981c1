/*
 * Checks two utilities: splitting a long verbose log into pieces, and mapping SDK package names to
 * a main package. In the mapping, only the exact name or a dotted subpackage maps to the shorter
 * main package.
 */
package com.safedk.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void longVerboseLogIsWrittenWholeInPieces() {
        String script = "x".repeat(8001);
        Logger.printFullVerboseLog("UtilsTest", "script: ", script);

        List<ShadowLog.LogItem> pieces = ShadowLog.getLogsForTag("UtilsTest");
        // The prefix "script: " (8 chars) plus 8001 characters makes 8009, which splits into
        // pieces of 4000, 4000 and 9.
        assertEquals(3, pieces.size());
        assertEquals(4000, pieces.get(0).msg.length());
        assertEquals("script: " + script, pieces.get(0).msg + pieces.get(1).msg + pieces.get(2).msg);
    }

    @Test
    public void sdkPackagesMapToTheirMainPackage() {
        assertEquals("com.vungle", SdksMapping.getMainSdkPackage("com.vungle"));
        assertEquals("com.bytedance.sdk", SdksMapping.getMainSdkPackage("com.bytedance.sdk.openadsdk"));
        // A name that merely extends the main package's text, with no dot after it, is not a
        // subpackage, so it maps to itself.
        assertEquals("com.vunglex", SdksMapping.getMainSdkPackage("com.vunglex"));
        assertEquals("", SdksMapping.getMainSdkPackage(""));
    }
}
