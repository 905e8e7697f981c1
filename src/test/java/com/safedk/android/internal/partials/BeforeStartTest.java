/*
 * Checks that the bridges act as plain pass-throughs while the library is unstarted. The
 * connection's own stream comes back, nothing is caught, no stream mapping is left behind, and the
 * download listener is still called.
 */
package com.safedk.android.internal.partials;

import static com.safedk.android.internal.partials.NetworkBridgeTest.caughtBodies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.safedk.android.SafeDK;
import com.safedk.android.internal.TrackingInputStream;
import com.vungle.warren.downloader.AssetDownloadListener;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library is never started here: surefire runs each test class in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class BeforeStartTest {

    @Before
    public void notStarted() {
        // Fails every test if anything in this JVM has started the library, since the checks below
        // would then not exercise the unstarted path.
        assertNull(SafeDK.getInstance());
    }

    @Test
    public void inputStreamIsThePlainOneAndNothingIsCaught() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("plain"));
        HttpURLConnection connection = (HttpURLConnection) server.url("/plain").url().openConnection();

        InputStream in = NetworkBridge.urlConnectionGetInputStream(connection);
        // The stream is not wrapped, so the bytes read are never recorded.
        assertFalse(in instanceof TrackingInputStream);
        assertEquals("plain", new String(in.readAllBytes()));
        in.close();
        server.shutdown();

        // The list is empty, not a single entry with no body: no request was caught for this URL.
        assertEquals(List.of(), caughtBodies(server.url("/plain").toString()));
        assertFalse(NetworkBridge.connectionStreams.containsKey(connection));
    }

    @Test
    public void downloadListenerIsStillCalled() throws Exception {
        File file = File.createTempFile("creative", ".zip");
        List<File> received = new ArrayList<>();
        AssetDownloadListener listener = (downloaded, request) -> received.add(downloaded);

        // The listener still gets the file even with a null request, and nothing is caught under
        // the file's path.
        NetworkBridge.vungleFileDownloadCompleted(listener, file, null);

        assertEquals(List.of(file), received);
        assertEquals(List.of(), caughtBodies(file.getAbsolutePath()));
    }
}
