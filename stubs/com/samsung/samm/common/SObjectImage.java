/*
 * Part of the small working replacement for the Samsung S Pen SDK, which no registry serves:
 * an image and the rect it is drawn into when SCanvasView inserts it.
 */
package com.samsung.samm.common;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class SObjectImage {
    private final RectF mRect = new RectF();
    private Bitmap mImageBitmap;

    public void setRect(RectF rect) {
        mRect.set(rect);
    }

    public RectF getRect() {
        return mRect;
    }

    public void setImageBitmap(Bitmap bitmap) {
        mImageBitmap = bitmap;
    }

    public Bitmap getImageBitmap() {
        return mImageBitmap;
    }
}
