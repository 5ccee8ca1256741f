/*
 * Hosts a Unity player as the full-screen content of a plain Activity and passes its lifecycle,
 * configuration, focus and key events straight to the player. onCreate builds and initializes the
 * player, records the display size once, and makes this class the player view's touch listener.
 * Each touch replaces a private copy of the latest MotionEvent, and the public getters read
 * pointer, tool, pressure and position data from that copy, with fixed fallbacks until the first
 * touch. Other getters report the SDK level, the stored display size and the ringer mode, and
 * goToSCanvas starts SCanvasActivity.
 */
package com.valmenix.fromcheese;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class CustomPlayerActivity extends Activity implements View.OnTouchListener
{
    public static final String TAG = "CustomUnityActivities";

	/**
	 * Created and initialized in onCreate, and stopped by quit() in onPause when finishing and
	 * again in onDestroy.
	 */
	private UnityPlayer mUnityPlayer;
	/**
	 * Holds a copy of the last event passed to onTouch. It is null until the first touch, so every
	 * getter below has a fallback value.
	 */
	private MotionEvent mLastMotionEvent; 

	/**
	 * Display size in pixels, read once in onCreate; it is 0 before that and is not refreshed by
	 * onConfigurationChanged, so after a rotation it still holds the size at creation.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
	   Log.v(TAG, "CustomPlayerActivity onCreate()");
		
	    super.onCreate(savedInstanceState);
	    setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
	    // Must run before setContentView below, because window features cannot be requested once
	    // content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    mUnityPlayer = new UnityPlayer(this);
	    // The player's own settings decide whether the status bar is hidden; when the key is
	    // absent it defaults to hidden.
	    if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true)) {
	        getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                               WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    } else {
	        // Clearing the flag here keeps the full-screen theme from setting it with the content.
	        getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }

	    // gles_mode falls back to 1 when the setting is missing, and the second init argument is
	    // fixed to false.
	    int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
	    boolean trueColor8888 = false;
	    mUnityPlayer.init(glesMode, trueColor8888);

	    View playerView = mUnityPlayer.getView();
	    setContentView(playerView);
	    playerView.requestFocus();
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    mWidth = dm.widthPixels;
	    mHeight = dm.heightPixels;
	    Log.v(TAG, "CustomPlayerActivity onCreate() - display metrics: "+ mWidth + "x" + mHeight);
	    
	    // attach touch listener to unity view
	    playerView.setOnTouchListener(this);
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
	   Log.v(TAG, "CustomPlayerActivity onDestroy()");
		
	   super.onDestroy();
	   // When the activity was finishing, onPause has already called quit, so quit runs a second
	   // time here.
	   mUnityPlayer.quit();
	}

	// Pause Unity
	@Override protected void onPause()
	{
	   Log.v(TAG, "CustomPlayerActivity onPause()");
		
	   super.onPause();
	   mUnityPlayer.pause();

	   // Stopping the player as soon as the activity is known to be finishing means it does not
	   // keep running until onDestroy arrives.
	   if (isFinishing()){
	      mUnityPlayer.quit();
	   }
	}

	// Resume Unity
	@Override protected void onResume()
	{
	   Log.v(TAG, "CustomPlayerActivity onResume()");

	   super.onResume();
	   mUnityPlayer.resume();
	}
	
	// This ensures the layout will be correct.
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		Log.v(TAG, "CustomPlayerActivity onConfigurationChanged()");
		 
	    super.onConfigurationChanged(newConfig);
	    mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.v(TAG, "CustomPlayerActivity onWindowFocusChanged()");
		
	    super.onWindowFocusChanged(hasFocus);
	    mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)  { 
		Log.v(TAG, "CustomPlayerActivity onKeyDown()");
		// The Activity's own onKeyDown is never called; the player's result alone tells the
		// framework whether the key was handled.
		return mUnityPlayer.onKeyDown(keyCode, event); 
	}
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)    { 
		Log.v(TAG, "CustomPlayerActivity onKeyUp()");
		return mUnityPlayer.onKeyUp(keyCode, event);   
	}
	
    // Remember the latest touch event; the getters below read from it
    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        // The framework recycles evt once dispatch returns, so a copy is kept instead.
        if (mLastMotionEvent != null) mLastMotionEvent.recycle();
        // obtain makes a separate copy owned by this class; the previous copy is recycled first,
        // so only one is held at a time.
        mLastMotionEvent = MotionEvent.obtain(evt);
        // Returning false leaves the touch unconsumed, so the player view still receives and
        // handles it itself.
        return false;
    }	
	
	// A lifted last finger counts as no pointers
	public final int getPointerCount() {
       int ret = 0;
       if(mLastMotionEvent != null) {
           ret = mLastMotionEvent.getPointerCount();
           // Example: when the only remaining finger lifts, the event has one pointer and
           // ACTION_UP, so 0 is returned; a multi-finger event keeps its full count.
           if(ret == 1 && mLastMotionEvent.getAction() == MotionEvent.ACTION_UP) {
               ret = 0;
           }
       }
       return ret;
	}

	/**
	 * INVALID_POINTER_ID (-1) signals that no touch has arrived yet.
	 */
	public final int getPointerId(int index) { 
	   // The index is not range-checked here; a value outside the stored event's pointers is left
	   // to MotionEvent to reject.
	   return mLastMotionEvent == null ? MotionEvent.INVALID_POINTER_ID : mLastMotionEvent.getPointerId(index); 
	}

	public final int getMetaState() { 
	   // -1 is only the no-touch fallback; otherwise the event's meta state bit mask is returned
	   // unchanged.
	   return mLastMotionEvent == null ? -1 : mLastMotionEvent.getMetaState(); 
	}
	public final boolean isMetaStateFlagTracking() { 
	   return mLastMotionEvent != null && mLastMotionEvent.getMetaState() == KeyEvent.FLAG_TRACKING; 
	}

	/**
	 * The version check is what makes this lint suppression hold: below API 14 TOOL_TYPE_UNKNOWN
	 * is returned without calling getToolType.
	 */
	@SuppressLint("NewApi")
	public final int getToolType(int index) { 
	   // getToolType exists only from API 14.
	   return (mLastMotionEvent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? MotionEvent.TOOL_TYPE_UNKNOWN : mLastMotionEvent.getToolType(index); 
	}
	
	@SuppressLint("NewApi")
	public final boolean isToolTypeStylus(int index) { 	 
	   // False both before the first touch and below API 14, where tool types cannot be read.
	   boolean bRVal; 
	   if(mLastMotionEvent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
	      bRVal = false; 
	   }
	   else if(mLastMotionEvent.getToolType(index) == MotionEvent.TOOL_TYPE_STYLUS) { 
	      bRVal = true; 
	   } 
	   else {
	      bRVal = false; 
	   }
      return bRVal; 
	}
	
	public final float getPressure(int index) { 
	   // The 0.0f fallbacks here and below look like real readings of 0; only getPointerCount or
	   // getPointerId show that no touch has been stored.
	   return mLastMotionEvent == null ? 0.0f : mLastMotionEvent.getPressure(index); 
	}
	public final float getSize(int index) { 
	   return mLastMotionEvent == null ? 0.0f : mLastMotionEvent.getSize(index); 
	}
	public final float getX(int index) { 
	   // Coordinates are those of the event given to onTouch, so they are relative to the player
	   // view.
	   return mLastMotionEvent == null ? 0.0f : mLastMotionEvent.getX(index); 
	}
	public final float getY(int index) { 
	   return mLastMotionEvent == null ? 0.0f : mLastMotionEvent.getY(index); 
	}
	public final int getSDKVersion() {
	   return Build.VERSION.SDK_INT; 
	}
	
	public final int getWidth() {
	   return mWidth;
	}
	public final int getHeight() {
	   return mHeight;
	}
	
	public final int getRingerMode() {
	   // The audio service is looked up on every call rather than kept in a field.
	   AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	   return audioMgr.getRingerMode();
	}

	public final boolean isRingerModeNormal() {
       AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
       // Silent and vibrate modes both give false.
       return audioMgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
     }


	public final void goToSCanvas() {

       Log.v(TAG, "CustomPlayerNativeActivity goToSCanvas()");
	   
	   // An explicit intent for SCanvasActivity; starting it sends this activity through onPause,
	   // which pauses the player.
	   Intent intent = new Intent(this, SCanvasActivity.class);
	   startActivity(intent);
	}
		
}
