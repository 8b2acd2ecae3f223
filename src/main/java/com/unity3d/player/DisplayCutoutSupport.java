package com.unity3d.player;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class DisplayCutoutSupport {
    /** Lets the game's window lay out into the display cutout on its short edges. */
    public static void setLayoutCutoutMode(Activity activity) {
        // The cutout-mode field exists only from API 28, so older devices and a null activity are
        // left alone.
        if (activity == null || Build.VERSION.SDK_INT < 28) {
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Changing the attributes object has no effect until it is set back on the window.
        activity.getWindow().setAttributes(params);
    }
}
