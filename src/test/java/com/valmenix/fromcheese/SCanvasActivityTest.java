package com.valmenix.fromcheese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.samsung.spensdk.SCanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SCanvasActivityTest {
    private final File filesDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    private SCanvasActivity activity;
    private SCanvasView canvas;

    private void start() {
        activity = Robolectric.buildActivity(SCanvasActivity.class).setup().get();
        canvas = activity.findViewById(R.id.canvas_view);
    }

    private void writeScreenshot(int color) throws Exception {
        Bitmap screenshot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(filesDir, "screenshot.png"))) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int checked(int groupId) {
        return ((RadioGroup) activity.findViewById(groupId)).getCheckedRadioButtonId();
    }

    /** The setting view that the canvas put into its container. */
    private TextView settingView() {
        ViewGroup container = activity.findViewById(R.id.canvas_container);
        return (TextView) container.getChildAt(container.getChildCount() - 1);
    }

    private void pen(int action, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1;
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0));
    }

    private void placeCloud(int buttonId, float x, float y) {
        click(buttonId);
        pen(MotionEvent.ACTION_DOWN, x, y);
        pen(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void startsWithThePenAndTheScreenshotAsBackground() throws Exception {
        writeScreenshot(Color.RED);
        start();
        assertEquals(R.id.penBtn, checked(R.id.draw_group));
        assertEquals(10, canvas.getCanvasMode());
        assertEquals(View.GONE, settingView().getVisibility());
        Bitmap shown = canvas.getCanvasBitmap(false);
        assertEquals(canvas.getWidth(), shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, canvas.getCanvasBitmap(true).getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void startsWithNoBackgroundWithoutAScreenshot() {
        start();
        assertEquals(Color.TRANSPARENT, canvas.getCanvasBitmap(false).getPixel(5, 5));
    }
}
