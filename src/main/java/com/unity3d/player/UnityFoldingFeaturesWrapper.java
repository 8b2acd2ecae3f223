/*
 * Gives the player one shared, lazily supplied handle to fold and hinge information, wrapping an
 * implementation that is looked up by reflection and may be absent. init builds the single
 * instance and wakes any thread blocked in getInstance, which waits on the class monitor until
 * that happens. Every instance method first checks windowManagerApiMissing, so when the
 * implementation could not be loaded they become no-ops and the JSON query returns an empty
 * feature list.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.a.t;

import java.lang.reflect.InvocationTargetException;

class UnityFoldingFeaturesWrapper {
    private static UnityFoldingFeaturesWrapper s_UnityFoldingFeaturesWrapper;
    /**
     * Stays null if reflective loading fails, and that null is the sole signal
     * windowManagerApiMissing reads.
     */
    private IFoldingFeaturesWrapper m_FoldingFeaturesWrapper = null;

    private UnityFoldingFeaturesWrapper(UnityPlayer unityPlayer) {
        if (s_UnityFoldingFeaturesWrapper != null) {
            throw new RuntimeException("UnityFoldingFeaturesWrapper should be created only once. Use getInstance() instead.");
        }
        try {
            // Loading by class name means a build lacking that class still runs; every listed
            // failure is swallowed, leaving the wrapper in its missing-API mode.
            this.m_FoldingFeaturesWrapper = (IFoldingFeaturesWrapper) getClass().getClassLoader().loadClass("com.unity3d.player.FoldingFeaturesWrapper").getConstructor(UnityPlayer.class).newInstance(unityPlayer);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ExceptionInInitializerError | SecurityException unused) {
        }
    }

    public static synchronized UnityFoldingFeaturesWrapper getInstance() {
        UnityFoldingFeaturesWrapper unityFoldingFeaturesWrapper;
        // Callers may arrive before init; the loop only leaves once an instance is published, so
        // this blocks indefinitely rather than failing after one timeout.
        while (true) {
            unityFoldingFeaturesWrapper = s_UnityFoldingFeaturesWrapper;
            if (unityFoldingFeaturesWrapper == null) {
                try {
                    // wait releases the class monitor that synchronized holds, letting init enter
                    // and call notifyAll; the 3000 ms bound just forces a periodic recheck.
                    UnityFoldingFeaturesWrapper.class.wait(3000L);
                } catch (InterruptedException e) {
                    // An interrupt is only passed to t.Log, and the loop keeps waiting.
                    t.Log(Log.ERROR, e.getMessage());
                }
            } else {
                break;
            }
        }
        if (unityFoldingFeaturesWrapper == null) {
            throw new RuntimeException("UnityFoldingFeaturesWrapper is not yet initialized.");
        }
        return unityFoldingFeaturesWrapper;
    }

    public static synchronized UnityFoldingFeaturesWrapper init(UnityPlayer unityPlayer) {
        if (s_UnityFoldingFeaturesWrapper != null) {
            throw new RuntimeException("UnityFoldingFeaturesWrapper.init() should be called only once. Use getInstance() instead.");
        }
        s_UnityFoldingFeaturesWrapper = new UnityFoldingFeaturesWrapper(unityPlayer);
        // Wakes every thread parked in getInstance; without it they would sit until their 3000 ms
        // wait ends.
        UnityFoldingFeaturesWrapper.class.notifyAll();
        return s_UnityFoldingFeaturesWrapper;
    }

    public String currentFoldingFeaturesJson() {
        // Falls back to a JSON object whose m_FoldingFeatures array is empty, matching what
        // callers get on a device with no folds.
        return windowManagerApiMissing() ? "{\"m_FoldingFeatures\":[]}" : this.m_FoldingFeaturesWrapper.currentFoldingFeaturesJson();
    }

    public void onStart(Activity activity) {
        if (windowManagerApiMissing()) {
            return;
        }
        this.m_FoldingFeaturesWrapper.onStart(activity);
    }

    public void onStop() {
        if (windowManagerApiMissing()) {
            return;
        }
        this.m_FoldingFeaturesWrapper.onStop();
    }

    public void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback iFoldingFeaturesUpdatedCallback) {
        if (windowManagerApiMissing()) {
            return;
        }
        this.m_FoldingFeaturesWrapper.registerFoldingFeaturesUpdatedListener(iFoldingFeaturesUpdatedCallback);
    }

    public boolean windowManagerApiMissing() {
        return this.m_FoldingFeaturesWrapper == null;
    }
}
