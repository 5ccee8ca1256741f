package com.valmenix.fromcheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The player jobs, run on both player activities, whose code is the same. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        return Arrays.asList(new Object[][] {{CustomPlayerActivity.class}, {CustomPlayerNativeActivity.class}});
    }

    private final Class<? extends Activity> activityClass;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerActivityTest(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    private void start() {
        controller = Robolectric.buildActivity(activityClass).setup();
        activity = controller.get();
    }

    private View playerView() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What reached the Unity stand-in, read from its log. */
    private static List<String> playerCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
            calls.add(item.msg);
        return calls;
    }

    private boolean fullScreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void startsFullScreenWithTheFocusedPlayerView() {
        start();
        assertTrue(fullScreen());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(playerView().isFocused());
        assertEquals("init(1, false)", playerCalls().get(0));
        if (activityClass == CustomPlayerNativeActivity.class)
            assertEquals(PixelFormat.RGB_565, activity.getWindow().getAttributes().format);
    }
}
