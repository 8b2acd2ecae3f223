/*
 * Stand-in for the engine's player. The engine itself is not rebuilt here: this class only gives
 * the project's code the frame layout that the engine draws into, the activity's window and
 * manifest, and the calls that the engine makes into the project (window support, folding
 * features).
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.unity3d.player.a.t;

public class UnityPlayer {
    private static boolean sFoldingFeaturesStarted = false;

    private final Activity mActivity;
    private final FrameLayout mFrameLayout;
    final WindowSupport mWindowSupport;
    /** The engine reads its safe area from the last insets. */
    WindowInsets mLastInsets;

    public UnityPlayer(Activity activity) {
        mActivity = activity;
        mFrameLayout = new FrameLayout(activity);
        mWindowSupport = WindowSupport.create(this);
        // Once per process, as the engine does.
        if (!sFoldingFeaturesStarted) {
            sFoldingFeaturesStarted = true;
            UnityFoldingFeaturesWrapper.init(this).registerFoldingFeaturesUpdatedListener(() ->
                    t.logVerbose("folding features: " + UnityFoldingFeaturesWrapper.getInstance().currentFoldingFeaturesJson()));
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Window getWindow() {
        return mActivity.getWindow();
    }

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    /** The application's info with the manifest's meta-data. */
    public ApplicationInfo getApplicationInfo() {
        try {
            return mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return mActivity.getApplicationInfo();
        }
    }

    public void dispatchOnApplyWindowInsets(WindowInsets insets) {
        mLastInsets = insets;
    }

    public void onStart() {
        UnityFoldingFeaturesWrapper.getInstance().onStart(mActivity);
    }

    public void onStop() {
        UnityFoldingFeaturesWrapper.getInstance().onStop();
    }
}
