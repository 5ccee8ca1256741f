/*
 * Runs each test once for CustomPlayerActivity and once for CustomPlayerNativeActivity, driving
 * the activity through Robolectric's ActivityController and checking what it does to its window,
 * its content view and the UnityPlayer. Every test calls start() first, which sets the controller
 * and activity fields that the helpers read. What reached the player is read back from the log
 * lines that UnityPlayer writes under its tag, in the order they were written. The activity's
 * public query methods are called by reflection, so one test body serves both classes without
 * naming either type.
 */
package com.valmenix.fromcheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The player jobs, run on both player activities, whose code is the same. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Each row below becomes one run, and the name pattern labels that run with the row's only
     * value, the activity class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        // Each row holds exactly one value so that it matches the one-argument constructor.
        return Arrays.asList(new Object[][] {{CustomPlayerActivity.class}, {CustomPlayerNativeActivity.class}});
    }

    private final Class<? extends Activity> activityClass;
    /**
     * Both are set by start() and are null until then, so every helper that reads them needs
     * start() first.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * The runner passes one row's class here and makes a new instance for each test, so no state
     * carries over between tests.
     */
    public PlayerActivityTest(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    private void start() {
        // setup() runs create, start, postCreate and resume and then makes the window visible, so
        // the activity is running and its views are attached when this returns.
        controller = Robolectric.buildActivity(activityClass).setup();
        activity = controller.get();
    }

    private View playerView() {
        // This is the first child of the content frame, which is the view the activity set as its
        // content; the tests treat it as the player's view.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What reached the Unity stand-in, read from its log. */
    private static List<String> playerCalls() {
        List<String> calls = new ArrayList<>();
        // Entries come back in the order they were logged, so index 0 is the first call the
        // activity made on the player.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            calls.add(item.msg);
        return calls;
    }

    private static String lastPlayerCall() {
        List<String> calls = playerCalls();
        // This throws IndexOutOfBoundsException when nothing has been logged; every caller runs
        // after start(), whose init call is always logged.
        return calls.get(calls.size() - 1);
    }

    /** Calls one of the game's queries, which both activities declare alike. */
    private Object query(String name, Object... args) throws Exception {
        // getMethods lists only public methods, inherited ones included. The first method with
        // this name and argument count is called, and parameter types are not checked, so two
        // overloads with the same arity would resolve to whichever is listed first.
        for (Method method : activityClass.getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
                return method.invoke(activity, args);
        throw new NoSuchMethodException(name);
    }

    private boolean fullScreen() {
        // FLAG_FULLSCREEN is one bit of the window flags; any nonzero result of the mask means
        // that bit is set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void startsFullScreenWithTheFocusedPlayerView() {
        start();
        assertTrue(fullScreen());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(playerView().isFocused());
        // With no manifest meta-data, the first player call is init with mode 1 and false.
        assertEquals("init(1, false)", playerCalls().get(0));
        // Only the native activity is checked for an RGB_565 window format.
        if (activityClass == CustomPlayerNativeActivity.class)
            assertEquals(PixelFormat.RGB_565, activity.getWindow().getAttributes().format);
    }

    @Test
    public void playerSettingsKeepTheStatusBarAndChooseTheGlesMode() {
        // This edits the installed package's ApplicationInfo before start().
        // UnityPlayer.getSettings reads metaData through getApplicationInfo with GET_META_DATA, so
        // these values become the player's settings.
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putBoolean("hide_status_bar", false);
        info.metaData.putInt("gles_mode", 2);
        // start() must come after the meta-data is set, because the very first player call already
        // carries gles_mode.
        start();
        // hide_status_bar false leaves FLAG_FULLSCREEN off, and gles_mode 2 reaches init.
        assertFalse(fullScreen());
        assertEquals("init(2, false)", playerCalls().get(0));
    }

    @Test
    public void lifecycleReachesThePlayer() {
        start();
        // Each lifecycle step must make the matching player call the latest log entry.
        controller.pause();
        assertEquals("pause()", lastPlayerCall());
        controller.resume();
        assertEquals("resume()", lastPlayerCall());

        controller.windowFocusChanged(false);
        assertEquals("windowFocusChanged(false)", lastPlayerCall());

        // Applying landscape recreates the activity unless the activity handles that change
        // itself. assertSame passes only in that case, where the change must then reach the
        // player.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        // The check uses startsWith because the rest of the entry is the Configuration's toString,
        // which changes with the qualifiers.
        assertTrue(lastPlayerCall().startsWith("configurationChanged("));

        // The plain pauses so far have not quit the player; once finish() is called, the next
        // pause must log pause() and then quit().
        assertFalse(playerCalls().contains("quit()"));
        activity.finish();
        controller.pause();
        assertEquals(Arrays.asList("pause()", "quit()"), playerCalls().subList(playerCalls().size() - 2, playerCalls().size()));
        // The last entry is still quit() after stop and destroy, so no other call reaches the
        // player after it.
        controller.stop().destroy();
        assertEquals("quit()", lastPlayerCall());
    }

    @Test
    public void keysReturnThePlayersAnswer() {
        start();
        // The calls are counted first so that the sublist below holds only the four key calls.
        int before = playerCalls().size();
        // BACK goes to the player, whose plain view does not handle it. Both dispatches therefore
        // return false, and the activity keeps running instead of finishing.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());

        // A click listener makes the view clickable, so View.onKeyDown and onKeyUp take
        // DPAD_CENTER as a confirm key and return true, and the activity must pass that answer
        // back.
        playerView().setOnClickListener(v -> { });
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        // 4 is KEYCODE_BACK and 23 is KEYCODE_DPAD_CENTER; each down and each up reached the
        // player once, in this order.
        assertEquals(Arrays.asList("onKeyDown(4)", "onKeyUp(4)", "onKeyDown(23)", "onKeyUp(23)"),
                playerCalls().subList(before, playerCalls().size()));
    }

    @Test
    public void touchQueriesFallBackThenFollowTheLatestTouch() throws Exception {
        start();
        // Before any touch, the queries give fallbacks: no pointers, -1 for the id and the meta
        // state, tool type 0 (TOOL_TYPE_UNKNOWN) and zero floats.
        assertEquals(0, query("getPointerCount"));
        assertEquals(-1, query("getPointerId", 0));
        assertEquals(-1, query("getMetaState"));
        assertEquals(false, query("isMetaStateFlagTracking"));
        assertEquals(0, query("getToolType", 0));
        assertEquals(false, query("isToolTypeStylus", 0));
        for (String name : new String[] {"getPressure", "getSize", "getX", "getY"})
            assertEquals(0f, query(name, 0));

        // This builds two stylus pointers. For index 1 the loop gives id 4, x 11, y 21, pressure
        // 0.5 + 1/4 = 0.75 and size 0.25 + 1/4 = 0.5, which are the values asserted below. The 4f
        // divisor keeps the division from being integer division, which would give 0.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = 3 + i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_STYLUS;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + i;
            coords[i].y = 20 + i;
            coords[i].pressure = 0.5f + i / 4f;
            coords[i].size = 0.25f + i / 4f;
        }
        // After the two pointers come metaState 0, buttonState 0, precision 1 on both axes, device
        // 0, no edge flags, the stylus source and no flags.
        playerView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0));
        assertEquals(2, query("getPointerCount"));
        assertEquals(4, query("getPointerId", 1));
        assertEquals(11f, query("getX", 1));
        assertEquals(21f, query("getY", 1));
        assertEquals(0.75f, query("getPressure", 1));
        assertEquals(0.5f, query("getSize", 1));
        assertEquals(MotionEvent.TOOL_TYPE_STYLUS, query("getToolType", 1));
        assertEquals(true, query("isToolTypeStylus", 1));

        // An UP counts as no pointers even though the event holds one, and the stylus answer falls
        // back to false.
        playerView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 6, 0));
        assertEquals(0, query("getPointerCount"));
        assertEquals(false, query("isToolTypeStylus", 0));

        // The meta state argument carries KeyEvent.FLAG_TRACKING, which is the bit
        // isMetaStateFlagTracking must report.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, KeyEvent.FLAG_TRACKING);
        playerView().dispatchTouchEvent(down);
        // Once dispatch returns, the framework recycles the event and hands it out again.
        down.recycle();
        // obtain reuses recycled events, so this UP at (7, 8) may refill the object dispatched
        // above. The queries must still report the DOWN at x 5, which holds only if the activity
        // kept its own copy of the event.
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 7, 8, 0);
        assertEquals(1, query("getPointerCount"));
        assertEquals(5f, query("getX", 0));
        assertEquals(true, query("isMetaStateFlagTracking"));
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        start();
        // getSDKVersion must match the Build.VERSION.SDK_INT of the run.
        assertEquals(Build.VERSION.SDK_INT, query("getSDKVersion"));
        DisplayMetrics started = activity.getResources().getDisplayMetrics();
        int width = started.widthPixels;
        int height = started.heightPixels;
        assertEquals(width, query("getWidth"));
        assertEquals(height, query("getHeight"));
        // After the turn to landscape the display width changes, as the next assert confirms, yet
        // getWidth and getHeight must still give the size measured at start.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertNotEquals(width, activity.getResources().getDisplayMetrics().widthPixels);
        assertEquals(width, query("getWidth"));
        assertEquals(height, query("getHeight"));

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The ringer mode is set through the system AudioManager; isRingerModeNormal must be false
        // for VIBRATE and true for NORMAL.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, query("getRingerMode"));
        assertEquals(false, query("isRingerModeNormal"));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, query("getRingerMode"));
        assertEquals(true, query("isRingerModeNormal"));
    }

    @Test
    public void goToSCanvasOpensTheCanvas() throws Exception {
        start();
        query("goToSCanvas");
        // getNextStartedActivity returns the intent the activity started, and its component must
        // name SCanvasActivity.
        assertEquals(SCanvasActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
