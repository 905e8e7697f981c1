/*
 * Checks that a JavaScript interface added through the bridge before the library starts reaches
 * the WebView at once and is still listed by the discovery after start. The first assertion
 * confirms that nothing has started the library yet in this JVM.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the library itself: surefire runs each test class in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class PendingJavascriptInterfaceTest {

    @Test
    public void interfaceAddedBeforeStartIsListedOnceStarted() throws Exception {
        assertNull(SafeDK.getInstance());
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        Object bridge = new Object();
        NetworkBridge.webviewAddJavascriptInterface(webView, bridge, "adBridge");
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("adBridge"));

        // Starting only after the interface is in place means the last assertion passes only if
        // the listing includes interfaces added before start.
        NetworkBridgeTest.start("{}", false);

        assertEquals(List.of(bridge), CreativeInfoManager.getDiscovery("").getJavascriptInterfaces(webView));
    }
}
