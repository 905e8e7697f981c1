/*
 * Sits between app code and a set of URLConnection, HttpURLConnection, WebView, OkHttp, Retrofit,
 * JSON and String calls. Each annotated static method takes the target object and the call's
 * arguments, reports what it sees to CreativeInfoManager, BrandSafetyUtils or
 * SafeDKWebAppInterface, and still performs the real call itself. Most reporting runs only once
 * SafeDK.getInstance() is non-null and initialized, and sits in catch-all blocks so a reporting
 * failure is logged while the real call goes ahead. Two shared maps carry state across calls:
 * connectionStreams ties an HttpURLConnection to its tracking stream until disconnect, and
 * requestInfos passes a RequestInfo, keyed by identity hash, from a request to its response and
 * then to its response body, where source() wraps the body for scanning. WebView load reporting
 * that starts on the UI thread is handed to a small thread pool.
 */
package com.safedk.android.internal.partials;

import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkConfiguration;
import com.safedk.android.analytics.brandsafety.creatives.AdNetworkDiscovery;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.analytics.brandsafety.creatives.discoveries.JsInterfaceQueue;
import com.safedk.android.analytics.reporters.CrashReporter;
import com.safedk.android.internal.SafeDKWebAppInterface;
import com.safedk.android.internal.TrackingInputStream;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.SdksMapping;
import com.safedk.android.utils.ThreadUtils;
import com.safedk.android.utils.annotations.SafeDKBridge;
import com.safedk.android.utils.annotations.SpecialBridgeMethod;
import com.safedk.android.utils.annotations.StaticAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the two maps and the executor are shared by all callers in the
 * process, across all threads.
 */
public class NetworkBridge {

    private static final String LOG_TAG = "SafeDKNetwork";
    /**
     * Keys are System.identityHashCode values of whichever object currently stands for the
     * exchange: first the okhttp3 Request, then the Response, then the ResponseBody. Each hop
     * removes the old key before adding the new one, so one RequestInfo sits under one key at a
     * time once a response arrives. The concurrent map lets the OkHttp callback threads and the
     * calling threads touch it together.
     */
    public static ConcurrentHashMap<Integer, RequestInfo> requestInfos = new ConcurrentHashMap<>();
    /**
     * Filled by urlConnectionGetInputStream only when the wrapped stream is a TrackingInputStream.
     * Entries are removed per connection by httpUrlConnectionDisconnect or
     * disposeOfConnectionToStreamMapping.
     */
    public static ConcurrentHashMap<HttpURLConnection, TrackingInputStream> connectionStreams =
            new ConcurrentHashMap<>();
    /**
     * The package name these bridges report under. webViewEvaluateJavaScript first maps it through
     * SdksMapping, and the RequestInfo paths store it in the entry so later hops read it back from
     * there.
     */
    private static final String DEFAULT_SDK_PACKAGE = "";
    /**
     * Three fixed worker threads. They run the WebView load logging that logWebviewLoadURLRequest
     * moves off the UI thread.
     */
    static final ExecutorService executor =  Executors.newFixedThreadPool(3);
    /**
     * Drops the stream link for a connection without calling onDisconnect, unlike
     * httpUrlConnectionDisconnect. A connection that was never mapped is a no-op. A null
     * connection makes ConcurrentHashMap.remove throw, which lands in the catch and goes to the
     * crash reporter.
     */
    public static void disposeOfConnectionToStreamMapping(HttpURLConnection connection){
        try {
            connectionStreams.remove(connection);
        } catch (Throwable t){
            Logger.e(LOG_TAG, "Caught exception", t);
            new CrashReporter().caughtException(t);
        }
    }

