/*
 * Sends WebView calls through NetworkBridge and checks two things for each. First, the call still
 * reaches the WebView, as seen through Robolectric's shadow. Second, the library's side effects
 * appear: brand-safety log lines, the bodies NetworkBridgeTest records as caught, the ad id the
 * discovery keeps for that WebView, and the listed JavaScript interfaces. Each test starts the
 * library with its own JSON config, most of them with an ad id pattern.
 */
package com.safedk.android.internal.partials;

import static com.safedk.android.internal.partials.NetworkBridgeTest.caughtBodies;
import static com.safedk.android.internal.partials.NetworkBridgeTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {

    /**
     * An empty subclass gives the client a class name of its own, so the log check can find
     * exactly this client.
     */
    static class AdChromeClient extends WebChromeClient {
    }

    private static final String FINDS_AD_IDS = "\"adIdPattern\": \"adId=(\\\\w+)\"";
    private WebView webView;

    /**
     * Each test gets a new WebView, so an ad id or interface recorded for one test's WebView is
     * not seen by another.
     */
    @Before
    public void setUp() {
        webView = new WebView(RuntimeEnvironment.getApplication());
    }

    private static AdNetworkDiscovery discovery() {
        return CreativeInfoManager.getDiscovery("");
    }

    /**
     * Scans every line logged under the brand-safety tag and matches by substring, so the text may
     * appear anywhere in a message.
     */
    private static boolean brandSafetyLogNames(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SafeDKBrandSafety")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The loadUrl line may be written from the bridge's executor. */
    private static void awaitBrandSafetyLogNaming(String text) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds in all, before the final
        // assertion reports a failure.
        for (int i = 0; i < 100 && !brandSafetyLogNames(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(brandSafetyLogNames(text));
    }

    @Test
    public void loadedUrlsAreLoggedCaughtAndGiveTheAdId() throws Exception {
        start("{\"scanLoadedUrls\": true, " + FINDS_AD_IDS + "}", false);
        String url = "https://ads.test/page?adId=first";
        NetworkBridge.webviewLoadUrl(webView, url);

        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        awaitBrandSafetyLogNaming(url);
        // A loaded URL is caught with no body, which shows up as one empty string.
        assertEquals(List.of(""), caughtBodies(url));
        assertEquals("first", discovery().getAdId(webView));

        String withHeaders = "https://ads.test/page?adId=second";
        // The second load replaces the ad id, so the one from the header overload ("second") wins
        // over "first".
        NetworkBridge.webviewLoadUrl(webView, withHeaders, Map.of("X-Ad", "1"));

        assertEquals(withHeaders, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Map.of("X-Ad", "1"), shadowOf(webView).getLastAdditionalHttpHeaders());
        awaitBrandSafetyLogNaming(withHeaders);
        assertEquals(List.of(""), caughtBodies(withHeaders));
        assertEquals("second", discovery().getAdId(webView));
    }

    @Test
    public void javascriptUrlsAndUnscannedNetworksAreNotCaught() throws Exception {
        // With scanLoadedUrls off, a plain URL is still logged, but it is neither caught nor
        // scanned for an ad id.
        start("{\"scanLoadedUrls\": false, " + FINDS_AD_IDS + "}", false);
        String script = "javascript:show('adId=inScript')";
        // A javascript: URL still reaches the WebView but is neither logged nor caught, and its
        // adId=inScript gives no ad id.
        NetworkBridge.webviewLoadUrl(webView, script);
        assertEquals(script, shadowOf(webView).getLastLoadedUrl());

        String url = "https://ads.test/unscanned";
        NetworkBridge.webviewLoadUrl(webView, url, Map.of());
        // Waiting for the later URL's log line first gives any background logging time to finish.
        // Without it, the negative checks on the script below could pass only because its line had
        // not been written yet.
        awaitBrandSafetyLogNaming(url);

        assertFalse(brandSafetyLogNames(script));
        assertEquals(List.of(), caughtBodies(script));
        assertEquals(List.of(), caughtBodies(url));
        assertNull(discovery().getAdId(webView));
    }

    @Test
    public void loadedDataIsCaughtAndGivesTheAdId() throws Exception {
        start("{" + FINDS_AD_IDS + "}", false);
        String html = "<script src='https://cdn.test/ad.js?adId=base'></script>";
        // The page is caught under its base URL, with the HTML as the body. The pattern matches
        // inside the script src and stops at the quote, giving "base".
        NetworkBridge.webviewLoadDataWithBaseURL(webView, "https://base.test/", html, "text/html", "UTF-8", null);

        assertEquals("https://base.test/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals(List.of(html), caughtBodies("https://base.test/"));
        assertEquals("base", discovery().getAdId(webView));

        String data = "<p>adId=plain</p>";
        NetworkBridge.webviewLoadData(webView, data, "text/html", "UTF-8");

        assertEquals(data, shadowOf(webView).getLastLoadData().data);
        // loadData has no URL, so its body is recorded under null. Using contains lets other
        // bodies recorded under null not break the check.
        assertTrue(caughtBodies(null).contains(data));
        // The match stops at "<", so "<p>adId=plain</p>" gives "plain".
        assertEquals("plain", discovery().getAdId(webView));
    }

    @Test
    public void javascriptInterfaceIsAddedAndListed() throws Exception {
        start("{}", false);
        Object bridge = new Object();
        NetworkBridge.webviewAddJavascriptInterface(webView, bridge, "adBridge");

        assertSame(bridge, shadowOf(webView).getJavascriptInterface("adBridge"));
        // The discovery lists the very object that was passed in, not a copy or a wrapper.
        assertEquals(List.of(bridge), discovery().getJavascriptInterfaces(webView));
    }

    @Test
    public void chromeClientIsSetAndLogged() throws Exception {
        start("{}", false);
        WebChromeClient client = new AdChromeClient();
        NetworkBridge.webviewSetWebChromeClient(webView, client);

        assertSame(client, webView.getWebChromeClient());
        // getName gives the nested binary name, WebViewBridgeTest$AdChromeClient with its package,
        // and the log must contain it.
        assertTrue(brandSafetyLogNames(AdChromeClient.class.getName()));
    }

    @Test
    public void evaluatedScriptGivesTheAdIdItHolds() throws Exception {
        start("{" + FINDS_AD_IDS + "}", false);
        // A no-op callback. Only its identity matters, since the shadow must hold this same
        // instance.
        ValueCallback<String> callback = value -> { };
        NetworkBridge.webViewEvaluateJavaScript(webView, "render('adId=evaluated')", callback);

        assertEquals("render('adId=evaluated')", shadowOf(webView).getLastEvaluatedJavascript());
        assertSame(callback, shadowOf(webView).getLastEvaluatedJavascriptCallback());
        assertEquals("evaluated", discovery().getAdId(webView));

        // A script with no match leaves the earlier ad id in place, so the second call does not
        // clear "evaluated".
        NetworkBridge.webViewEvaluateJavaScript(webView, "render()", callback);
        assertEquals("render()", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("evaluated", discovery().getAdId(webView));
    }
}
