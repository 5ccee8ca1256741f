/*
 * Part of the small working replacement for the Samsung S Pen SDK, which no registry serves:
 * SCanvasView hands each touch here by tool type. A touch method that returns true consumes the
 * event, and the canvas then neither draws nor erases with it.
 */
package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

public interface SPenTouchListener {
    boolean onTouchPen(View v, MotionEvent event);

    boolean onTouchPenEraser(View v, MotionEvent event);

    boolean onTouchFinger(View v, MotionEvent event);

    void onTouchButtonDown(View v, MotionEvent event);

    void onTouchButtonUp(View v, MotionEvent event);
}
