/*
 * Keeps the bar state before API 30 as View system-UI flags. The bar values it hands out are
 * SYSTEM_UI_FLAG values, and hideInsets writes the stored set straight to the decor view, adding
 * IMMERSIVE_STICKY under swipe behaviour. The caption bar has no flag, so it is 0 and adds nothing
 * when ORed in.
 */
package com.unity3d.player.a;

import android.graphics.Point;
import android.view.View;
import android.view.WindowInsetsController;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.WindowSupport;

/** WindowSupport before API 30, on the decor view's system-UI flags. */
public class T extends WindowSupport {
    /**
     * The last set passed to hideInsets, kept so that setSystemBarsBehavior can apply it again.
     */
    private int hiddenInsets;
    /**
     * Starts as swipe-to-show, so the first hideInsets already adds IMMERSIVE_STICKY.
     */
    private int systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

    public T(UnityPlayer player) {
        super(player);
    }

    @Override
    public int getCaptionBarInsets() {
        return 0;
    }

    @Override
    public Point getDisplaySize() {
        Point size = new Point();
        // getRealSize counts the area under the system bars as well.
        this.window.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    @Override
    public int getNavigationBarInsets() {
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    @Override
    public int getStatusBarInsets() {
        return View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    @Override
    public int getSystemBarsBehavior() {
        return this.systemBarsBehavior;
    }

    @Override
    public void hideInsets(int insets) {
        this.hiddenInsets = insets;
        int flags = insets;
        // Hiding navigation and status under swipe behaviour writes HIDE_NAVIGATION | FULLSCREEN |
        // IMMERSIVE_STICKY. Any other behaviour writes only HIDE_NAVIGATION | FULLSCREEN.
        if (this.systemBarsBehavior == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        // setSystemUiVisibility replaces the whole flag set, so any bar whose flag is absent from
        // insets is shown.
        this.window.getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void setRequestedVisibleInsets(int insets) {
        // Only stored; hideInsets in this class does not read it.
        this.requestedVisibleInsets = insets;
    }

    /** Hides the same bars again under the new behaviour. */
    @Override
    public void setSystemBarsBehavior(int behavior) {
        super.setSystemBarsBehavior(behavior);
        this.systemBarsBehavior = behavior;
        hideInsets(this.hiddenInsets);
    }
}
