/*
 * Stand-in for the maker's exit-list library: it has no list to show, so showExitList returns false
 * and the caller uses its own exit dialog. The finish flag is kept for callers that poll it.
 */
package com.chanel.lib;

import android.app.Activity;

public class ExitListManager {
    private static boolean finishRequested;

    public static boolean showExitList(Activity activity, int mode, String promptId, String title) {
        return false;
    }

    public static boolean isFinishRequested() {
        return finishRequested;
    }

    public static void setFinishRequested(boolean requested) {
        finishRequested = requested;
    }
}
