/*
 * Fits its text to the view on the first draw after each text change. It sets the pixel size to
 * 70% of the height, then shrinks it so the text width stays within 95% of the view width.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class DynamicTextView extends TextView
	{
		private boolean needsTextResize = true;
		
		public DynamicTextView(Context context, AttributeSet set)
		{
			super(context, set);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			if(needsTextResize)
			{
				float newSize = 0.7f * getHeight();
				setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
				
				Rect bounds = new Rect();
				String text = getText().toString();
				getPaint().getTextBounds(text, 0, text.length(), bounds);
				
				int width = bounds.width();
				// Example: height 100 gives size 70. If the text is 300 pixels wide in a 200-pixel
				// view, the size becomes 190/300*70, about 44.3.
				if(width > 0.95f * getWidth()) setTextSize(TypedValue.COMPLEX_UNIT_PX, (0.95f * getWidth() / width) * newSize);
				
				needsTextResize = false;
			}
			
			super.onDraw(canvas);
		}
		
		@Override
		protected void onTextChanged(CharSequence text, int start, int before, int after)
		{
			super.onTextChanged(text, start, before, after);
			
			needsTextResize = true;
		}
	}
