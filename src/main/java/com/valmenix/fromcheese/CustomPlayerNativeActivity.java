/*
 * Runs a Unity player as the full-screen content of a NativeActivity, whose own surface is taken
 * back so that the player's view does the drawing. onCreate creates the player before the base
 * class, sets up the window, initializes the player, records the display size once and listens for
 * touches on the player view. Lifecycle, configuration, focus and key events go straight to the
 * player. Each touch replaces a stored copy of the latest MotionEvent, and public getters read
 * pointer, tool, pressure and position data from it with fixed fallbacks, next to the SDK level,
 * display size, ringer mode and a method that starts SCanvasActivity.
 */
package com.valmenix.fromcheese;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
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

public class CustomPlayerNativeActivity extends NativeActivity implements View.OnTouchListener
{    
    public static final String TAG = "CustomUnityActivities";

	/**
	 * Protected, so subclasses can reach the player; created first in onCreate and stopped by
	 * quit() when finishing and in onDestroy.
	 */
	protected UnityPlayer mUnityPlayer;
	/**
	 * Owned copy of the latest touch, null until the first one arrives; every getter below checks
	 * for that and falls back.
	 */
	private MotionEvent mLastMotionEvent; 

	/**
	 * Display size in pixels, set once in onCreate; 0 before that and never updated after a
	 * rotation.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
	   Log.v(TAG, "CustomPlayerNativeActivity onCreate()");
		
	   // Created before super.onCreate so that its settings can be read while the window is set
	   // up.
	   mUnityPlayer = new UnityPlayer(this);
	   // Requested before super.onCreate and before any content is set, because features cannot be
	   // requested after content exists.
	   requestWindowFeature(Window.FEATURE_NO_TITLE);
	   super.onCreate(savedInstanceState);
	   // NativeActivity's onCreate claims the window surface for its native callbacks; passing
	   // null gives it back so that the player view below can draw into the window.
	   this.getWindow().takeSurface(null);
	   setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
	   // The window uses the 16-bit RGB_565 pixel format.
	   getWindow().setFormat(PixelFormat.RGB_565);

	   if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
	       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

	      } else {
	       // Clearing the flag here keeps the full-screen theme from setting it with the content.
	       getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	      }

	   // gles_mode falls back to 1 when unset, and the second init argument is fixed to false.
	   mUnityPlayer.init(mUnityPlayer.getSettings().getInt("gles_mode", 1), false);
	   
	    View playerView = mUnityPlayer.getView();
	    setContentView(playerView);
	    playerView.requestFocus();
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    mWidth = dm.widthPixels;
	    mHeight = dm.heightPixels;
	    Log.v(TAG, "CustomPlayerNativeActivity onCreate() - display metrics: "+ mWidth + "x" + mHeight);
	    
	    // attach touch listener to unity view
	    playerView.setOnTouchListener(this);
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
	   Log.v(TAG, "CustomPlayerNativeActivity onDestroy()");
		
	   super.onDestroy();
	   // When finishing, onPause has already called quit, so it runs again here.
	   mUnityPlayer.quit();
	}

	// Pause Unity
	@Override protected void onPause()
	{
	   Log.v(TAG, "CustomPlayerNativeActivity onPause()");
		
	   super.onPause();
	   mUnityPlayer.pause();

	   // Stops the player as soon as the activity is known to be finishing instead of waiting for
	   // onDestroy.
	   if (isFinishing()) {
	      mUnityPlayer.quit();
	   }
	}

	// Resume Unity
	@Override protected void onResume()
	{
	   Log.v(TAG, "CustomPlayerNativeActivity onResume()");

	   
	   super.onResume();
	   mUnityPlayer.resume();
	}
	
	// This ensures the layout will be correct.
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		Log.v(TAG, "CustomPlayerNativeActivity onConfigurationChanged()");
		
	   
	   super.onConfigurationChanged(newConfig);
	   mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.v(TAG, "CustomPlayerNativeActivity onWindowFocusChanged()");

	   
	   super.onWindowFocusChanged(hasFocus);
	   mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)  { 
		Log.v(TAG, "CustomPlayerNativeActivity onKeyDown()");
		// The NativeActivity key handling is bypassed; the player's result is returned as whether
		// the key was handled.
		return mUnityPlayer.onKeyDown(keyCode, event); 
	}
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)    { 
		Log.v(TAG, "CustomPlayerNativeActivity onKeyUp()");
		return mUnityPlayer.onKeyUp(keyCode, event);   
	}

	// Remember the latest touch event; the getters below read from it
	@SuppressLint("NewApi")
	@Override 
	public boolean onTouch(View v, MotionEvent event) {

	   // The framework recycles event once dispatch returns, so a copy is kept instead.
	   if (mLastMotionEvent != null) mLastMotionEvent.recycle();
	   // Recycling the old copy before taking a new one keeps exactly one owned event alive.
	   mLastMotionEvent = MotionEvent.obtain(event);
	   // False leaves the touch unconsumed, so the player view still gets it.
	   return false;
	   }
	
	// A lifted last finger counts as no pointers
	public final int getPointerCount() {
       int ret = 0;
       if(mLastMotionEvent != null) {
           ret = mLastMotionEvent.getPointerCount();
           // Example: lifting the last finger gives one pointer with ACTION_UP, so 0 is returned
           // instead of 1.
           if(ret == 1 && mLastMotionEvent.getAction() == MotionEvent.ACTION_UP) {
               ret = 0;
           }
       }
       return ret;
	}
	public final int getPointerId(int index) { 
	   // INVALID_POINTER_ID (-1) signals that no touch has arrived yet.
	   return mLastMotionEvent == null ? MotionEvent.INVALID_POINTER_ID : mLastMotionEvent.getPointerId(index); 
	}

	public final int getMetaState() { 
	   // -1 stands for no stored touch; otherwise the event's meta state mask is returned.
	   return mLastMotionEvent == null ? -1 : mLastMotionEvent.getMetaState(); 
	}
	public final boolean isMetaStateFlagTracking() { 
	   return mLastMotionEvent != null && mLastMotionEvent.getMetaState() == KeyEvent.FLAG_TRACKING; 
	}

	@SuppressLint("NewApi")
	public final int getToolType(int index) { 
	   // getToolType exists only from API 14.
	   return (mLastMotionEvent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? MotionEvent.TOOL_TYPE_UNKNOWN : mLastMotionEvent.getToolType(index); 
	}

	@SuppressLint("NewApi")
	public final boolean isToolTypeStylus(int index) { 	 
	   boolean bRVal; 
	   // False before any touch and on versions where tool types cannot be read.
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
	   // These 0.0f fallbacks match a genuine 0 reading, so only getPointerCount or getPointerId
	   // show that nothing is stored.
	   return mLastMotionEvent == null ? 0.0f : mLastMotionEvent.getPressure(index); 
	}
	public final float getSize(int index) { 
	   return mLastMotionEvent == null ? 0.0f : mLastMotionEvent.getSize(index); 
	}
	public final float getX(int index) { 
	   // Positions come from the event given to onTouch and are relative to the player view.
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
       // The audio service is looked up on each call.
       AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
       return audioMgr.getRingerMode();
	}

	public final boolean isRingerModeNormal() {
       AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
       // True only for normal mode; silent and vibrate give false.
       return audioMgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
     }

	public final void goToSCanvas() {

       Log.v(TAG, "CustomPlayerNativeActivity goToSCanvas()");

	   Intent intent = new Intent(this, SCanvasActivity.class);
	   // Starting the other activity pauses this one, and onPause pauses the player.
	   startActivity(intent);
	}
}
