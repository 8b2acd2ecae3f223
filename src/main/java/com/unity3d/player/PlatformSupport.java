package com.unity3d.player;

import android.os.Build;

/**
 * Read once when the class loads; the SDK level does not change while the app runs.
 */
public class PlatformSupport {
    /** Android 11 ("R", API 30) and later. */
    public static final boolean RED_VELVET_CAKE_SUPPORT = Build.VERSION.SDK_INT >= 30;
}
