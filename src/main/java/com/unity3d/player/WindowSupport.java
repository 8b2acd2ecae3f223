/*
 * Sets up window-inset handling for a UnityPlayer by choosing a concrete subclass, attaching an
 * insets listener to the player's frame layout, and applying settings read from the app's manifest
 * metadata. Subclasses supply the bit masks for status, navigation and caption bars and the code
 * that hides insets or sets bar behavior; create combines those masks into what to keep visible
 * and what to hide. Only create drives this setup, and it returns null when the player has no
 * frame layout or window.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

import com.unity3d.player.a.T;
import com.unity3d.player.a.t;

public abstract class WindowSupport {
    public final UnityPlayer player;
    /**
     * Bit mask of inset types to keep shown, built by OR-ing the subclass masks; 0 means every bar
     * is hidden.
     */
    public int requestedVisibleInsets;
    public final Window window;

    public WindowSupport(UnityPlayer player) {
        this.player = player;
        this.window = player.getWindow();
        this.requestedVisibleInsets = 0;
    }

    public static WindowSupport create(UnityPlayer player) {
        WindowSupport support;
        FrameLayout layout = player.getFrameLayout();
        // Without both a layout to attach the listener to and a window, no support object is
        // built, so callers must handle null.
        if (layout == null || player.getWindow() == null) {
            return null;
        }
        boolean isVr = false;
        if (PlatformSupport.RED_VELVET_CAKE_SUPPORT) {
            support = new j1(player);
        } else {
            support = new T(player);
        }
        support.getFrameLayout().setOnApplyWindowInsetsListener(new k1(support));
        Activity activity = support.player.getActivity();
        // A VR launch skips the metadata lookup, so the mask stays 0 and all three bar types are
        // hidden.
        if (activity != null && activity.getIntent().getBooleanExtra("android.intent.extra.VR_LAUNCH", false)) {
            isVr = true;
        }
        int requestedVisibleInsets = 0;
        if (!isVr) {
            try {
                // Any exception here, such as a null metaData bundle, goes to the catch below and
                // keeps whatever bits were already OR-ed in.
                String visibleInsetsSetting = support.player.getApplicationInfo().metaData.getString("unity.requested-visible-insets");
                if (visibleInsetsSetting != null) {
                    if (!visibleInsetsSetting.isEmpty()) {
                        // The value is pipe-separated and case-insensitive, so "statusBars |
                        // NavigationBars" trims to two names and sets both masks; an empty string
                        // sets nothing and logs nothing.
                        for (final String insetString : visibleInsetsSetting.split("\\|")) {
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
        // Hides the complement of the requested set: if only the status mask was requested,
        // navigation and caption bars are hidden.
        int hiddenInsets = (support.getStatusBarInsets() | support.getNavigationBarInsets() | support.getCaptionBarInsets()) & (~requestedVisibleInsets);
        support.setRequestedVisibleInsets(requestedVisibleInsets);
        support.hideInsets(hiddenInsets);
        // Swipe is the fallback for a missing key, an unknown value or an exception; only
        // "Default" selects BEHAVIOR_DEFAULT.
        int behavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
        String behaviorSetting = null;
        try {
            behaviorSetting = support.player.getApplicationInfo().metaData.getString("unity.system-bars-behavior");
            if (behaviorSetting != null) {
                String trimmedBehavior = behaviorSetting.trim();
                if (trimmedBehavior.equalsIgnoreCase("Default")) {
                    behavior = WindowInsetsController.BEHAVIOR_DEFAULT;
                } else if (!trimmedBehavior.equalsIgnoreCase("ShowTransientBarsBySwipe")) {
                    t.logWarning("unity.system-bars-behavior in AndroidManifest.xml contains unknown value: " + trimmedBehavior);
                }
            }
        } catch (Exception e) {
            t.logError(e.toString());
        }
        // Null covers both an absent key and an exception thrown before assignment, so a null
        // metaData logs two errors.
        if (behaviorSetting == null) {
            t.logError("Failed to find unity.system-bars-behavior in AndroidManifest.xml, assuming behavior is ShowTransientBarsBySwipe");
        }
        support.setSystemBarsBehavior(behavior);
        DisplayCutoutSupport.setLayoutCutoutMode(activity);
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

    public int getSystemBarsBehavior() {
        // -1 matches neither behavior constant chosen in create, so subclasses that track behavior
        // must override this.
        return -1;
    }

    public Window getWindow() {
        return this.window;
    }

    public abstract void hideInsets(int insets);

    public WindowInsets handleOnApplyWindowInsets(View view, WindowInsets windowInsets) {
        // The insets are handed to the player and returned unconsumed, so child views still
        // receive them.
        this.player.dispatchOnApplyWindowInsets(windowInsets);
        return windowInsets;
    }

    public abstract void setRequestedVisibleInsets(int insets);

    public void setSystemBarsBehavior(int behavior) {
        t.logVerbose("WindowSupport: setSystemBarsBehavior " + behavior);
    }
}
