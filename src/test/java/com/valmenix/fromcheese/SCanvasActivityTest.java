/*
 * Drives SCanvasActivity under Robolectric and checks what its buttons and pen touches do to the
 * SCanvasView. Tests that need a background write a small solid PNG named screenshot.png into the
 * app's external files directory before start(), and the activity is expected to pick it up as the
 * canvas background. Pen touches are built as single stylus pointers and sent to the canvas, which
 * hands them to its SPenTouchListener. Cloud placement is checked by working out where a cloud
 * drawable should land and sampling pixels of the canvas bitmap there.
 */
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
    /**
     * This is resolved once per test instance; both screenshot.png and toShare.png live in this
     * directory.
     */
    private final File filesDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    private SCanvasActivity activity;
    private SCanvasView canvas;

    private void start() {
        activity = Robolectric.buildActivity(SCanvasActivity.class).setup().get();
        canvas = activity.findViewById(R.id.canvas_view);
    }

    private void writeScreenshot(int color) throws Exception {
        // The bitmap is 40 by 30 pixels of one colour. setBackgroundImage stretches it to the
        // canvas, so every background pixel shows that colour whatever the canvas size.
        Bitmap screenshot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(color);
        // The stream is closed before start(), so the activity reads a complete file.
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
        // createSettingView appends its view with addView, so the setting view is the container's
        // last child as long as nothing is added after it.
        return (TextView) container.getChildAt(container.getChildCount() - 1);
    }

    private void pen(int action, float x, float y) {
        // This is a single stylus pointer with pressure 1 and no buttons pressed, so SCanvasView
        // passes it to onTouchPen and never to the button callbacks.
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
        // The cloud button selects a cloud, and a pen down and up at the same point then place it.
        click(buttonId);
        pen(MotionEvent.ACTION_DOWN, x, y);
        pen(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void startsWithThePenAndTheScreenshotAsBackground() throws Exception {
        writeScreenshot(Color.RED);
        start();
        // The pen is active from the start: its radio button is checked and the canvas is in mode
        // 10, the pen mode of SCanvasView.
        assertEquals(R.id.penBtn, checked(R.id.draw_group));
        assertEquals(10, canvas.getCanvasMode());
        assertEquals(View.GONE, settingView().getVisibility());
        // getCanvasBitmap(false) lays the foreground over the background, so the centre shows the
        // red screenshot while the foreground alone is still empty there.
        Bitmap shown = canvas.getCanvasBitmap(false);
        assertEquals(canvas.getWidth(), shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, canvas.getCanvasBitmap(true).getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void startsWithNoBackgroundWithoutAScreenshot() {
        start();
        // With no screenshot file there is no background, and the empty foreground leaves (5, 5)
        // transparent.
        assertEquals(Color.TRANSPARENT, canvas.getCanvasBitmap(false).getPixel(5, 5));
    }

    @Test
    public void penAndEraserSwitchModesAndToggleTheirSettingViews() {
        start();
        // The pen is already active, so clicking it toggles the pen setting view: first shown with
        // the pen title, then hidden.
        click(R.id.penBtn);
        assertEquals(View.VISIBLE, settingView().getVisibility());
        assertEquals(activity.getString(R.string.pen_settings), settingView().getText().toString());
        click(R.id.penBtn);
        assertEquals(View.GONE, settingView().getVisibility());

        // The first eraser click only switches the canvas to mode 11 and leaves the settings
        // hidden. The second click shows the eraser title, and the third hides it again before the
        // loop.
        click(R.id.eraserBtn);
        assertEquals(11, canvas.getCanvasMode());
        assertEquals(View.GONE, settingView().getVisibility());
        click(R.id.eraserBtn);
        assertEquals(View.VISIBLE, settingView().getVisibility());
        assertEquals(activity.getString(R.string.eraser_settings), settingView().getText().toString());
        click(R.id.eraserBtn);

        // With a cloud picked, clicking either tool sets that tool's mode, unchecks the cloud
        // group (-1 means no button is checked) and keeps the settings hidden.
        for (int[] toolAndMode : new int[][] {{R.id.penBtn, 10}, {R.id.eraserBtn, 11}}) {
            click(R.id.cloud2Btn);
            click(toolAndMode[0]);
            assertEquals(toolAndMode[1], canvas.getCanvasMode());
            assertEquals(-1, checked(R.id.cloud_group));
            assertEquals(View.GONE, settingView().getVisibility());
        }
    }

    @Test
    public void clearAllEmptiesTheCanvas() {
        start();
        placeCloud(R.id.cloud1Btn, 100, 150);
        // A placed cloud1 covers (100, 150) with nonzero alpha, and clearAll must take that pixel
        // back to transparent.
        assertTrue(Color.alpha(canvas.getCanvasBitmap(true).getPixel(100, 150)) > 0);
        click(R.id.clearallBtn);
        assertEquals(Color.TRANSPARENT, canvas.getCanvasBitmap(true).getPixel(100, 150));
    }

    @Test
    public void shareSavesTheWholeCanvasAndSendsIt() throws Exception {
        writeScreenshot(Color.RED);
        start();
        placeCloud(R.id.cloud1Btn, 100, 150);
        File shared = new File(filesDir, "toShare.png");
        // A file that is not an image already sits at the share path, so the decode below succeeds
        // only if sharing overwrote it.
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write("an older file".getBytes());
        }
        click(R.id.shareBtn);

        // The saved PNG must have the canvas size, the red background at (5, 5) away from the
        // cloud, and the foreground's colour where the cloud lies.
        Bitmap saved = BitmapFactory.decodeFile(shared.getPath());
        assertEquals(canvas.getWidth(), saved.getWidth());
        assertEquals(canvas.getHeight(), saved.getHeight());
        assertEquals(Color.RED, saved.getPixel(5, 5));
        assertEquals(canvas.getCanvasBitmap(true).getPixel(100, 150), saved.getPixel(100, 150));

        // The share button must start a chooser that wraps an ACTION_SEND of image/png, whose
        // stream is the file Uri of toShare.png.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // With the file deleted, calling shareImage on its own must start no activity.
        assertTrue(shared.delete());
        activity.shareImage();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backFinishes() {
        start();
        click(R.id.backBtn);
        assertTrue(activity.isFinishing());
    }

    /** Checks that the cloud drawable lies at 0.75 of its size with the anchor (fractions) on (x, y). */
    private void assertCloudAt(int drawable, float anchorX, float anchorY, int x, int y) {
        // The drawable is loaded at its own size, and the canvas is expected to draw it at 0.75 of
        // that. For example, a 200 by 100 drawable is drawn at 150 by 75, and anchor (0.25, 0.879)
        // at (150, 150) puts left at 150 - 37.5 = 112.5 and top at 150 - 65.925 = 84.075.
        Bitmap cloud = BitmapFactory.decodeResource(activity.getResources(), drawable);
        float width = cloud.getWidth() * 0.75f;
        float height = cloud.getHeight() * 0.75f;
        float left = x - anchorX * width;
        float top = y - anchorY * height;
        Bitmap shown = canvas.getCanvasBitmap(true);
        // The inner checks sample 2 pixels inside two opposite corners and compare them with the
        // drawable's (0, 0) pixel, so they rely on the drawable having that colour near both
        // corners.
        int color = cloud.getPixel(0, 0);
        assertEquals(color, shown.getPixel((int) left + 2, (int) top + 2));
        assertEquals(color, shown.getPixel((int) (left + width) - 2, (int) (top + height) - 2));
        // Points 2 pixels outside each edge, on the lines through (x, y), must stay transparent,
        // which pins the drawn rect to within about 2 pixels.
        assertEquals(Color.TRANSPARENT, shown.getPixel((int) left - 2, y));
        assertEquals(Color.TRANSPARENT, shown.getPixel((int) (left + width) + 2, y));
        assertEquals(Color.TRANSPARENT, shown.getPixel(x, (int) top - 2));
        assertEquals(Color.TRANSPARENT, shown.getPixel(x, (int) (top + height) + 2));
    }

    @Test
    public void cloudsArePlacedByTheirAnchorOnThePenLift() {
        start();
        // Picking a cloud unchecks the tool group. The pen down and move must not draw, so (150,
        // 150) stays transparent until the pen lifts.
        click(R.id.cloud1Btn);
        assertEquals(-1, checked(R.id.draw_group));
        pen(MotionEvent.ACTION_DOWN, 150, 150);
        pen(MotionEvent.ACTION_MOVE, 160, 150);
        assertEquals(Color.TRANSPARENT, canvas.getCanvasBitmap(true).getPixel(150, 150));
        // On the lift, the cloud lands anchored at the lift point, the cloud group is cleared and
        // the pen is checked again.
        pen(MotionEvent.ACTION_UP, 150, 150);
        assertCloudAt(R.drawable.cloud1, 0.25f, 0.879f, 150, 150);
        assertEquals(-1, checked(R.id.cloud_group));
        assertEquals(R.id.penBtn, checked(R.id.draw_group));

        click(R.id.clearallBtn);
        placeCloud(R.id.cloud1mirrorBtn, 150, 150);
        // Mirrored clouds reflect the horizontal anchor, so 1 - 0.25 = 0.75 here and 1 - 0.03 =
        // 0.97 below, while the vertical anchor stays the same.
        assertCloudAt(R.drawable.cloud1_mirror, 0.75f, 0.879f, 150, 150);

        // Here the eraser is active before the cloud is picked, and the eraser rather than the pen
        // is checked after placement.
        click(R.id.eraserBtn);
        click(R.id.clearallBtn);
        placeCloud(R.id.cloud2Btn, 150, 150);
        assertCloudAt(R.drawable.cloud2, 0.03f, 0.91f, 150, 150);
        assertEquals(R.id.eraserBtn, checked(R.id.draw_group));

        click(R.id.clearallBtn);
        placeCloud(R.id.cloud2mirrorBtn, 150, 150);
        assertCloudAt(R.drawable.cloud2_mirror, 0.97f, 0.91f, 150, 150);
    }
}
