/*
 * Small working replacement for the Samsung S Pen SDK's canvas view, which no registry serves. It
 * has only the members that SCanvasActivity calls and does their work itself: a background image
 * under a foreground layer that pen strokes draw on, the eraser clears, inserted images are drawn
 * into and clearAll empties; touches handed to the SPenTouchListener by tool type; and a setting
 * view, made from the caller's layout, that shows the pen or eraser settings title.
 */
package com.samsung.spensdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.samm.common.SObjectImage;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

import java.util.HashMap;

public class SCanvasView extends View {
    private static final int MODE_PEN = 10;
    private static final int MODE_ERASER = 11;
    private static final int SETTING_VIEW_PEN = 1;

    private SCanvasInitializeListener mInitializeListener;
    private SPenTouchListener mSPenTouchListener;
    private int mCanvasMode = MODE_PEN;
    private boolean mDrawable = true;

    private Bitmap mBackground;
    private Bitmap mForeground;
    private Canvas mForegroundCanvas;
    private final Paint mPenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mStroking;
    private float mLastX;
    private float mLastY;
    private boolean mButtonPressed;

    private TextView mSettingView;
    private HashMap<String, Integer> mSettingResources;
    private int mShownSettingView;

    public SCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPenPaint.setColor(Color.BLACK);
        mPenPaint.setStrokeWidth(4);
        mPenPaint.setStrokeCap(Paint.Cap.ROUND);
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraserPaint.setStrokeWidth(24);
        mEraserPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setSCanvasInitializeListener(SCanvasInitializeListener listener) {
        mInitializeListener = listener;
    }

    public void setSPenTouchListener(SPenTouchListener listener) {
        mSPenTouchListener = listener;
    }

    /** The canvas is made when the view first gets a size; the listener then hears of it once. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mForeground != null || w <= 0 || h <= 0)
            return;
        mForeground = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mForegroundCanvas = new Canvas(mForeground);
        if (mInitializeListener != null)
            mInitializeListener.onInitialized();
    }

    public int getCanvasMode() {
        return mCanvasMode;
    }

    public void setCanvasMode(int mode) {
        mCanvasMode = mode;
    }

    public void setDrawable(boolean drawable) {
        mDrawable = drawable;
    }

    /** This canvas always shows at its own size, so there is no zoom to turn on or off. */
    public void setCanvasZoomEnable(boolean enable) {
    }

    /**
     * Puts the setting view, made from the layout under "R.layout.mspinner", hidden into the
     * container. The titles come from the map's "R.string.pen_settings" and
     * "R.string.eraser_settings".
     */
    public void createSettingView(ViewGroup container, HashMap<String, Integer> resourceMap,
            HashMap<String, String> stringMap) {
        mSettingResources = resourceMap;
        mSettingView = (TextView) LayoutInflater.from(getContext())
                .inflate(resourceMap.get("R.layout.mspinner"), container, false);
        mSettingView.setVisibility(GONE);
        container.addView(mSettingView);
    }

    /** Shows the pen (1) or eraser (2) setting view, or hides it when that one already shows. */
    public void toggleShowSettingView(int which) {
        if (mShownSettingView == which) {
            mSettingView.setVisibility(GONE);
            mShownSettingView = 0;
            return;
        }
        mSettingView.setText(mSettingResources.get(
                which == SETTING_VIEW_PEN ? "R.string.pen_settings" : "R.string.eraser_settings"));
        mSettingView.setVisibility(VISIBLE);
        mShownSettingView = which;
    }

    /**
     * undoable is ignored and this stub keeps no undo history, unlike the S Pen SDK, where the
     * flag lets the clearing be undone.
     */
    public void clearAll(boolean undoable) {
        mForeground.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /** Keeps the image shown under the foreground, stretched to the canvas; null shows none. */
    public void setBackgroundImage(Bitmap background) {
        mBackground = background == null ? null
                : Bitmap.createScaledBitmap(background, mForeground.getWidth(), mForeground.getHeight(), true);
        invalidate();
    }

    /** Draws the object's image into its rect on the foreground; false when it has no image. */
    public boolean insertSAMMImage(SObjectImage image, boolean undoable) {
        Bitmap bitmap = image.getImageBitmap();
        RectF rect = image.getRect();
        if (bitmap == null || rect.width() < 1 || rect.height() < 1)
            return false;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(rect.width()), Math.round(rect.height()), true);
        mForegroundCanvas.drawBitmap(scaled, rect.left, rect.top, null);
        invalidate();
        return true;
    }

    /**
     * A new bitmap of the canvas: the foreground over the background, which is left out when
     * onlyForeground. The layers are laid over each other pixel by pixel (source over).
     */
    public Bitmap getCanvasBitmap(boolean onlyForeground) {
        int width = mForeground.getWidth();
        int height = mForeground.getHeight();
        int[] pixels = new int[width * height];
        int[] foreground = new int[width * height];
        if (!onlyForeground && mBackground != null)
            mBackground.getPixels(pixels, 0, width, 0, 0, width, height);
        mForeground.getPixels(foreground, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = sourceOver(foreground[i], pixels[i]);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int sourceOver(int src, int dst) {
        int srcAlpha = Color.alpha(src);
        int dstWeight = Color.alpha(dst) * (255 - srcAlpha) / 255;
        int alpha = srcAlpha + dstWeight;
        if (alpha == 0)
            return Color.TRANSPARENT;
        return Color.argb(alpha,
                (Color.red(src) * srcAlpha + Color.red(dst) * dstWeight) / alpha,
                (Color.green(src) * srcAlpha + Color.green(dst) * dstWeight) / alpha,
                (Color.blue(src) * srcAlpha + Color.blue(dst) * dstWeight) / alpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBackground != null)
            canvas.drawBitmap(mBackground, 0, 0, null);
        if (mForeground != null)
            canvas.drawBitmap(mForeground, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSPenTouchListener != null && handToListener(event))
            return true;
        if (mForeground == null)
            return true;

        float x = event.getX();
        float y = event.getY();
        Paint paint = mCanvasMode == MODE_ERASER ? mEraserPaint : mPenPaint;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStroking = mDrawable;
                if (mStroking)
                    mForegroundCanvas.drawPoint(x, y, paint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mStroking)
                    mForegroundCanvas.drawLine(mLastX, mLastY, x, y, paint);
                mStroking &= event.getActionMasked() == MotionEvent.ACTION_MOVE;
                break;
            default:
                mStroking = false;
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }

    /** Hands the touch to the listener by tool type; true when the listener consumed it. */
    private boolean handToListener(MotionEvent event) {
        boolean pressed = (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
        if (pressed != mButtonPressed) {
            mButtonPressed = pressed;
            if (pressed)
                mSPenTouchListener.onTouchButtonDown(this, event);
            else
                mSPenTouchListener.onTouchButtonUp(this, event);
        }
        switch (event.getToolType(0)) {
            case MotionEvent.TOOL_TYPE_STYLUS:
                return mSPenTouchListener.onTouchPen(this, event);
            case MotionEvent.TOOL_TYPE_ERASER:
                return mSPenTouchListener.onTouchPenEraser(this, event);
            default:
                return mSPenTouchListener.onTouchFinger(this, event);
        }
    }
}
