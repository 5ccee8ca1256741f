/*
 * Part of the small working replacement for the Samsung S Pen SDK, which no registry serves:
 * SCanvasView calls onInitialized() once, when its canvas is ready.
 */
package com.samsung.spensdk.applistener;

public interface SCanvasInitializeListener {
    void onInitialized();
}
