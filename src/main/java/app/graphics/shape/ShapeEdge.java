/*
 * Edge that adds one straight line, ending at (x, 0), to a ShapePath.
 */
package app.graphics.shape;

public class ShapeEdge
{
	public void addEdge(float x, float y, ShapePath shapePath)
	{
		shapePath.lineTo(x, 0);
	}
}
