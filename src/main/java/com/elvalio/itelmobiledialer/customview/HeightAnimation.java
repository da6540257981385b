package com.elvalio.itelmobiledialer.customview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates layout height from the view's height at construction time to targetHeight.
 */
public class HeightAnimation extends Animation {
    View view;
    int targetHeight;
    int heightDelta;
    int startHeight;

    protected HeightAnimation(View view, int targetHeight, boolean wrapBefore) {
        // Set the view that we need to modify
        this.view = view;
        // The new height of the view after the transformation
        this.targetHeight = targetHeight;

        // We use the current height as the start position
        startHeight = view.getHeight();

        heightDelta = this.targetHeight - startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation trans) {
        // Time 0 yields startHeight and time 1 yields targetHeight. For example, 400 to 300 at 0.5
        // gives 350.
        int newHeight = (int) (targetHeight - (heightDelta * (1 - interpolatedTime)));

        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
