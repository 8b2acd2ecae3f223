/*
 * Folding-feature source: JSON snapshot, activity-bound start and stop, and one update callback.
 */
package com.unity3d.player;

import android.app.Activity;

public interface IFoldingFeaturesWrapper {
    String currentFoldingFeaturesJson();

    void onStart(Activity activity);

    void onStop();

    void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback callback);
}
