/*
 * A scroll view whose header image stretches when the user drags past the top and shrinks back
 * afterwards; the image's layout height is the state that the handlers share. init reads a
 * parallax ratio from a styled attribute and posts updateImageHeight, which records the laid-out
 * height as the collapsed height and derives a full height from the drawable's aspect ratio.
 * setHeaderImage either pins the image at full height or registers the two built-in handlers, and
 * overScrollBy and onTouchEvent then pass each event on to whatever listeners are registered.
 * setHeaderImage has to run before the posted runnable, because updateImageHeight reads imageView.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import app.res.ids.ResourceIds;

import com.elvalio.itelmobiledialer.phonebook.ShowDetailsFragment;

import java.util.ArrayList;

public class ParallaxScrollView extends ScrollView {

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private ImageView imageView;
    private ArrayList<OverScrollListener> overScrollListeners = new ArrayList<>();
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    /**
     * -1 means not measured yet; the first call to updateImageHeight fills both, and later calls
     * leave them alone.
     */
    private int fullHeight = -1, collapsedHeight = -1;

    private OverScrollListener overScrollHandler = new OverScrollListener() {

        @Override
        public boolean onOverScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            // Only touch drags resize the image, and nothing happens once it is already taller
            // than fullHeight.
            if (imageView.getHeight() > fullHeight || !isTouchEvent) return false;
            if (deltaY < 0) {
                // A negative deltaY is a pull past the top, and the image grows by half the drag:
                // a deltaY of -40 adds 20 pixels, capped at fullHeight.
                if (imageView.getHeight() - (deltaY / 2) >= collapsedHeight) {
                    imageView.getLayoutParams().height = imageView.getHeight() - (deltaY / 2) < fullHeight ? imageView.getHeight() - (deltaY / 2) : fullHeight;
                    imageView.requestLayout();
                }
            } else if (imageView.getHeight() > collapsedHeight) {
                // A positive deltaY shrinks the image by the whole delta, down to collapsedHeight,
                // and returning true consumes the scroll so the content stays still while the
                // header shrinks.
                imageView.getLayoutParams().height = imageView.getHeight() - (deltaY) > collapsedHeight ? imageView.getHeight() - (deltaY) : collapsedHeight;
                imageView.requestLayout();
                return true;
            }
            return false;
        }
    };

    private TouchListener touchHandler = new TouchListener() {
        @Override
        public void onTouch(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // When the finger lifts, an image at least collapsedHeight tall animates back to
                // collapsedHeight over 200 ms.
                if ((collapsedHeight - 1) < imageView.getHeight()) {
                    HeightAnimation heightAnim = new HeightAnimation(imageView, collapsedHeight, false);
                    heightAnim.setDuration(200);
                    imageView.startAnimation(heightAnim);
                }
            }
        }
    };

    /**
     * Multiplies the full height; values at or below 1 leave the drawable-derived height
     * unchanged.
     */
    private double parallaxRatio = 1;


    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.secondIds, 0, 0);
            // Index 0 of the styled attribute array, with 1 as the default when the attribute is
            // absent.
            parallaxRatio = a.getFloat(0, 1);
        }


        // Deferred through the view's message queue, so updateImageHeight reads sizes after
        // construction rather than during it.
        post(new Runnable() {
            @Override
            public void run() {
                if (!ShowDetailsFragment.hasNoArgs) updateImageHeight(parallaxRatio);
            }
        });

    }


    public void setHeaderImage(ImageView v) {
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView = v;
        // With args set, the image is fixed at fullHeight and no handlers are registered, so it
        // neither stretches nor snaps back.
        if (ShowDetailsFragment.argsSet) {
            imageView.getLayoutParams().height = fullHeight;
            imageView.requestLayout();
        } else {
            overScrollListeners.add(overScrollHandler);
            touchListeners.add(touchHandler);
        }
    }


    /**
     * Example: a 1000x500 drawable in a 500-pixel-wide image gives viewAspectRatio 2 and
     * fullHeight 250, or 375 with a ratio of 1.5.
     */
    public void updateImageHeight(double parallaxRatio) {
        if (collapsedHeight == -1) {
            collapsedHeight = imageView.getHeight();
            double viewAspectRatio = imageView.getDrawable().getIntrinsicWidth() / (double) imageView.getWidth();
            fullHeight = (int) (imageView.getDrawable().getIntrinsicHeight() / (viewAspectRatio) * (parallaxRatio > 1 ? parallaxRatio : 1));
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every registered touch listener sees the event first, and the ScrollView still handles
        // it afterwards in every case.
        for (int i = 0; i < touchListeners.size(); i++) {
            touchListeners.get(i).onTouch(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

        // Every listener is notified; the scroll is consumed if any of them handled it
        boolean consumed = false;
        for (int i = 0; i < overScrollListeners.size(); i++) {
            consumed = overScrollListeners.get(i).onOverScroll(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) || consumed;
        }

        // super runs only when no listener consumed the delta, so the content does not scroll
        // while the header is resizing.
        return consumed ? consumed : super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
