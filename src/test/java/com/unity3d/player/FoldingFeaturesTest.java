/*
 * Robolectric tests of the folding-feature path, from a launched UnityPlayerActivity to
 * UnityFoldingFeaturesWrapper's JSON. The second test swaps WindowInfoTracker's flow for one that
 * emits a single fold. Its values are then traced into the JSON and into the log line that the
 * update produces.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import kotlinx.coroutines.flow.FlowKt;

@RunWith(RobolectricTestRunner.class)
public class FoldingFeaturesTest {
    @After
    public void resetTracker() {
        // overrideDecorator changes tracker state that lasts for the process; reset restores the
        // default so a later test sees no fake fold.
        WindowInfoTracker.reset();
    }

    @Test
    public void startedActivityReportsItsFoldingFeaturesThroughTheLibrary() {
        // setup takes the activity through create, start and resume, so the player's start has
        // run.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityFoldingFeaturesWrapper wrapper = UnityFoldingFeaturesWrapper.getInstance();
        // androidx.window is on the test classpath, so the wrapper must not report it missing.
        assertFalse(wrapper.windowManagerApiMissing());
        // With no display features, the array is empty.
        assertEquals("{\"m_FoldingFeatures\":[]}", wrapper.currentFoldingFeaturesJson());
    }

    @Test
    public void aFoldReachesTheJsonAndTheRegisteredCallback() throws Exception {
        // The fake fold is a strip 320 wide and 10 high, from y 230 to 240.
        FoldingFeature fold = new FoldingFeature() {
            public Rect getBounds() { return new Rect(0, 230, 320, 240); }
            public boolean isSeparating() { return true; }
            public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
            public Orientation getOrientation() { return Orientation.HORIZONTAL; }
            public State getState() { return State.HALF_OPENED; }
        };
        // Set before launch, so the tracker the activity gets emits this one layout.
        WindowInfoTracker.overrideDecorator(tracker -> activity -> FlowKt.flowOf(new WindowLayoutInfo(List.of(fold))));
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        String json = UnityFoldingFeaturesWrapper.getInstance().currentFoldingFeaturesJson();
        JSONObject feature = new JSONObject(json).getJSONArray("m_FoldingFeatures").getJSONObject(0);
        // The Rect edges come out as four separate ints, in the order left, top, right, bottom.
        assertEquals(List.of(0, 230, 320, 240), List.of(feature.getInt("m_Left"), feature.getInt("m_Top"), feature.getInt("m_Right"), feature.getInt("m_Bottom")));
        assertEquals("HALF_OPENED", feature.getString("m_State"));
        assertEquals("HORIZONTAL", feature.getString("m_Orientation"));
        assertEquals("NONE", feature.getString("m_OcclusionType"));
        assertTrue(feature.getBoolean("m_IsSeparating"));
        // A log line under "Unity" carrying this exact JSON is taken as the sign that the update
        // reached the registered callback.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("folding features: " + json)));
    }
}
