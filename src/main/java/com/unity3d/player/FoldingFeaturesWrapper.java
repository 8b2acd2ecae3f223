/*
 * Keeps the latest folding features of an activity's window and reports them as JSON. onStart
 * builds a callback adapter over WindowInfoTracker and adds a layout listener whose updates are
 * posted to the main looper. Each update keeps only the FoldingFeature entries, swaps them in as
 * the current list, then calls the registered update callback. currentFoldingFeaturesJson and the
 * swap share this object's lock, so one JSON string reflects one whole update.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The folding features of the activity's window, from androidx.window; loaded by name by UnityFoldingFeaturesWrapper. */
public class FoldingFeaturesWrapper implements IFoldingFeaturesWrapper {
    /**
     * One listener instance, so onStop removes the same object that onStart added.
     */
    private final Consumer<WindowLayoutInfo> m_LayoutListener = this::onWindowLayoutInfoChanged;
    /**
     * Null until onStart; onStop checks it, so a stop without a start does nothing.
     */
    private WindowInfoTrackerCallbackAdapter m_Tracker = null;
    /**
     * Replaced as a whole on each update and not changed in place; it is empty until the first
     * update.
     */
    private List<FoldingFeature> m_FoldingFeatures = new ArrayList<>();
    private IFoldingFeaturesUpdatedCallback m_Callback = null;

    /**
     * The player argument is not kept.
     */
    public FoldingFeaturesWrapper(UnityPlayer unityPlayer) {
    }

    @Override
    public synchronized String currentFoldingFeaturesJson() {
        JSONArray features = new JSONArray();
        try {
            for (FoldingFeature feature : m_FoldingFeatures) {
                Rect bounds = feature.getBounds();
                // A half-open horizontal fold from (0,230) to (320,240) gives
                // {"m_Left":0,"m_Top":230,"m_Right":320,"m_Bottom":240,"m_State":"HALF_OPENED",...}.
                // State, orientation and occlusion go in through toString.
                features.put(new JSONObject()
                        .put("m_Left", bounds.left)
                        .put("m_Top", bounds.top)
                        .put("m_Right", bounds.right)
                        .put("m_Bottom", bounds.bottom)
                        .put("m_State", feature.getState().toString())
                        .put("m_Orientation", feature.getOrientation().toString())
                        .put("m_OcclusionType", feature.getOcclusionType().toString())
                        .put("m_IsSeparating", feature.isSeparating()));
            }
            return new JSONObject().put("m_FoldingFeatures", features).toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers handle no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onStart(Activity activity) {
        m_Tracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity));
        // Handler.post is the executor, so each layout update runs on the main thread.
        m_Tracker.addWindowLayoutInfoListener(activity, new Handler(Looper.getMainLooper())::post, m_LayoutListener);
    }

    @Override
    public void onStop() {
        if (m_Tracker != null) {
            m_Tracker.removeWindowLayoutInfoListener(m_LayoutListener);
        }
    }

    @Override
    public synchronized void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback callback) {
        m_Callback = callback;
    }

    private void onWindowLayoutInfoChanged(WindowLayoutInfo info) {
        List<FoldingFeature> features = new ArrayList<>();
        for (DisplayFeature feature : info.getDisplayFeatures()) {
            if (feature instanceof FoldingFeature) {
                features.add((FoldingFeature) feature);
            }
        }
        IFoldingFeaturesUpdatedCallback callback;
        // The callback is read under the lock but called after the lock is released, so it runs
        // without holding this object's monitor and already sees the new list.
        synchronized (this) {
            m_FoldingFeatures = features;
            callback = m_Callback;
        }
        if (callback != null) {
            callback.onFoldingFeaturesUpdated();
        }
    }
}
