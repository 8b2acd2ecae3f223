/*
 * Forwards each insets dispatch from the view it is set on to
 * WindowSupport.handleOnApplyWindowInsets and returns that method's result unchanged.
 */
package com.unity3d.player;

import android.view.View;
import android.view.WindowInsets;

class k1 implements View.OnApplyWindowInsetsListener {
    private final WindowSupport support;

    k1(WindowSupport support) {
        this.support = support;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return support.handleOnApplyWindowInsets(view, insets);
    }
}
