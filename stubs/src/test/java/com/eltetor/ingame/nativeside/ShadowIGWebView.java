/*
 * Stand-in for the native side of the in-game web view: the engine's and an ad service's library
 * eltetor-sdk-ingame-webview, which is not rebuilt here. It is a Robolectric shadow of IGWebView
 * that implements the five native callbacks and does the native side's plain work on what they
 * hand over: each slot's state flags, the user agent, the invalidations and rendered frames
 * counted per slot and the last bitmap handed over, with a log line for each call.
 */
package com.eltetor.ingame.nativeside;

import android.graphics.Bitmap;
import android.util.Log;

import com.eltetor.ingame.webview.IGWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(IGWebView.class)
public class ShadowIGWebView extends ShadowWebView {
    static final String TAG = "IGWebView/native";
    /** The native side is built with the same slot count as IGWebView.MAX_WEBVIEWS. */
    static final int SLOTS = 16;

    public static final int[] states = new int[SLOTS];
    public static final int[] invalidations = new int[SLOTS];
    public static final int[] framesRendered = new int[SLOTS];
    public static final Bitmap[] bitmaps = new Bitmap[SLOTS];
    public static String userAgent = null;

    @Implementation
    protected static void onInvalidate(int slot) {
        invalidations[slot]++;
        Log.d(TAG, "onInvalidate slot=" + slot);
    }

    @Implementation
    protected static void onUpdateBitmap(int slot, Bitmap bitmap) {
        bitmaps[slot] = bitmap;
        Log.d(TAG, "onUpdateBitmap slot=" + slot + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Implementation
    protected static void onRenderFrame(int slot) {
        framesRendered[slot]++;
        Log.d(TAG, "onRenderFrame slot=" + slot);
    }

    @Implementation
    protected static void changeState(int slot, int clearFlags, int setFlags, boolean rateLimit) {
        states[slot] = (states[slot] & ~clearFlags) | setFlags;
        Log.d(TAG, "changeState slot=" + slot + " clear=" + clearFlags + " set=" + setFlags + " rateLimit=" + rateLimit);
    }

    @Implementation
    protected static void setUserAgent(String ua) {
        userAgent = ua;
        Log.d(TAG, "setUserAgent " + ua);
    }

    /** Forgets every slot, as a new process of the native side would start. */
    public static void reset() {
        for (int slot = 0; slot < SLOTS; slot++) {
            states[slot] = invalidations[slot] = framesRendered[slot] = 0;
            bitmaps[slot] = null;
        }
        userAgent = null;
    }
}
