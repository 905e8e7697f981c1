/*
 * Wraps a response stream so that each byte read is copied into a RequestInfo, which is handed to
 * CreativeInfoManager once. End of stream, close and onDisconnect can each trigger that hand-off,
 * and an atomic flag makes whichever comes first the only one.
 */
package com.safedk.android.internal;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.partials.NetworkBridge;
import com.safedk.android.internal.partials.NetworkBridge.RequestInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Reads through, gathering the body; hands it on at end of stream, on close or on disconnect. */
public class TrackingInputStream extends InputStream {

    private final RequestInfo requestInfo;
    private final InputStream in;
    /**
     * compareAndSet on this flag keeps the hand-off single even when a disconnect runs on a
     * different thread from the reader.
     */
    private final AtomicBoolean caught = new AtomicBoolean(false);
    private HttpURLConnection connection = null;

    public TrackingInputStream(RequestInfo requestInfo, InputStream in) {
        this.requestInfo = requestInfo;
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            onRequestDone();
        } else {
            requestInfo.appendBytes(new byte[]{(byte) b}, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        if (read == -1) {
            onRequestDone();
        } else {
            // Only the bytes actually read are copied out of the caller's buffer. InputStream's
            // default skip reads through this method, so skipped bytes are recorded too.
            requestInfo.appendBytes(Arrays.copyOfRange(b, off, off + read), read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        // If closing the wrapped stream throws, the mapping is not disposed and the request is not
        // caught.
        in.close();
        if (connection != null) {
            NetworkBridge.disposeOfConnectionToStreamMapping(connection);
        }
        onRequestDone();
    }

    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void onDisconnect() {
        onRequestDone();
    }

    private void onRequestDone() {
        if (caught.compareAndSet(false, true)) {
            CreativeInfoManager.onRequestCaught(requestInfo);
        }
    }
}
