/* Stand-in for the QuickSDK host: its error collector only logs what it is given. */
package com.quicksdk.ex;

import android.util.Log;

public final class ExCollector {
    private ExCollector() {
    }

    public static void reportError(Throwable error, ExNode node) {
        Log.e("QuickSDK", "error at " + node, error);
    }
}
