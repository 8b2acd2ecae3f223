/*
 * Drives the bars from API 30 on through the decor view's WindowInsetsController. The bar values
 * it hands out are WindowInsets.Type masks, so several bars can be ORed together and hidden or
 * shown at once. The behaviour is read back from the controller rather than stored here.
 */
package com.unity3d.player;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** WindowSupport from API 30, on the window's WindowInsetsController. */
public class j1 extends WindowSupport {
    public j1(UnityPlayer player) {
        super(player);
    }

    /** Through the decor view, which is made here if the content is not set yet. */
    private WindowInsetsController insetsController() {
        return this.window.getDecorView().getWindowInsetsController();
    }

    @Override
    public int getCaptionBarInsets() {
        return WindowInsets.Type.captionBar();
    }

    @Override
    public Point getDisplaySize() {
        // The width and height of the current window bounds; for example, a 1080x2400 rect gives
        // Point(1080, 2400).
        Rect bounds = this.window.getWindowManager().getCurrentWindowMetrics().getBounds();
        return new Point(bounds.width(), bounds.height());
    }

    @Override
    public int getNavigationBarInsets() {
        return WindowInsets.Type.navigationBars();
    }

    @Override
    public int getStatusBarInsets() {
        return WindowInsets.Type.statusBars();
    }

    @Override
    public int getSystemBarsBehavior() {
        return insetsController().getSystemBarsBehavior();
    }

    @Override
    public void hideInsets(int insets) {
        // show runs after hide, so a type in both sets stays visible. Hiding statusBars |
        // navigationBars while navigationBars is requested leaves only the status bar hidden.
        insetsController().hide(insets);
        insetsController().show(this.requestedVisibleInsets);
    }

    @Override
    public void setRequestedVisibleInsets(int insets) {
        this.requestedVisibleInsets = insets;
    }

    @Override
    public void setSystemBarsBehavior(int behavior) {
        super.setSystemBarsBehavior(behavior);
        insetsController().setSystemBarsBehavior(behavior);
    }
}
