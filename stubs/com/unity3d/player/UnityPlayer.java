/*
 * Stand-in for the Unity engine's player, which no registry serves. It has only the members that
 * CustomPlayerActivity and CustomPlayerNativeActivity call, runs no game and renders nothing; each
 * call is logged under the tag "UnityPlayer", so a run shows what reached the player.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    private final Context mContext;
    private final View mView;

    public UnityPlayer(Context context) {
        mContext = context;
        mView = new View(context);
        mView.setFocusable(true);
        mView.setFocusableInTouchMode(true);
    }

    /** The player's settings: the application's manifest meta-data, empty when there is none. */
    public Bundle getSettings() {
        try {
            Bundle metaData = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * This only logs its arguments, whereas Unity's player starts the engine here with the chosen
     * GLES mode.
     */
    public void init(int glesMode, boolean trueColor8888) {
        Log.v(TAG, "init(" + glesMode + ", " + trueColor8888 + ")");
    }

    public View getView() {
        return mView;
    }

    /**
     * This only logs, whereas Unity's player shuts the engine down.
     */
    public void quit() {
        Log.v(TAG, "quit()");
    }

    public void pause() {
        Log.v(TAG, "pause()");
    }

    public void resume() {
        Log.v(TAG, "resume()");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.v(TAG, "configurationChanged(" + newConfig + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v(TAG, "onKeyDown(" + keyCode + ")");
        return mView.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.v(TAG, "onKeyUp(" + keyCode + ")");
        return mView.onKeyUp(keyCode, event);
    }
}
