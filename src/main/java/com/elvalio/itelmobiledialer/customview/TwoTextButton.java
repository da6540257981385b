/*
 * A button that draws two strings on one baseline, a large first text and a smaller second one,
 * both read from a styled attribute array. Each onDraw rebuilds the paints and positions from the
 * current size. Those are static fields, so every instance shares them and each draw overwrites
 * them.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import app.res.ids.ResourceIds;

public class TwoTextButton extends Button {
	private String firstText, secondText;
	private static int firstX, secondX, baselineY;
	private static TextPaint primaryPaint, secondaryPaint;
	public TwoTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.thirdIds, 0, 0);
 
        firstText = a.getString(0);
        secondText = a.getString(1);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);		
		int w = this.getWidth();
		int h = this.getHeight();
		
		primaryPaint = new TextPaint();
		primaryPaint.setAntiAlias(true);
		// Text size follows the view: a 100-pixel-tall button gets 60-pixel primary text and
		// 30-pixel secondary text.
		primaryPaint.setTextSize(0.6f*h);
		primaryPaint.setColor(0xFF000000);		
		primaryPaint.setTextAlign(Paint.Align.LEFT);
		
		secondaryPaint = new TextPaint(primaryPaint);
		secondaryPaint.setTextSize(0.6f*h/2);
		
		// The widths of "2 " and "ABC" give a sample text width, and a third of the space left
		// over becomes the left offset.
		firstX = (int)(w - (primaryPaint.measureText("2 ")) - (secondaryPaint.measureText("ABC")))/3;
		secondX = (int)(firstX + primaryPaint.measureText("2 "));
		Rect digitBounds = new Rect();
		primaryPaint.getTextBounds("2", 0, 1, digitBounds);
		int height = digitBounds.height();
		// Centers the digit's bounding height vertically: a height of 100 and a digit height of 40
		// give a baseline of 70.
		baselineY = (h + height) / 2;
		
        canvas.drawText(firstText, firstX, baselineY, primaryPaint);        
        canvas.drawText(secondText, secondX, baselineY, secondaryPaint);
	}
}
