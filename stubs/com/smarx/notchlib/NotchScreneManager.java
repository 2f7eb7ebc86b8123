/*
 * Replacement for the notch library (not served by any registry): reads the display cutout of an
 * activity's window (API 28+) and keeps whether there is one and its safe inset at the top, in px.
 */
package com.smarx.notchlib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class NotchScreneManager {

    private static final NotchScreneManager instance = new NotchScreneManager();

    private boolean notch;
    private int areaTop;

    public static NotchScreneManager getInstance(Context context) {
        return instance;
    }

    public void initCheckNotchScreen(Activity activity) {
        notch = false;
        areaTop = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        // the insets are known once the window is attached
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decorView.getRootWindowInsets();
                DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
                if (cutout != null) {
                    notch = true;
                    areaTop = cutout.getSafeInsetTop();
                }
            }
        });
    }

    public boolean isNotch() {
        return notch;
    }

    public int getAreaTop() {
        return areaTop;
    }
}
