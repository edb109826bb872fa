/* Stand-in for the maker's library start-up call: there is nothing to initialise. */
package com.chanel.lib;

import android.app.Activity;

public class LibraryInitializer {

    public static void init(Activity activity) {
    }
}
