/*
 * Stand-in for the payment SDK's settings (not served by any registry) that UpgradeManager reads.
 */
package com.zenvono.pay;

public class ZenvoNoSDK {

    /** Restart the app after an update instead of going on; off unless set. */
    public static boolean isRestartApp = false;

    public static boolean isDebugMode() {
        return false;
    }
}
