/*
 * Stand-in for the payment SDK's logger (not served by any registry).
 */
package com.zenvono.pay.utils;

import android.util.Log;

public class SmallLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
