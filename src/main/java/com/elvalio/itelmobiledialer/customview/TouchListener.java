/*
 * Callback that receives each touch event a view forwards to it.
 */
package com.elvalio.itelmobiledialer.customview;

import android.view.MotionEvent;

public interface TouchListener {
    void onTouch(MotionEvent ev);
}
