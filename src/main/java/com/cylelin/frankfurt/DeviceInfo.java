package com.cylelin.frankfurt;

import android.os.Build;

/** What the device is, as its build tells. */
public class DeviceInfo {

    /** Barnes & Noble's Nook readers. */
    public static boolean isNook() {
        return "barnesandnoble".equalsIgnoreCase(Build.MANUFACTURER) || "nook".equalsIgnoreCase(Build.BRAND);
    }

    /** Amazon's Kindle Fire devices have no wallpaper picker for ACTION_SET_WALLPAPER. */
    public static boolean supportsSetWallpaperAction() {
        return !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
