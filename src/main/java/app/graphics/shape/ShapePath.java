/*
 * Records line and arc segments with a running current point, then replays them onto an android
 * Path. moveTo sets the start and current point and discards every recorded segment, so it must
 * come before the segments to keep; lineTo and addArc append one and move the current point to its
 * end. applyPath replays segments in the order added, each mapping the path back through the
 * inverse of the given matrix, appending itself in untransformed coordinates, then mapping it
 * forward again.
 */
package app.graphics.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class ShapePath {
	private final List<PathSegment> segments = new ArrayList<PathSegment>();
	public float startX = 0;
	public float startY = 0;
	public float currentX = 0;
	public float currentY = 0;
	
	public ShapePath()
	{
		segments.clear();
	}
	
	public void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle)
	{
		ArcSegment arcSegment = new ArcSegment(left, top, right, bottom);
		arcSegment.startAngle = startAngle;
		arcSegment.sweepAngle = sweepAngle;
		segments.add(arcSegment);
		
		// The current point becomes the arc's end on the ellipse inscribed in the rect. Example:
		// rect 0,0,100,100 with start 0 and sweep 90 ends at 90 degrees, so currentX = 50 * 0 + 50
		// = 50 and currentY = 50 * 1 + 50 = 100.
		double endAngle = Math.toRadians((startAngle + sweepAngle));
		currentX = ((right - left) / 2 * ((float)Math.cos(endAngle))) + (0.5f * (left + right));
		currentY = ((bottom - top) / 2 * ((float)Math.sin(endAngle))) + (0.5f * (top + bottom));
	}
	
	public void applyPath(Matrix matrix, Path path)
	{
		int size = segments.size();
		for (int i=0; i < size; i++)
		{
			segments.get(i).applyTo(matrix, path);
		}
	}
	
	public void lineTo(float x, float y)
	{
		LineSegment lineSegment = new LineSegment();
		lineSegment.pointX = x;
		lineSegment.pointY = y;
		segments.add(lineSegment);
		
		currentX = x;
		currentY = y;
	}
	
	public void moveTo(float x,float y)
	{
		startX = x;
		startY = y;
		currentX = x;
		currentY = y;
		segments.clear();
	}
	
	public static class ArcSegment extends PathSegment
	{
		public float left;
		public float top;
		public float right;
		public float bottom;
		public float startAngle;
		public float sweepAngle;
		
		/**
		 * One rect shared by all arc segments, refilled before each arcTo.
		 */
		private static final RectF tempRect = new RectF();
		public ArcSegment(float left, float top, float right, float bottom)
		{
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
		
		@Override
		public void applyTo(Matrix transform, Path path)
		{
			Matrix inverse = this.matrix;
			transform.invert(inverse);
			path.transform(inverse);
			tempRect.set(left, top, right, bottom);
			path.arcTo(tempRect, startAngle, sweepAngle, false);
			path.transform(transform);
		}
	}
	
	public static class LineSegment extends PathSegment
	{
		private float pointX;
		private float pointY;
	
		@Override
		public void applyTo(Matrix transform, Path path)
		{
			Matrix inverse = this.matrix;
			transform.invert(inverse);
			path.transform(inverse);
			path.lineTo(pointX, pointY);
			path.transform(transform);
		}
	}
	
	public abstract static class PathSegment
	{
		/**
		 * Per-segment scratch matrix that applyTo overwrites with the inverse of the transform on
		 * each call.
		 */
		protected final Matrix matrix = new Matrix();
		public abstract void applyTo(Matrix ctm, Path path);
		
	}
	
}
