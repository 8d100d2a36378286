package com.cylelin.frankfurt;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.cylelin.frankfurt.ads.AdType;

/**
 * Stand-in for the ad network's loader, which is not rebuilt here: it serves no ad, leaves the
 * ad area empty and logs the request.
 */
public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout parentView, AdType adType) {
        Log.i("AdLoader", "no ad served for " + adType);
    }
}
