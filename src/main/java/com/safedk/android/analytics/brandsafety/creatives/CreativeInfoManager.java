/*
 * Holds two process-wide registries: one discovery per SDK package, and a list of caught requests
 * per package. Stream, source and WebView hooks build a RequestInfo and copy the bytes that pass
 * through into it. When the exchange ends they call onRequestCaught, which logs the request and
 * appends it to its package's list. scanString catches URLs found in text, and processJsonString
 * unescapes slashes so that scanned JSON yields plain URLs. Neither map is ever cleared, so caught
 * requests pile up across starts.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.discoveries.JsInterfaceQueue;
import com.safedk.android.internal.TrackingInputStream;
import com.safedk.android.internal.partials.NetworkBridge;
import com.safedk.android.internal.partials.NetworkBridge.RequestInfo;
import com.safedk.android.utils.Logger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/** The registered discoveries, and the requests caught for each SDK package. */
public class CreativeInfoManager {

    private static final String LOG_TAG = "CreativeInfoManager";
    private static final String CONTENT_TYPE = "Content-Type";
    /**
     * Anchored and case-sensitive: "image/png" and "video/mp4; codecs=avc1" match, but
     * "application/json" does not.
     */
    private static final Pattern MEDIA_CONTENT_TYPE = Pattern.compile("^(image|audio|video)/");
    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+");
    // An escaped slash: \/ behind an even run of backslashes, which are escapes of their own.
    private static final Pattern ESCAPED_SLASH = Pattern.compile("(?<!\\\\)((?:\\\\\\\\)*)\\\\/");
    private static final ConcurrentHashMap<String, AdNetworkDiscovery> discoveries = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, List<RequestInfo>> caughtRequests = new ConcurrentHashMap<>();

    public static void addDiscovery(String sdkPackageName, AdNetworkDiscovery discovery) {
        // This replaces any earlier discovery for the package. Draining afterwards hands this
        // discovery every JavaScript interface still queued, whatever package that interface came
        // from.
        discoveries.put(sdkPackageName, discovery);
        JsInterfaceQueue.drainTo(discovery);
    }

    public static AdNetworkDiscovery getDiscovery(String sdkPackageName) {
        return discoveries.get(sdkPackageName);
    }

    public static boolean getConfigBoolean(String sdkPackageName, String key, boolean defaultValue) {
        AdNetworkDiscovery discovery = discoveries.get(sdkPackageName);
        // Keys missing from a registered package's configuration read as false, not as
        // defaultValue; defaultValue applies only to unregistered packages.
        return discovery == null ? defaultValue : discovery.getConfiguration().getBoolean(key);
    }

    public static void onRequestCaught(RequestInfo requestInfo) {
        Logger.d(LOG_TAG, "request caught: ", requestInfo);
        // The list is created atomically, so concurrent catches for one package all land in a
        // single list.
        caughtRequests.computeIfAbsent(requestInfo.getSdkPackageName(), key -> new CopyOnWriteArrayList<>()).add(requestInfo);
    }

    public static List<RequestInfo> getCaughtRequests(String sdkPackageName) {
        return caughtRequests.getOrDefault(sdkPackageName, Collections.emptyList());
    }

    /**
     * Throws for a null stream, so that the caller falls back to the connection's own. Media is
     * handed back unwrapped, so that it is not held in memory.
     */
    public static InputStream wrapInputStream(String sdkPackageName, String url, InputStream in,
                                              Map<String, List<String>> headers) throws IOException {
        if (in == null) {
            throw new IOException("no input stream for " + url);
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names are compared ignoring case, so "content-type" counts too. A null key,
            // which HttpURLConnection gives its status line, simply fails to match.
            if (CONTENT_TYPE.equalsIgnoreCase(header.getKey())) {
                for (String contentType : header.getValue()) {
                    if (MEDIA_CONTENT_TYPE.matcher(contentType).find()) {
                        return in;
                    }
                }
            }
        }
        return new TrackingInputStream(new RequestInfo(sdkPackageName, url), in);
    }

    public static OutputStream wrapOutputStream(String sdkPackageName, String url, OutputStream out) {
        final RequestInfo requestInfo = new RequestInfo(sdkPackageName, url);
        return new FilterOutputStream(out) {
            private boolean caught = false;

            @Override
            public void write(int b) throws IOException {
                // Single bytes go through the ranged write, so every recorded byte takes one code
                // path.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The bytes are written first, so a failing write records nothing. The copy keeps
                // the recorded bytes apart from a buffer the caller may reuse.
                out.write(b, off, len);
                requestInfo.appendBytes(Arrays.copyOfRange(b, off, off + len), len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                if (!caught) {
                    caught = true;
                    onRequestCaught(requestInfo);
                }
            }
        };
    }

    /** Reads through, gathering the body into the RequestInfo stored under bodyId. */
    public static BufferedSource wrapSource(String sdkPackageName, String url, BufferedSource source, final int bodyId) {
        // bodyId must already be mapped here; with no entry, the first non-empty read throws a
        // NullPointerException.
        final RequestInfo requestInfo = NetworkBridge.requestInfos.get(bodyId);
        return Okio.buffer(new ForwardingSource(source) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read == -1) {
                    onSourceDone();
                } else {
                    Buffer readBytes = new Buffer();
                    // The new bytes are the last read bytes of sink, and copyTo copies them
                    // without consuming sink. Example: a sink holding 10 bytes after a read of 4
                    // gives up offsets 6 to 9.
                    sink.copyTo(readBytes, sink.size() - read, read);
                    requestInfo.appendBytes(readBytes.readByteArray(), read);
                }
                return read;
            }

            @Override
            public void close() throws IOException {
                super.close();
                onSourceDone();
            }

            private void onSourceDone() {
                // remove(key, value) succeeds only while bodyId still maps to this same
                // RequestInfo, so end of source followed by close catches the request once.
                if (NetworkBridge.requestInfos.remove(bodyId, requestInfo)) {
                    onRequestCaught(requestInfo);
                }
            }
        });
    }

    public static void onResourceLoaded(String sdkPackageName, WebView webView, String url) {
        onRequestCaught(new RequestInfo(sdkPackageName, url));
    }

    public static void onWebViewLoad(String url, String data, WebView webView, String sdkPackageName) {
        RequestInfo requestInfo = new RequestInfo(sdkPackageName, url);
        // Null data catches the request with no body; getBytes uses the default charset.
        if (data != null) {
            byte[] body = data.getBytes();
            requestInfo.appendBytes(body, body.length);
        }
        onRequestCaught(requestInfo);
    }

    public static void onFileDownloaded(String sdkPackageName, String filePath, String url) {
        // The file path, not the url, is recorded as the request's URL.
        onRequestCaught(new RequestInfo(sdkPackageName, filePath));
    }

    /** Catches each http(s) URL in the text. */
    public static void scanString(String sdkPackageName, String text) {
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            // Each match becomes its own request with no body, so a URL that appears twice is
            // caught twice.
            onRequestCaught(new RequestInfo(sdkPackageName, matcher.group()));
        }
    }

    /** The JSON with its escaped slashes written plain, so that scanning sees plain URLs; null when it has none. */
    public static String processJsonString(String sdkPackageName, String json) {
        Matcher matcher = ESCAPED_SLASH.matcher(json);
        return matcher.find() ? matcher.replaceAll("$1/") : null;
    }
}
