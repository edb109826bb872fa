/* Stand-in for an obfuscated outside class whose purpose is not shown: does nothing. */
package com.c.a;

import android.app.Activity;

public class b_2 {

    public static void a(Activity activity) {
    }
}
