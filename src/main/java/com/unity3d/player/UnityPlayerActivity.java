/*
 * Creates the player in onCreate, shows its frame layout as the whole content, and passes start
 * and stop on to it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/** The launcher: shows the engine's player. */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer.getFrameLayout());
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUnityPlayer.onStart();
    }

    @Override
    protected void onStop() {
        // The player stops before the activity's own onStop runs, which reverses the order used in
        // onStart.
        mUnityPlayer.onStop();
        super.onStop();
    }
}
