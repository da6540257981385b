/*
 * Clips the canvas to a rounded rectangle the size of the view, then lets ImageView draw, so the
 * image shows with rounded corners that scale with the view.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Path path = new Path();
        RectF rect = new RectF(0,0,getWidth(),getHeight());
        Log.d("Image height and width",getHeight()+" "+getWidth());
        // The x radius is a quarter of the height and the y radius about 0.347 of the width; a
        // 200x100 view gets rx 25 and ry about 69.4.
        path.addRoundRect( rect, getHeight()*0.25f,getWidth()*0.3472222f, Path.Direction.CW);

        canvas.clipPath(path);

        super.onDraw(canvas);
    }
}
