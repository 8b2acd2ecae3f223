package com.unity3d.player;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.unity3d.player.a.t;

public abstract class WindowSupport {
    public final UnityPlayer player;
    public int requestedVisibleInsets;
    public final Window window;

    public WindowSupport(UnityPlayer player) {
        this.player = player;
        this.window = player.getWindow();
        this.requestedVisibleInsets = 0;
    }

    /**
     * Returns null when the player has no frame layout or window, so callers must handle a missing
     * WindowSupport.
     */
    public static WindowSupport create(UnityPlayer player) {
        WindowSupport support;
        FrameLayout layout = player.getFrameLayout();
        if (layout == null || player.getWindow() == null) {
            return null;
        }
        boolean isVr = false;
        if (PlatformSupport.RED_VELVET_CAKE_SUPPORT) {
            support = new j1(player);
        } else {
            support = new com.unity3d.player.a.T(player);
        }
        support.getFrameLayout().setOnApplyWindowInsetsListener(new k1(support));
        Activity activity = support.player.getActivity();
        // A VR launch skips the manifest setting, leaving requestedVisibleInsets at 0 so every bar
        // is hidden.
        if (activity != null && support.player.getActivity().getIntent().getBooleanExtra("android.intent.extra.VR_LAUNCH", false)) {
            isVr = true;
        }
        int requestedVisibleInsets = 0;
        if (!isVr) {
            try {
                // The value is a "|"-separated list matched case-insensitively after trimming,
                // e.g. "statusBars | captionBar"; unknown entries are logged and ignored. A null
                // metaData bundle throws and is caught below, also leaving all insets hidden.
                String string = support.player.getApplicationInfo().metaData.getString("unity.requested-visible-insets");
                if (string != null) {
                    if (!string.isEmpty()) {
                        for (final String insetString : string.split("\\|")) {
                            String trimmed = insetString.trim();
                            if (trimmed.equalsIgnoreCase("statusBars")) {
                                requestedVisibleInsets |= support.getStatusBarInsets();
                            } else if (trimmed.equalsIgnoreCase("navigationBars")) {
                                requestedVisibleInsets |= support.getNavigationBarInsets();
                            } else if (trimmed.equalsIgnoreCase("captionBar")) {
                                requestedVisibleInsets |= support.getCaptionBarInsets();
                            } else {
                                t.logWarning("unity.requested-visible-insets in AndroidManifest.xml contains unknown value: " + trimmed);
                            }
                        }
                    }
                } else {
                    t.logError("Failed to find unity.requested-visible-insets in AndroidManifest.xml, assuming all insets are hidden.");
                }
            } catch (Exception e) {
                t.logError(e.toString());
            }
        }
        // Hidden insets are all three bar types minus the requested ones; with only statusBars
        // requested, navigation and caption bars get hidden.
        int hiddenInsets = (support.getStatusBarInsets() | support.getNavigationBarInsets() | support.getCaptionBarInsets()) & (~requestedVisibleInsets);
        // Stored before hideInsets so the subclass sees the requested set while hiding.
        support.setRequestedVisibleInsets(requestedVisibleInsets);
        support.hideInsets(hiddenInsets);
        // 1 = default behavior, 2 = show transient bars by swipe
        int behavior = 2;
        String string2 = null;
        try {
            string2 = support.player.getApplicationInfo().metaData.getString("unity.system-bars-behavior");
            if (string2 != null) {
                String trimmed2 = string2.trim();
                if (trimmed2.equalsIgnoreCase("Default")) {
                    behavior = 1;
                } else if (!trimmed2.equalsIgnoreCase("ShowTransientBarsBySwipe")) {
                    t.logWarning("unity.system-bars-behavior in AndroidManifest.xml contains unknown value: " + trimmed2);
                }
            }
        } catch (Exception e2) {
            t.logError(e2.toString());
        }
        // Also true when reading metaData threw, so that case logs both the exception and this
        // fallback message.
        if (string2 == null) {
            t.logError("Failed to find unity.system-bars-behavior in AndroidManifest.xml, assuming behavior is ShowTransientBarsBySwipe");
        }
        support.setSystemBarsBehavior(behavior);
        DisplayCutoutSupport.setLayoutCutoutMode(support.player.getActivity());
        return support;
    }

    public abstract int getCaptionBarInsets();

    public FrameLayout getFrameLayout() {
        return this.player.getFrameLayout();
    }

    public abstract Point getDisplaySize();

    public abstract int getNavigationBarInsets();

    public UnityPlayer getParent() {
        return this.player;
    }

    public int getRequestedVisibleInsets() {
        return this.requestedVisibleInsets;
    }

    public abstract int getStatusBarInsets();

    /**
     * Base default of -1; subclasses may override to report the behavior they applied.
     */
    public int getSystemBarsBehavior() {
        return -1;
    }

    public Window getWindow() {
        return this.window;
    }

    public abstract void hideInsets(int i);

    /**
     * Forwards the insets to the player and returns them unchanged, so the view does not consume
     * them.
     */
    public WindowInsets handleOnApplyWindowInsets(View view, WindowInsets windowInsets) {
        this.player.dispatchOnApplyWindowInsets(windowInsets);
        return windowInsets;
    }

    public abstract void setRequestedVisibleInsets(int i);

    public void setSystemBarsBehavior(int i) {
        t.logVerbose("WindowSupport: " + ("setSystemBarsBehavior " + i));
    }
}
