/*
 * Empty class used by ShapeCornerSet as the type of each corner.
 */
package app.graphics.shape;

public class ShapeBase
{
}
