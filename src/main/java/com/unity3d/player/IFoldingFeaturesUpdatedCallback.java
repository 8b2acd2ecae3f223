package com.unity3d.player;

/**
 * Carries no data; the new state is read back through currentFoldingFeaturesJson.
 */
public interface IFoldingFeaturesUpdatedCallback {
    /** Called after each change of the folding features. */
    void onFoldingFeaturesUpdated();
}
