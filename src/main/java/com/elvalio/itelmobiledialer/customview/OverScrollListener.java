/*
 * Callback that receives a scroll view's over-scroll arguments and returns true when it has
 * consumed the over-scroll.
 */
package com.elvalio.itelmobiledialer.customview;

public interface OverScrollListener {
    boolean onOverScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
}
