/*
 * Logs a caught throwable at error level, with its stack trace, under the reporter's own tag.
 */
package com.safedk.android.analytics.reporters;

import com.safedk.android.utils.Logger;

public class CrashReporter {

    private static final String LOG_TAG = "SafeDKCrashReporter";

    public void caughtException(Throwable t) {
        Logger.e(LOG_TAG, "Caught exception", t);
    }
}
