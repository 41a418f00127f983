/*
 * Contract for a touch handler that takes motion events and reports gestures to one listener.
 */
package com.dq.itopic.view.gallery;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);
}
