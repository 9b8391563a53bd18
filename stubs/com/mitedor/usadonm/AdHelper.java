/*
 * Stand-in: the ad service is not rebuilt. No ad is requested and the ad layout stays empty.
 */
package com.mitedor.usadonm;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void onActivityRestart() {
    }
}
