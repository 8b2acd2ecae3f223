/*
 * Robolectric tests that starting the player activity applies the manifest's meta-data to the
 * window: which system bars stay visible, how hidden bars come back, and the display-cutout mode.
 * Each test may replace the meta-data, start the activity, then compare the player's window
 * support with the window's insets controller and the "Unity" log. The last test drives decor-view
 * flags through a separately built T.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.unity3d.player.a.T;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WindowSupportTest {
    /**
     * The controller's requested visible types can include other kinds of insets, so comparisons
     * are masked down to these three bar types.
     */
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars() | WindowInsets.Type.captionBar();

    private static UnityPlayerActivity start(Intent intent) {
        // setup() runs create, start and resume, so the window support has already applied the
        // meta-data when the assertions run.
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
    }

    /** Puts these in place of the manifest's meta-data. */
    private static void setMetaData(String insets, String behavior) {
        // When insets is null the bundle stays empty, so both keys are missing; behavior is only
        // stored together with a non-null insets value.
        Bundle metaData = new Bundle();
        if (insets != null) {
            metaData.putString("unity.requested-visible-insets", insets);
            metaData.putString("unity.system-bars-behavior", behavior);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Replaces the meta-data that UnityPlayer.getApplicationInfo reads with GET_META_DATA.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    private static List<String> logged(int priority) {
        // Returns the messages in the order they were logged, so tests can check both their count
        // and their sequence.
        return ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.type == priority).map(l -> l.msg).collect(Collectors.toList());
    }

    private static void assertVisibleBars(int expected, UnityPlayerActivity activity) {
        // Checks both the value stored by the window support and what actually reached the
        // window's insets controller.
        assertEquals(expected, activity.mUnityPlayer.mWindowSupport.getRequestedVisibleInsets());
        assertEquals(expected, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & BARS);
    }

    @Test
    public void startAppliesTheManifestToTheWindow() {
        UnityPlayerActivity activity = start(new Intent());
        assertVisibleBars(0, activity);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // mLastInsets is set only by dispatchOnApplyWindowInsets, so a non-null value shows the
        // window forwarded its insets to the player.
        assertNotNull("insets reach the player", activity.mUnityPlayer.mLastInsets);
    }

    @Test
    public void requestedBarsAreTrimmedMatchedInAnyCaseAndUnknownOnesSkipped() {
        // Split on '|', this gives " StatusBars ", "CAPTIONBAR" and " tabs"; after trimming and
        // case-insensitive matching they give statusBars | captionBar, and "tabs" adds one
        // warning.
        setMetaData(" StatusBars |CAPTIONBAR| tabs", "Default");
        UnityPlayerActivity activity = start(new Intent());
        assertVisibleBars(WindowInsets.Type.statusBars() | WindowInsets.Type.captionBar(), activity);
        assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals(List.of("unity.requested-visible-insets in AndroidManifest.xml contains unknown value: tabs"), logged(Log.WARN));
    }

    @Test
    public void missingMetaDataHidesEveryBarWithSwipeBehaviourAndLogsBoth() {
        setMetaData(null, null);
        UnityPlayerActivity activity = start(new Intent());
        assertVisibleBars(0, activity);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.getWindow().getInsetsController().getSystemBarsBehavior());
        List<String> errors = logged(Log.ERROR);
        // Exactly two errors, in this order: first the insets key, then the behaviour key.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).startsWith("Failed to find unity.requested-visible-insets"));
        assertTrue(errors.get(1).startsWith("Failed to find unity.system-bars-behavior"));
    }

    @Test
    public void vrLaunchHidesEveryBarWhateverTheManifestAsks() {
        setMetaData("statusBars|navigationBars", "ShowTransientBarsBySwipe");
        // Status and navigation bars are requested, yet the VR launch extra still leaves no bar
        // visible.
        assertVisibleBars(0, start(new Intent().putExtra("android.intent.extra.VR_LAUNCH", true)));
    }

    @Test
    public void beforeApi30TheDecorViewFlagsHideTheBars() {
        UnityPlayerActivity activity = start(new Intent());
        T support = new T(activity.mUnityPlayer);
        View decor = activity.getWindow().getDecorView();
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        int mask = hidden | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Hiding all three bar kinds should set fullscreen, hide-navigation and immersive-sticky
        // together.
        support.hideInsets(support.getStatusBarInsets() | support.getNavigationBarInsets() | support.getCaptionBarInsets());
        assertEquals(mask, decor.getSystemUiVisibility() & mask);
        // Switching to the default behaviour should clear only immersive-sticky, leaving both
        // hiding flags set.
        support.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        assertEquals(hidden, decor.getSystemUiVisibility() & mask);
    }
}