    /*  Followup on URLConnection getInputStream. Wrap returned stream with TrackingInputStream so
        we can catch creatives  */
    @SafeDKBridge(className = "java.net.URLConnection", methodName = "getInputStream")
    @StaticAnalysis
    public static InputStream urlConnectionGetInputStream(URLConnection urlConn) throws IOException{
        // Without an initialized SDK, or when the URL is null, nothing is tracked and control
        // drops to the plain getInputStream call at the end.
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            if (urlConn.getURL() != null) {
                try {
                    String fullUrl = urlConn.getURL().toString();
                    Logger.d(LOG_TAG, "urlConnectionGetInputStream : ", fullUrl, ", isOnUiThread = ", ThreadUtils.isOnUiThread(),
                            ", SDK_PACKAGE_NAME =  ", DEFAULT_SDK_PACKAGE);
                    // Headers are read before the body stream so the wrapper gets them along with
                    // the URL. On an HttpURLConnection, getHeaderFields connects first if it has
                    // not already.
                    Map<String, List<String>> headerFields = urlConn.getHeaderFields();
                    InputStream inStream = null;
                    // A throwing getInputStream, for example on an error status, is only logged
                    // here. inStream then stays null and is still handed to wrapInputStream.
                    try {
                        inStream = urlConn.getInputStream();
                    } catch (Throwable getEx) {
                        Logger.d(LOG_TAG, "Exception in urlConnectionGetInputStream : ", getEx.getMessage());
                    }
                    InputStream trackingStream = CreativeInfoManager.wrapInputStream(DEFAULT_SDK_PACKAGE, fullUrl, inStream, headerFields);
                    // The link is recorded only for an HttpURLConnection whose stream came back as
                    // a TrackingInputStream. The stream is also told its connection, so the two
                    // can find each other later at disconnect time.
                    if ((urlConn instanceof HttpURLConnection) && trackingStream instanceof TrackingInputStream) {
                        Logger.d(LOG_TAG, "following HttpURLConnection:", urlConn, " and stream: ", trackingStream);
                        TrackingInputStream trackingIs = (TrackingInputStream) trackingStream;
                        HttpURLConnection httpUrlConn = (HttpURLConnection) urlConn;
                        connectionStreams.put(httpUrlConn, trackingIs);
                        trackingIs.setConnection(httpUrlConn);
                    }
                    // This is either the original stream or the wrapper, depending on what
                    // wrapInputStream chose to return.
                    return trackingStream;
                } catch (Throwable t) {
                    Logger.e(LOG_TAG, "urlConnectionGetInputStream exception", t);
                }
            }
        }
        // Reached on the untracked paths and after any exception in the tracking block. In the
        // latter case getInputStream runs a second time on the same connection, so a real failure
        // is thrown to the caller from here.
        return urlConn.getInputStream();
    }

    /*  Catch when URLConnection getOutputStream is invoked */
    @SafeDKBridge(className = "java.net.URLConnection", methodName = "getOutputStream")
    @StaticAnalysis
    public static OutputStream urlConnectionGetOutputStream(URLConnection urlConn) throws IOException {
        // The real stream is fetched first and unconditionally. Its IOException reaches the caller
        // untouched, and the fallback at the end reuses this stream rather than asking the
        // connection again.
        final OutputStream outStream = urlConn.getOutputStream();
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            if (urlConn.getURL() != null) {
                try {
                    String fullUrl = urlConn.getURL().toString();

                    Logger.d(LOG_TAG, "urlConnectionGetOutputStream url=" , fullUrl, ", isOnUiThread = ", ThreadUtils.isOnUiThread(),
                               ", SDK_PACKAGE_NAME = ", DEFAULT_SDK_PACKAGE);
                    // Whatever wrapOutputStream returns replaces the real stream for the caller.
                    // If it throws, the catch below lets the unwrapped stream through.
                    return CreativeInfoManager.wrapOutputStream(DEFAULT_SDK_PACKAGE, fullUrl, outStream);
                } catch (Throwable t) {
                    Logger.e(LOG_TAG, "urlConnectionGetOutputStream exception", t);
                }
            }
        }
        return outStream;
    }

    /*  Catch when HttpURLConnection getResponseCode is invoked and report the loaded resource
        on a successful response code */
    @SafeDKBridge(className = "java.net.HttpURLConnection", methodName = "getResponseCode")
    @StaticAnalysis
    public static int httpUrlConnectionGetResponseCode(HttpURLConnection httpUrlConn) throws IOException {
        // The status is fetched first, so an IOException from the real call propagates before any
        // reporting. The value returned is always this real status.
        final int statusCode = httpUrlConn.getResponseCode();
        String fullUrl = null;

        try {
            if (httpUrlConn.getURL() != null) {
                fullUrl = httpUrlConn.getURL().toString();
            }

            Logger.d(LOG_TAG, "httpUrlConnectionGetResponseCode - sdk=", DEFAULT_SDK_PACKAGE,
                    ", response code= ", statusCode, ", url= ", fullUrl);
            if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
                // Only 2xx codes count: 200 and 204 are reported, while 304 and 404 are not. Even
                // then, a report needs the REPORT_RESOURCE_LOADED setting for the package, with
                // false passed as the fallback value.
                if (statusCode >= 200 && statusCode < 300) {
                    if (CreativeInfoManager.getConfigBoolean(DEFAULT_SDK_PACKAGE, AdNetworkConfiguration.REPORT_RESOURCE_LOADED, false)){
                        // fullUrl can still be null here when getURL() returned null; it is passed
                        // on as is.
                        CreativeInfoManager.onResourceLoaded(DEFAULT_SDK_PACKAGE, null, fullUrl);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "httpUrlConnectionGetResponseCode exception", t);
        }
        return statusCode;
    }

    /*  Catch when HttpURLConnection disconnect is invoked  */
    @SafeDKBridge(className = "java.net.HttpURLConnection", methodName = "disconnect")
    @StaticAnalysis
    public static void httpUrlConnectionDisconnect(HttpURLConnection httpUrlConn) {
        // Tracking teardown runs before the real disconnect. Because the entry is removed, a
        // second disconnect on the same connection finds nothing and skips onDisconnect.
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            try {
                Logger.d(LOG_TAG, "httpUrlConnectionDisconnect", ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                TrackingInputStream internalTrackingIs = connectionStreams.remove(httpUrlConn);
                if (internalTrackingIs != null) {
                    internalTrackingIs.onDisconnect();
                }
            } catch (Throwable t) {
                Logger.e(LOG_TAG, "httpUrlConnectionDisconnect exception", t);
            }
        }
        // Runs whether tracking was set up, skipped or failed.
        httpUrlConn.disconnect();
    }

    /**
     * Filters out empty URLs and javascript: commands, then does the reporting. Called on the UI
     * thread, it submits the work to the executor so the UI thread does not wait; on any other
     * thread it reports inline. The webview is used for logging before the initialization check.
     */
    public static void logWebviewLoadURLRequest(final String SDK_PACKAGE_NAME, final WebView webview, final String url) {
        // For example, a URL starting with javascript: returns here with only a debug line.
        if (TextUtils.isEmpty(url) || url.startsWith(JAVASCRIPT_PREFIX)) {
            Logger.d(LOG_TAG, "logWebviewLoadURLRequest loadUrl url is null or a javascript command : ", url);
            return;
        }

        Logger.d("logWebviewLoadURLRequest webview",
                "loadUrl ", webview.getId(),
                ", webview class name=", webview.getClass().getCanonicalName(),
                ", WebView address : ", webview.toString(),
                ", isOnUiThread = ", ThreadUtils.isOnUiThread(),
                ", SDK_PACKAGE_NAME = ", SDK_PACKAGE_NAME);

        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            // When the report is handed off, the captured webview and url are used later from a
            // pool thread. BrandSafetyUtils.onWebViewLoadUrl therefore runs off the UI thread in
            // that case.
            if (ThreadUtils.isOnUiThread()) {
                final Runnable logWebViewLoadRequestRunnable = new Runnable() {
                    @Override
                    public void run() {
                        logWebviewLoadURLRequestImpl(SDK_PACKAGE_NAME, webview, url);
                    }
                };
                executor.submit(logWebViewLoadRequestRunnable);
            } else {
                logWebviewLoadURLRequestImpl(SDK_PACKAGE_NAME, webview, url);
            }
        }
    }

    /**
     * Matched with startsWith, which is case-sensitive, so only this exact lower-case prefix marks
     * a script command.
     */
    public static final String JAVASCRIPT_PREFIX = "javascript:";
    /**
     * Catches everything, logging included, and sends it to the crash reporter. A failure on a
     * pool thread is therefore recorded instead of vanishing into the discarded Future returned by
     * submit.
     */
    private static void logWebviewLoadURLRequestImpl(final String SDK_PACKAGE_NAME, final WebView webview, final String url) {
        try {
            Logger.d("logWebviewLoadURLRequestImpl webview",
                    "loadUrl ", webview.getId(),
                    ", webview class name=", webview.getClass().getCanonicalName(),
                    ", WebView address : ", webview.toString(),
                    ", isOnUiThread = ", ThreadUtils.isOnUiThread(),
                    ", SDK_PACKAGE_NAME = ", SDK_PACKAGE_NAME);

            Logger.d(LOG_TAG, "logWebviewLoadURLRequest: ", url);
            // Always true when reached through logWebviewLoadURLRequest, which already rejected
            // empty URLs.
            if (url != null) {
                BrandSafetyUtils.onWebViewLoadUrl(SDK_PACKAGE_NAME, url, webview);
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "caught exception", t);

            new CrashReporter().caughtException(t);
        }
    }

    @SafeDKBridge(className = "android.webkit.WebView", methodName = "loadUrl")
    @StaticAnalysis
    public static void webviewLoadUrl(WebView webview, String url, Map<String, String> additionalHttpHeaders) {
        // Order inside: load logging (possibly async), then a URL scan only if the package's
        // discovery has SCAN_LOADED_URLS on, then handleWebViewContent with the URL. All of this
        // happens before the real load at the end.
        try {
            Logger.d(LOG_TAG, "webviewLoadUrl. url: " ,url, ", WebView address : ", webview.toString(), "  SDK_PACKAGE_NAME = " , DEFAULT_SDK_PACKAGE);
            if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
                // Empty URLs and javascript: commands skip all reporting but are still passed to
                // the real loadUrl below.
                if (TextUtils.isEmpty(url) || url.startsWith(JAVASCRIPT_PREFIX)) {
                    Logger.d(LOG_TAG, "webviewLoadUrl loadUrl url is null or a javascript command : ", url);
                } else {
                    logWebviewLoadURLRequest(DEFAULT_SDK_PACKAGE, webview, url);
                    AdNetworkDiscovery adNetworkDiscovery = CreativeInfoManager.getDiscovery(DEFAULT_SDK_PACKAGE);
                    if (adNetworkDiscovery != null) {
                        if(adNetworkDiscovery.getConfiguration().getBoolean(AdNetworkConfiguration.SCAN_LOADED_URLS)) {
                            CreativeInfoManager.onWebViewLoad(url, null, webview, DEFAULT_SDK_PACKAGE);
                        }
                    }
                    SafeDKWebAppInterface.handleWebViewContent(DEFAULT_SDK_PACKAGE, webview, url, true);
                }
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "webviewLoadUrl exception", t);
        }
        // Always performed, even after a reporting exception, with the caller's own URL and
        // headers.
        webview.loadUrl(url, additionalHttpHeaders);
    }

    @SafeDKBridge(className = "android.webkit.WebView", methodName = "loadUrl")
    @StaticAnalysis
    public static void webviewLoadUrl(WebView webview, String url) {
        // Same steps as the three-argument overload; only the final real call differs, passing no
        // extra headers.
        try {
            Logger.d(LOG_TAG, "webviewLoadUrl2. url: " ,url, ", WebView address : ", webview.toString(), ", SDK_PACKAGE_NAME = " ,DEFAULT_SDK_PACKAGE);

            if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
                if (TextUtils.isEmpty(url) || url.startsWith(JAVASCRIPT_PREFIX)) {
                    Logger.d(LOG_TAG, "webviewLoadUrl2 loadUrl url is null or a javascript command : ", url);
                } else {
                    logWebviewLoadURLRequest(DEFAULT_SDK_PACKAGE, webview, url);
                    AdNetworkDiscovery adNetworkDiscovery = CreativeInfoManager.getDiscovery(DEFAULT_SDK_PACKAGE);
                    if (adNetworkDiscovery != null) {
                        if(adNetworkDiscovery.getConfiguration().getBoolean(AdNetworkConfiguration.SCAN_LOADED_URLS)) {
                            CreativeInfoManager.onWebViewLoad(url, null, webview, DEFAULT_SDK_PACKAGE);
                        }
                    }
                    SafeDKWebAppInterface.handleWebViewContent(DEFAULT_SDK_PACKAGE, webview, url, true);
                }
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "webviewLoadUrl2 exception", t);
        }
        // Runs regardless of initialization or of any exception above.
        webview.loadUrl(url);
    }

    @SafeDKBridge(className = "android.webkit.WebView", methodName = "loadDataWithBaseURL")
    @StaticAnalysis
    public static void webviewLoadDataWithBaseURL(WebView webview, String baseUrl, String data, String mimetype, String encoding, String historyUrl) {
        // Starts as the caller's data, so the real load gets the untouched data if there is no
        // discovery or anything throws before the rewrite.
        String modifiedData = data;
        try {
            if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
                Logger.d(LOG_TAG, "webviewLoadDataWithBaseURL: ", baseUrl, ", WebView address : ", webview.toString(), ", isOnUiThread = ", ThreadUtils.isOnUiThread(),
                        ", SDK_PACKAGE_NAME = ", DEFAULT_SDK_PACKAGE);
//                FIRST fix scripts if needed. next modify this data
                CreativeInfoManager.onWebViewLoad(baseUrl, data, webview, DEFAULT_SDK_PACKAGE);
                // Here handleWebViewContent gets the raw data string, where the loadUrl bridges
                // pass the URL.
                SafeDKWebAppInterface.handleWebViewContent(DEFAULT_SDK_PACKAGE, webview, data, true);
            }
            // Unlike the reporting above, this rewrite step is not gated on SafeDK being
            // initialized. Whatever modifyLoadedData returns is what the WebView loads.
            AdNetworkDiscovery adNetworkDiscovery = CreativeInfoManager.getDiscovery(DEFAULT_SDK_PACKAGE);
            if (adNetworkDiscovery != null) {
                modifiedData = adNetworkDiscovery.modifyLoadedData(webview, baseUrl, data);
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "webviewLoadDataWithBaseURL exception", t);
        }
        // Only the data may differ from what the caller passed; the base URL, MIME type, encoding
        // and history URL are forwarded unchanged.
        webview.loadDataWithBaseURL(baseUrl, modifiedData, mimetype, encoding, historyUrl);
    }


    @SafeDKBridge(className = "android.webkit.WebView", methodName = "loadData")
    public static void webviewLoadData(WebView webview, String data, String mimetype, String encoding) {
        try {
            // Read once, so the log line and the branch below agree even if initialization
            // completes in between.
            boolean isSafeDkInitialized = SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized();
            Logger.d(LOG_TAG, "webviewLoadData invoked, WebView address : ", webview, ", isSafeDKInitialized = ", isSafeDkInitialized,
                    ", SDK_PACKAGE_NAME = ", DEFAULT_SDK_PACKAGE);
            if (isSafeDkInitialized) {
                // loadData has no base URL, so null takes its place in the scan call.
                CreativeInfoManager.onWebViewLoad(null, data, webview, DEFAULT_SDK_PACKAGE);
                SafeDKWebAppInterface.handleWebViewContent(DEFAULT_SDK_PACKAGE, webview, data, true);
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "webviewLoadData exception", t);
        }
        // The original data is always loaded here; this bridge has no rewrite step.
        webview.loadData(data, mimetype, encoding);
    }

    @SafeDKBridge(className = "android.webkit.WebView", methodName = "addJavascriptInterface")
    public static void webviewAddJavascriptInterface(WebView webview, Object anObject, String name) {
        try {
            Logger.d(LOG_TAG, "onAddedJavascriptInterface invoked, WebView address: ", webview,
                    ", SDK_PACKAGE_NAME: ", DEFAULT_SDK_PACKAGE,
                    " object is: ", anObject, " and name: ", name);
            // There is no initialization check here. With a discovery for the package, the object
            // goes to it at once; otherwise it waits in JsInterfaceQueue together with its
            // WebView. The interface name goes to neither.
            AdNetworkDiscovery adNetworkDiscovery = CreativeInfoManager.getDiscovery(DEFAULT_SDK_PACKAGE);
            if (adNetworkDiscovery != null) {
                adNetworkDiscovery.onJavascriptInterfaceAdded(webview, anObject);
            } else {
                Logger.d(LOG_TAG, "onAddedJavascriptInterface invoked, discovery not found for sdk: ",
                        DEFAULT_SDK_PACKAGE, ", add to pending list");
                JsInterfaceQueue.addPending(webview, anObject);
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "webviewAddJavascriptInterface exception", t);
        }
        // The real registration runs after the report and keeps the caller's name.
        webview.addJavascriptInterface(anObject, name);
    }

    @SafeDKBridge(className = "android.webkit.WebView", methodName = "setWebChromeClient",
            sdks = {"com.chartboost", "com.mintegral.msdk"})
    public static void webviewSetWebChromeClient(WebView webview, WebChromeClient client) {
        try {
            boolean isSafeDkInitialized = SafeDK.getInstance() != null && SafeDK.getInstance().isInitialized();
            Logger.d(LOG_TAG, "webviewSetWebChromeClient invoked, WebView address : ", webview, ", WebChromeClient = ",
                               client, ", SDK_PACKAGE_NAME = ", DEFAULT_SDK_PACKAGE);
            if (isSafeDkInitialized) {
                // The client is reported before the WebView receives it.
                BrandSafetyUtils.onWebChromeClientSet(DEFAULT_SDK_PACKAGE, webview, client);
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "webviewSetWebChromeClient exception", t);
        }
        // Set unconditionally, so the WebView gets the caller's client even when reporting throws.
        webview.setWebChromeClient(client);
    }

    /**
     * Calls a declared method, even a non-public one, by reflection, and turns every failure into
     * an IOException so callers that may only throw IOException can rethrow it. getDeclaredMethod
     * looks only at the named class itself, not its superclasses. Null parameterTypes and
     * parameterValues select and invoke a no-argument method.
     */
    public static Object invokeMethod(String className, String methodName, Object aThis, Class[] parameterTypes, Object[] parameterValues) throws IOException {
        try {
            Class<?> targetClass = Class.forName(className);
            Method targetMethod = targetClass.getDeclaredMethod(methodName, parameterTypes);
            // Needed to call a method that is not public; without it invoke fails with
            // IllegalAccessException.
            targetMethod.setAccessible(true);
            return targetMethod.invoke(aThis, parameterValues);

        } catch (ClassNotFoundException e) {
            throw new IOException("Network access denied", e.getCause());
        } catch (NoSuchMethodException e) {
            throw new IOException("Network access denied", e.getCause());
        } catch (InvocationTargetException e) {
            // Here e.getCause() is the exception thrown by the target method itself, so it becomes
            // the cause of the IOException.
            throw new IOException("Network access denied", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IOException("Network access denied", e.getCause());
        } catch (Throwable t) {
            // We do not want any exception other than IOException to be thrown!
            new CrashReporter().caughtException(t);
            // Any other throwable is sent to the crash reporter first and then rethrown as an
            // IOException without a cause.
            throw new IOException("error occurred while trying to access network");
        }
    }

    @SafeDKBridge(className = "okhttp3.Call", methodName = "execute")
    @StaticAnalysis
    public static okhttp3.Response okhttp3CallExecute(okhttp3.Call okCall) throws IOException {
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            try {
                okhttp3.Request request = okCall.request();
                // The key is the Request object's identity, not its equals or hashCode. Two
                // requests that look equal get separate entries, and a later lookup must use the
                // very same instance.
                int requestId = System.identityHashCode(request);
                String newUrl = request.url().toString();
                // An entry left under this request by an earlier bridge keeps its package name and
                // only takes the current URL.
                RequestInfo requestInfo = requestInfos.get(requestId);
                if (requestInfo == null) {
                    requestInfo = new RequestInfo(DEFAULT_SDK_PACKAGE, newUrl);
                } else {
                    requestInfo.setUrl(newUrl);
                }
                requestInfos.put(requestId, requestInfo);
                Logger.d(LOG_TAG, "retrofitCall_execute request id:", requestId, ", RequestInfo:",
                        requestInfo, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
            } catch (Throwable t) {
                Logger.d(LOG_TAG, "retrofit|okhttp3 okhttp3.Call execute error ", t.getMessage());
            }
        }
        // The real execute runs outside the try and also when SafeDK is not initialized. If it
        // throws, the IOException goes straight to the caller and the entry stays under the
        // request key.
        Response response = okCall.execute();
        // The lookup repeats okCall.request(). The entry moves only if that returns the same
        // instance used as the key above.
        moveRequestInfoToResponse(okCall.request(), response);
        return response;
    }

    // okhttp3Response_body looks the entry up under the response's identity hash.
    private static void moveRequestInfoToResponse(Request request, Response response) {
        // Remove-then-put keeps a single entry per exchange. Finding no entry under the request,
        // for example when SafeDK was not initialized at call time, adds nothing. This step has no
        // initialization check of its own.
        RequestInfo requestInfo = requestInfos.remove(System.identityHashCode(request));
        if (requestInfo != null) {
            requestInfos.put(System.identityHashCode(response), requestInfo);
        }
    }

    @SafeDKBridge(className = "okhttp3.Call", methodName = "enqueue")
    @StaticAnalysis
    public static void okhttp3CallEnqueue(Call okCall, Callback responseCallback) {
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            try {
                okhttp3.Request request = okCall.request();
                int requestId = System.identityHashCode(request);
                String newUrl = request.url().toString();
                RequestInfo requestInfo = requestInfos.get(requestId);
                if(requestInfo == null) {
                    requestInfo = new RequestInfo(DEFAULT_SDK_PACKAGE, newUrl);
                } else {
                    requestInfo.setUrl(newUrl);
                }
                requestInfos.put(requestId, requestInfo);
                Logger.d(LOG_TAG, "retrofitokhttp3Call_enqueue request id:", requestId, ", RequestInfo:",
                        requestInfo, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
            } catch (Throwable t) {
                Logger.d(LOG_TAG, "retrofit|okhttp3.Call enqueue error ", t.getMessage());
            }
        }
        // The caller's callback is wrapped so the move from request to response happens on
        // OkHttp's callback thread before the caller sees the response. Failures pass straight
        // through and leave the entry under the request key.
        okCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responseCallback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                moveRequestInfoToResponse(call.request(), response);
                responseCallback.onResponse(call, response);
            }
        });
    }

    @SafeDKBridge(className = "okhttp3.Response", methodName = "body")
    public static ResponseBody okhttp3Response_body(Response response) {
        // The real body is fetched first and is returned whether or not tracking runs.
        ResponseBody responseBody = response.body();
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            try {
                int responseId = System.identityHashCode(response);
                // The entry moves from the response's identity hash, where the execute and enqueue
                // bridges put it once the response came, to the body's. A second body() call finds
                // nothing and changes nothing.
                RequestInfo requestInfo = requestInfos.remove(responseId);
                Logger.d(LOG_TAG, "retrofitokhttp3Response_body response id ", responseId, ", info ", requestInfo, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                if (requestInfo != null) {
                    // If body() returned null, System.identityHashCode gives 0 and the entry is
                    // stored under key 0.
                    int bodyId = System.identityHashCode(responseBody);
                    requestInfos.put(bodyId, requestInfo);
                    Logger.d(LOG_TAG, "retrofitokhttp3Response_body, removing response Id:", responseId,
                            ", adding  responseBodyId:", bodyId, ", RequestInfo:", requestInfo);
                } else {
                    Logger.d(LOG_TAG, "retrofitokhttp3Response_body, skipping response Id:", responseId);
                }
            } catch (Throwable t) {
                Logger.d(LOG_TAG, "retrofitokhttp3Response_body error ", t.getMessage());
            }
        }
        return responseBody;
    }

    @SafeDKBridge(className = "retrofit2.Call", methodName = "execute")
    @StaticAnalysis
    public static <T> retrofit2.Response<T> retrofitCall_execute(retrofit2.Call<T> retroCall) throws IOException {
        // Records the entry under the okhttp3 Request of the Retrofit call. Unlike the OkHttp
        // execute bridge, it does not move the entry to a response afterwards.
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            try {
                Request request = retroCall.request();
                int requestId = System.identityHashCode(request);
                RequestInfo requestInfo = requestInfos.get(requestId);
                String newUrl = request.url().toString();
                if (requestInfo == null) {
                    requestInfo = new RequestInfo(DEFAULT_SDK_PACKAGE, newUrl);
                } else {
                    requestInfo.setUrl(newUrl);
                }
                requestInfos.put(requestId, requestInfo);
                Logger.d(LOG_TAG, "retrofitCall_execute request id:", requestId, ", RequestInfo:", requestInfo,
                        ", isOnUiThread = ", ThreadUtils.isOnUiThread());
            } catch (Throwable t) {
                Logger.d(LOG_TAG, "retrofitCall_execute error ", t.getMessage());
            }
        }
        // The real execute is not wrapped, so its IOException or result reaches the caller
        // directly.
        return retroCall.execute();
    }

    @SafeDKBridge(className = "retrofit2.Call", methodName = "enqueue")
    @StaticAnalysis
    public static <T> void retrofitCall_enqueue(retrofit2.Call<T> retroCall, retrofit2.Callback<T> retroCallback) {
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            try {
                Request request = retroCall.request();
                int requestId = System.identityHashCode(request);
                RequestInfo requestInfo = requestInfos.get(requestId);
                String newUrl = request.url().toString();
                if(requestInfo == null) {
                    requestInfo = new RequestInfo(DEFAULT_SDK_PACKAGE, newUrl);
                } else {
                    requestInfo.setUrl(newUrl);
                }
                requestInfos.put(requestId, requestInfo);
                Logger.d(LOG_TAG, "retrofitCall_enqueue request id:", requestId, ", RequestInfo:", requestInfo, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
            } catch (Throwable t) {
                Logger.d(LOG_TAG, "retrofitCall_enqueue error ", t.getMessage());
            }
        }
        // The caller's callback is passed through unchanged; no move to a response happens on this
        // path.
        retroCall.enqueue(retroCallback);
    }

    @SafeDKBridge(className = "retrofit2.OkHttpCall", methodName = "createRawCall", paramTypes = {})
    public static okhttp3.Call retrofitOKHTTPCall_createRawCall(Object objTargetInstance) throws IOException {
        // The real createRawCall runs first through reflection, so a failure reaches the caller as
        // the IOException from invokeMethod. objTargetInstance is the object whose createRawCall
        // is invoked.
        okhttp3.Call okCall = (okhttp3.Call) invokeMethod("retrofit2.OkHttpCall", "createRawCall", objTargetInstance, null, null) ;
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            try {
                Logger.d(LOG_TAG, "retrofitOKHTTPCall_createRawCall ", okCall, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                Request request = okCall.request();
                int reqId = System.identityHashCode(request);
                Logger.d(LOG_TAG, "retrofitOKHTTPCall_createRawCall reqId ", reqId, " url: ", request.url().toString());
                // Only an existing entry is refreshed: it is replaced by a new RequestInfo with
                // the same package name and the raw call's URL. Bytes collected in the old entry's
                // bodyStream do not carry over. Without an entry, nothing is created.
                RequestInfo reqInfo = requestInfos.get(reqId);
                if (reqInfo != null) {
                    reqInfo = new RequestInfo(reqInfo.getSdkPackageName(), request.url().toString());
                    requestInfos.put(reqId, reqInfo);
                    Logger.d(LOG_TAG, "retrofitOKHTTPCall_createRawCall, updating reqId:", reqId, ", RequestInfo:", reqInfo);
                } else {
                    Logger.d(LOG_TAG, "retrofitOKHTTPCall_createRawCall, skipping response Id:", reqId);
                }
             } catch (Throwable t) {
                Logger.d(LOG_TAG, "retrofit|retrofitOKHTTPCall_createRawCall error ", t.getMessage());
            }
        }
        return okCall;
    }

    @SafeDKBridge(className = "okhttp3.ResponseBody", methodName = "source")
    @SpecialBridgeMethod
    public static okio.BufferedSource retrofitExceptionCatchingRequestBody_source(okhttp3.ResponseBody okResponseBody) {
        // The real source is fetched first, so the caller gets it unwrapped when there is no entry
        // or tracking fails.
        okio.BufferedSource resultSource = okResponseBody.source();
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            try {
                int bodyId = System.identityHashCode(okResponseBody);
                Logger.d(LOG_TAG, "retrofit|retrofitExceptionCatchingRequestBody_source bodyId ", bodyId, " retroReq ", requestInfos, ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                // Uses get, not remove, so the entry stays under the body key. Each source() call
                // on the same body wraps again with the same RequestInfo.
                RequestInfo requestInfo = requestInfos.get(bodyId);
                if (requestInfo != null) {
                    // The wrapper receives the body's identity hash, the same bodyId used as the
                    // key here.
                    resultSource = CreativeInfoManager.wrapSource(requestInfo.getSdkPackageName(),
                            requestInfo.getUrl(), resultSource, bodyId);
                    Logger.d(LOG_TAG, "retrofit|retrofitExceptionCatchingRequestBody_source found responseBodyId:", bodyId,
                            ", RequestInfo:", requestInfo, ", returning Source: ", resultSource);
                }
            } catch (Throwable t) {
                Logger.d(LOG_TAG, "retrofit|retrofitExceptionCatchingRequestBody_source error ", t.getMessage());
            }
        }
        return resultSource;
    }

    /**
     * Carries the package name and URL of one exchange and can collect body bytes. The body string
     * is built on the first getBody call and cached from then on.
     */
    public static class RequestInfo {
        private String sdkPackageName = null;
        private String url = null;
        private String cachedBody = null;
        /**
         * Grows in memory with every appendBytes call and is never reset by this class.
         */
        private ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();

        public RequestInfo(String sdkPackageName, String url) {
            this.sdkPackageName = sdkPackageName;
            this.url = url;
        }

        public String getSdkPackageName() {
            return sdkPackageName;
        }

        public String getUrl() {
            return url;
        }

        public String getBody() {
            // Once cached, later appendBytes calls are not reflected. toString() on
            // ByteArrayOutputStream decodes with the platform default charset.
            if (cachedBody == null) {
                cachedBody = bodyStream.toString();
            }
            return cachedBody;
        }

        public boolean isComplete() {
            // True only when both strings are non-null and non-empty.
            return !TextUtils.isEmpty(sdkPackageName) && !TextUtils.isEmpty(url);
        }

        public void appendBytes(byte[] byteSlice, long len) {
            // Writes the first len bytes of byteSlice, with len cast to int.
            // ByteArrayOutputStream.write throws IndexOutOfBoundsException when len is negative or
            // larger than the array, e.g. len 10 with a 4-byte slice.
            bodyStream.write(byteSlice, 0, (int) len);
        }

        @Override
        public String toString() {
            return "Info{" + sdkPackageName + " " + url + "}";
        }

        public void setUrl(String newUrl) {
            // Changes only the URL; the package name and any collected bytes stay as they are.
            url = newUrl;
        }
    }

    @SafeDKBridge(className = "com.vungle.warren.downloader.AssetDownloadListener", methodName = "onSuccess")
    @SpecialBridgeMethod
    public static void vungleFileDownloadCompleted(com.vungle.warren.downloader.AssetDownloadListener thisObj, File file, com.vungle.warren.downloader.DownloadRequest request) {
        // Reports the downloaded file's absolute path and passes null as the third argument. Only
        // this step depends on initialization.
        if ((SafeDK.getInstance() != null) && SafeDK.getInstance().isInitialized()) {
            try {
                Logger.d(LOG_TAG, "vungleFileDownloadCompleted started, file=", file.getAbsolutePath(), ", isOnUiThread = ", ThreadUtils.isOnUiThread());
                CreativeInfoManager.onFileDownloaded(DEFAULT_SDK_PACKAGE, file.getAbsolutePath(), null);
            } catch (Throwable t) {
                Logger.d(LOG_TAG, "Exception in vungleFileDownloadCompleted ", t.getMessage(), t);
            }
        }
        // The listener's own onSuccess always runs, with the original file and request.
        thisObj.onSuccess(file, request);
    }

    /* Followup on String[byte[], String] constructor for scripts creation */
    @SafeDKBridge(className = "java.lang.String", methodName = "<init>", paramTypes = {"byte[]", "java.lang.String"}, sdks = {"com.applovin"})
    public static String stringInit(byte[] bytes, String charset) throws UnsupportedEncodingException {
        // Built with the real constructor first, so an unsupported charset throws
        // UnsupportedEncodingException before any scanning. The same String object is scanned and
        // returned.
        String scriptString = new String(bytes, charset);
        try {
            // Gated on isScriptScanningEnabled rather than on SDK initialization.
            if (SafeDK.isScriptScanningEnabled()) {
                    CreativeInfoManager.scanString(DEFAULT_SDK_PACKAGE, scriptString);
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "stringInit exception", t);
        }
        return scriptString;
    }

    @SafeDKBridge(className = "android.webkit.WebView", methodName = "evaluateJavascript", sdks = {"com.supersonicads", "com.vungle"})
    public static void webViewEvaluateJavaScript(WebView thisObj, String script, ValueCallback<String> resultCallback) {
        // The script is submitted first, unlike the load bridges, and inspection follows. There is
        // no initialization check, and a failure in inspection cannot stop the script.
        thisObj.evaluateJavascript(script, resultCallback);
        try {
            // The discovery is looked up under the mapped main package, not under the raw package
            // name used elsewhere.
            String sdkPackageName = SdksMapping.getMainSdkPackage(DEFAULT_SDK_PACKAGE);
            Logger.printFullVerboseLog(LOG_TAG, "on evaluate javascript with package name: ", sdkPackageName,
                    " view: ", thisObj, " and script: \n", script);

            AdNetworkDiscovery adNetworkDiscovery = CreativeInfoManager.getDiscovery(sdkPackageName);
            if (adNetworkDiscovery != null) {
                String adId = adNetworkDiscovery.extractAdIdFromScript(script);
                // Only a non-null ad id from the discovery is passed back to it, together with the
                // WebView that ran the script.
                if (adId != null) {
                    Logger.d(LOG_TAG, "evaluate JS - the ad id found is: ", adId);
                    adNetworkDiscovery.onAdIdFound(thisObj, adId);
                }
            }
        } catch (Throwable t) {
            Logger.d(LOG_TAG, "exception in evaluate JS: ", t);
        }
    }

    @SafeDKBridge(className = "org.json.JSONObject", methodName = "<init>", sdks = {"com.supersonicads"})
    public static JSONObject jsonObjectInit() {
        // Only builds an empty object; nothing is reported for this constructor.
        return new JSONObject();
    }

    @SafeDKBridge(className = "org.json.JSONObject", methodName = "<init>", paramTypes = {"java.lang.String"}, sdks = {"com.bytedance.sdk", "com.supersonicads", "com.mintegral.msdk"})
    public static JSONObject jsonObjectInit(String str) throws JSONException {
        try {
            // processJsonString may return a replacement; null keeps the caller's string. The scan
            // that follows sees the possibly replaced string.
            String modifiedData = CreativeInfoManager.processJsonString(DEFAULT_SDK_PACKAGE, str);
            if (modifiedData != null) {
                str = modifiedData;
            }
            if (SafeDK.isScriptScanningEnabled()) {
                CreativeInfoManager.scanString(DEFAULT_SDK_PACKAGE, str);
            }
        } catch (Throwable t) {
            Logger.e(LOG_TAG, "jsonObjectInit exception", t);
        }
        // Parsed outside the try, so malformed input still throws JSONException to the caller. If
        // processing failed above, the original string is parsed.
        return new JSONObject(str);
    }
}
