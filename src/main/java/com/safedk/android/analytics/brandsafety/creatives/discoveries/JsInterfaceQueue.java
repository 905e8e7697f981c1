/*
 * Queues WebView and JavaScript interface pairs in arrival order until a discovery is registered;
 * drainTo then moves them all into that discovery. The concurrent queue lets adds and drains run
 * on different threads.
 */
package com.safedk.android.analytics.brandsafety.creatives.discoveries;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/** JavaScript interfaces added before their network's discovery was registered. */
public class JsInterfaceQueue {

    private static final ConcurrentLinkedQueue<Map.Entry<WebView, Object>> pending = new ConcurrentLinkedQueue<>();

    public static void addPending(WebView webView, Object javascriptInterface) {
        pending.add(new AbstractMap.SimpleImmutableEntry<>(webView, javascriptInterface));
    }

    public static void drainTo(AdNetworkDiscovery discovery) {
        Map.Entry<WebView, Object> entry;
        // Polling until null also takes entries that are added during the drain, as long as they
        // arrive before the queue empties.
        while ((entry = pending.poll()) != null) {
            discovery.onJavascriptInterfaceAdded(entry.getKey(), entry.getValue());
        }
    }
}
