/*
 * Drives each network bridge against a MockWebServer and checks two things. First, the app sees
 * the same data, codes and exceptions it would see without the bridge. Second, the library records
 * what is expected, read back from CreativeInfoManager. Each test calls start first, and because
 * caught requests pile up in static state for the whole JVM, every test uses URL paths of its own.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.TrackingInputStream;
import com.vungle.warren.downloader.AssetDownloadListener;
import com.vungle.warren.downloader.DownloadRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class NetworkBridgeTest {

    /**
     * Retrofit resolves the relative path "retrofit" against the base URL server.url("/"), giving
     * the /retrofit URL that the Retrofit tests expect to be tracked.
     */
    interface Service {
        @GET("retrofit")
        retrofit2.Call<ResponseBody> get();
    }

    /**
     * JUnit builds a new test object per test, so each test gets its own server, started in setUp
     * and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** Starts the library with the network "" that the bridges reach. */
    static void start(String network, boolean scriptScanning) throws JSONException {
        // Each call replaces the running instance and this network's discovery, so one test can
        // switch settings midway.
        SafeDK.start(new JSONObject("{\"scriptScanning\": " + scriptScanning + ", \"networks\": {\"\": " + network + "}}"));
    }

    /** The bodies of the requests caught for that URL, in the order caught. */
    static List<String> caughtBodies(String url) {
        List<String> bodies = new ArrayList<>();
        // This list is shared by every test in the JVM, so filtering by URL is what keeps each
        // test's counts exact.
        for (NetworkBridge.RequestInfo requestInfo : CreativeInfoManager.getCaughtRequests("")) {
            if (Objects.equals(url, requestInfo.getUrl())) {
                bodies.add(requestInfo.getBody());
            }
        }
        return bodies;
    }

    private HttpURLConnection open(String path, MockResponse response) throws IOException {
        // MockWebServer answers requests in the order their responses were enqueued, not by path.
        // openConnection sends nothing yet, so tests must enqueue in the order their connections
        // actually send.
        server.enqueue(response);
        return (HttpURLConnection) server.url(path).url().openConnection();
    }

    @Test
    public void inputStreamIsReadThroughAndItsBodyCaughtOnClose() throws Exception {
        start("{}", false);
        HttpURLConnection connection = open("/page", new MockResponse().setBody("<p>page</p>"));

        InputStream in = NetworkBridge.urlConnectionGetInputStream(connection);
        // Reaching the end of the stream triggers the catch; close then meets the once-only guard,
        // which is why there is exactly one entry.
        assertEquals("<p>page</p>", new String(in.readAllBytes()));
        in.close();

        assertEquals(List.of("<p>page</p>"), caughtBodies(server.url("/page").toString()));
        // Closing removes the connection's stream mapping.
        assertFalse(NetworkBridge.connectionStreams.containsKey(connection));
    }

    @Test
    public void inputStreamErrorsAndMediaAreLeftToTheConnection() throws Exception {
        start("{}", false);
        HttpURLConnection missing = open("/missing", new MockResponse().setResponseCode(404));
        // For a 404, HttpURLConnection's getInputStream throws FileNotFoundException, and the
        // bridge lets it reach the caller.
        assertThrows(FileNotFoundException.class, () -> NetworkBridge.urlConnectionGetInputStream(missing));

        // The header name is lower-case, but the response still counts as media because names are
        // compared ignoring case.
        HttpURLConnection image = open("/a.png", new MockResponse().setHeader("content-type", "image/png").setBody("png"));
        InputStream in = NetworkBridge.urlConnectionGetInputStream(image);
        assertFalse(in instanceof TrackingInputStream);
        // Media streams are neither wrapped nor mapped, and nothing is caught for them.
        assertFalse(NetworkBridge.connectionStreams.containsKey(image));
        assertEquals("png", new String(in.readAllBytes()));
        in.close();
        assertEquals(List.of(), caughtBodies(server.url("/a.png").toString()));
    }

    @Test
    public void outputStreamWritesThroughAndItsBodyIsCaughtOnClose() throws Exception {
        start("{}", false);
        HttpURLConnection connection = open("/form", new MockResponse());
        connection.setDoOutput(true);

        OutputStream out = NetworkBridge.urlConnectionGetOutputStream(connection);
        // One single-byte write and one ranged write: the caught body must join both, "a" then
        // "=1&b=2".
        out.write('a');
        out.write("=1&b=2".getBytes(), 0, 6);
        out.close();

        // getResponseCode sends the buffered body; takeRequest then shows the server received
        // exactly the bytes that were recorded.
        assertEquals(200, connection.getResponseCode());
        assertEquals("a=1&b=2", server.takeRequest().getBody().readUtf8());
        assertEquals(List.of("a=1&b=2"), caughtBodies(server.url("/form").toString()));
    }

    @Test
    public void successfulResponseCodeIsCaughtAsALoadedResource() throws Exception {
        start("{\"reportResourceLoaded\": true}", false);
        HttpURLConnection connection = open("/resource", new MockResponse().setResponseCode(204));

        // The bridge returns the real code. With reportResourceLoaded set, a 204 is caught as a
        // loaded resource with an empty body.
        assertEquals(204, NetworkBridge.httpUrlConnectionGetResponseCode(connection));
        assertEquals(List.of(""), caughtBodies(server.url("/resource").toString()));
    }

    @Test
    public void onlySuccessfulCodesOfReportingNetworksAreCaught() throws Exception {
        start("{\"reportResourceLoaded\": true}", false);
        // With reporting on, 304 and 404 are returned to the caller but not caught.
        assertEquals(304, NetworkBridge.httpUrlConnectionGetResponseCode(open("/304", new MockResponse().setResponseCode(304))));
        assertEquals(404, NetworkBridge.httpUrlConnectionGetResponseCode(open("/404", new MockResponse().setResponseCode(404))));
        // Restarting with reporting off replaces this network's discovery, so even a 200 is not
        // caught.
        start("{\"reportResourceLoaded\": false}", false);
        assertEquals(200, NetworkBridge.httpUrlConnectionGetResponseCode(open("/off", new MockResponse())));

        for (String path : new String[]{"/304", "/404", "/off"}) {
            assertEquals(List.of(), caughtBodies(server.url(path).toString()));
        }
    }

    @Test
    public void disconnectCatchesWhatWasReadAndDisconnects() throws Exception {
        start("{}", false);
        // The body is 100,000 characters, far more than the four bytes read, so the stream is
        // still mid-body when the disconnect comes.
        HttpURLConnection connection = open("/long", new MockResponse().setBody("0123456789".repeat(10000)));
        InputStream in = NetworkBridge.urlConnectionGetInputStream(connection);
        byte[] start = new byte[4];
        assertEquals(4, in.read(start));

        // Disconnecting catches the four bytes read so far, removes the mapping and closes the
        // connection, so a later read throws.
        NetworkBridge.httpUrlConnectionDisconnect(connection);

        assertEquals(List.of("0123"), caughtBodies(server.url("/long").toString()));
        assertFalse(NetworkBridge.connectionStreams.containsKey(connection));
        assertThrows(IOException.class, in::readAllBytes);
    }

    private static String readThroughBridges(Response response) throws IOException {
        // Chains the body bridge and the source bridge as the app's own calls would. readUtf8
        // reads until the source is exhausted, which is what triggers the catch.
        ResponseBody body = NetworkBridge.okhttp3Response_body(response);
        BufferedSource source = NetworkBridge.retrofitExceptionCatchingRequestBody_source(body);
        return source.readUtf8();
    }

    @Test
    public void okhttpExecutedBodyIsCaughtWhenReadToItsEnd() throws Exception {
        start("{}", false);
        server.enqueue(new MockResponse().setBody("{\"ad\": 1}"));
        Call call = new OkHttpClient().newCall(new Request.Builder().url(server.url("/executed")).build());

        // The executed response passes through the same body and source bridges, and its body is
        // caught only after being read to its end.
        assertEquals("{\"ad\": 1}", readThroughBridges(NetworkBridge.okhttp3CallExecute(call)));
        assertEquals(List.of("{\"ad\": 1}"), caughtBodies(server.url("/executed").toString()));
    }

    @Test
    public void okhttpEnqueuedBodyIsCaughtWhenReadToItsEnd() throws Exception {
        start("{}", false);
        server.enqueue(new MockResponse().setBody("{\"ad\": 2}"));
        Call call = new OkHttpClient().newCall(new Request.Builder().url(server.url("/enqueued")).build());
        CompletableFuture<String> read = new CompletableFuture<>();

        // The callback runs on OkHttp's dispatcher thread. onFailure fails the future, so get
        // rethrows the error instead of waiting out its ten seconds.
        NetworkBridge.okhttp3CallEnqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                read.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                read.complete(readThroughBridges(response));
            }
        });

        assertEquals("{\"ad\": 2}", read.get(10, TimeUnit.SECONDS));
        // The catch happens inside readThroughBridges, before complete, so it is already recorded
        // when get returns.
        assertEquals(List.of("{\"ad\": 2}"), caughtBodies(server.url("/enqueued").toString()));
    }

    private retrofit2.Call<ResponseBody> retrofitCall() {
        // No converter is added, so the body stays a raw ResponseBody.
        return new Retrofit.Builder().baseUrl(server.url("/")).build().create(Service.class).get();
    }

    private String trackedUrl(retrofit2.Call<ResponseBody> call) {
        // The tracked RequestInfo is keyed by the identity hash of the call's request; a missing
        // entry makes this throw a NullPointerException and fail the test.
        return NetworkBridge.requestInfos.get(System.identityHashCode(call.request())).getUrl();
    }

    @Test
    public void retrofitExecuteTracksTheRequest() throws Exception {
        start("{}", false);
        server.enqueue(new MockResponse().setBody("executed"));
        retrofit2.Call<ResponseBody> call = retrofitCall();

        // The bridged execute returns the usual response, whose body reads the served text.
        assertEquals("executed", NetworkBridge.retrofitCall_execute(call).body().string());
        assertEquals(server.url("/retrofit").toString(), trackedUrl(call));
    }

    @Test
    public void retrofitEnqueueTracksTheRequest() throws Exception {
        start("{}", false);
        server.enqueue(new MockResponse().setBody("enqueued"));
        retrofit2.Call<ResponseBody> call = retrofitCall();
        CompletableFuture<String> read = new CompletableFuture<>();

        NetworkBridge.retrofitCall_enqueue(call, new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    // body() is non-null here because the server answers 200.
                    read.complete(response.body().string());
                } catch (IOException e) {
                    read.completeExceptionally(e);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                read.completeExceptionally(t);
            }
        });

        // Waiting ensures the call has run before its tracked URL is checked.
        assertEquals("enqueued", read.get(10, TimeUnit.SECONDS));
        assertEquals(server.url("/retrofit").toString(), trackedUrl(call));
    }

    @Test
    public void retrofitRawCallIsCreatedByReflection() throws Exception {
        start("{}", false);
        retrofit2.Call<ResponseBody> call = retrofitCall();

        // The bridge builds the raw OkHttp call by reflection. It targets the same URL but carries
        // a new request object rather than the Retrofit call's own.
        okhttp3.Call rawCall = NetworkBridge.retrofitOKHTTPCall_createRawCall(call);
        assertEquals(server.url("/retrofit").toString(), rawCall.request().url().toString());
        assertNotSame(call.request(), rawCall.request());

        // A class that cannot be found surfaces as an IOException with this message, so callers
        // see a network failure instead of a reflection error.
        IOException denied = assertThrows(IOException.class,
                () -> NetworkBridge.invokeMethod("retrofit2.NoSuchCall", "createRawCall", call, null, null));
        assertEquals("Network access denied", denied.getMessage());
    }

    @Test
    public void downloadedFileIsCaughtAndHandedToTheListener() throws Exception {
        start("{}", false);
        File file = File.createTempFile("creative", ".mp4");
        DownloadRequest request = new DownloadRequest();
        List<Object> received = new ArrayList<>();
        AssetDownloadListener listener = (downloaded, downloadRequest) -> {
            received.add(downloaded);
            received.add(downloadRequest);
        };

        // The listener receives the same file and request, and one request is caught, recorded
        // under the file's absolute path.
        NetworkBridge.vungleFileDownloadCompleted(listener, file, request);

        assertEquals(List.of(file, request), received);
        assertEquals(1, caughtBodies(file.getAbsolutePath()).size());
    }

    @Test
    public void scriptStringsAreScannedForUrls() throws Exception {
        start("{}", true);
        // Both URLs end at a quote, so the surrounding quotes and parentheses are not part of the
        // caught URLs.
        String script = "load('https://cdn.test/s.js'); fetch(\"http://ads.test/a?b=1\")";

        // With scriptScanning on, the bridge returns the decoded string unchanged while scanning
        // it.
        assertEquals(script, NetworkBridge.stringInit(script.getBytes("UTF-8"), "UTF-8"));
        assertEquals(1, caughtBodies("https://cdn.test/s.js").size());
        assertEquals(1, caughtBodies("http://ads.test/a?b=1").size());
    }

    @Test
    public void scriptStringsAreNotScannedWhenOffAndBadCharsetsThrow() throws Exception {
        start("{}", false);
        // With scriptScanning off, the string is still decoded but not scanned.
        assertEquals("https://off.test/x", NetworkBridge.stringInit("https://off.test/x".getBytes(), "UTF-8"));
        assertEquals(List.of(), caughtBodies("https://off.test/x"));
        // An unknown charset name throws UnsupportedEncodingException, as new String(bytes,
        // charsetName) does.
        assertThrows(UnsupportedEncodingException.class, () -> NetworkBridge.stringInit(new byte[1], "no-such-charset"));
    }

    @Test
    public void jsonIsParsedAndItsEscapedUrlsScanned() throws Exception {
        start("{}", true);
        // The JSON text holds https:\/\/cdn.test\/a.png. The catch under the plain URL shows the
        // slashes were unescaped before scanning.
        JSONObject json = NetworkBridge.jsonObjectInit("{\"u\":\"https:\\/\\/cdn.test\\/a.png\"}");

        assertEquals("https://cdn.test/a.png", json.getString("u"));
        assertEquals(1, caughtBodies("https://cdn.test/a.png").size());
    }

    @Test
    public void jsonKeepsEscapedBackslashesAndThrowsWhenMalformed() throws Exception {
        start("{}", true);
        // In the JSON text C:\\\/d, the escaped backslash is kept and the escaped slash is read,
        // giving C:\/d.
        assertEquals("C:\\/d", NetworkBridge.jsonObjectInit("{\"p\":\"C:\\\\\\/d\"}").getString("p"));
        // The JSON text a\\/ has no escaped slash, so it parses as given, to a\/.
        assertEquals("a\\/", NetworkBridge.jsonObjectInit("{\"p\":\"a\\\\/\"}").getString("p"));
        // Truncated JSON still throws JSONException through the bridge.
        assertThrows(JSONException.class, () -> NetworkBridge.jsonObjectInit("{\"u\":"));
        // The no-argument bridge gives an empty object.
        assertEquals(0, NetworkBridge.jsonObjectInit().length());
    }
}
