/*
 * Writes to the platform log, building each message by concatenating its parts so that callers
 * need not format it.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    private static final int MAX_LOG_LENGTH = 4000;

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    /** Logs in pieces, since the log cuts a longer line and scripts often are longer. */
    public static void printFullVerboseLog(String tag, Object... parts) {
        String message = join(parts);
        for (int start = 0; start < message.length(); start += MAX_LOG_LENGTH) {
            // Example: a 9000-character message is logged as 0–3999, 4000–7999 and 8000–8999; an
            // empty message logs nothing.
            Log.v(tag, message.substring(start, Math.min(message.length(), start + MAX_LOG_LENGTH)));
        }
    }

    private static String join(Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            // append(Object) writes a null part as "null".
            message.append(part);
        }
        return message.toString();
    }
}
