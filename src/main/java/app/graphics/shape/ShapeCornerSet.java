/*
 * Holds the four corners and four edges of a shape. Each starts pointing at one shared static
 * empty ShapeBase or ShapeEdge, so all default corners are the same object and no getter returns
 * null unless setEdgeTop is given null. Only the top edge has a setter.
 */
package app.graphics.shape;

public class ShapeCornerSet
{
	// Fields
	private static final ShapeBase emptyCorner = new ShapeBase();
	private static final ShapeEdge emptyEdge = new ShapeEdge();
	private ShapeBase cornerTopLeft = emptyCorner;
	private ShapeBase cornerTopRight = emptyCorner;
	private ShapeBase cornerBottomRight = emptyCorner;
	private ShapeBase cornerBottomLeft = emptyCorner;
	private ShapeEdge edgeTop = emptyEdge;
	private ShapeEdge edgeRight = emptyEdge;
	private ShapeEdge edgeBottom = emptyEdge;
	private ShapeEdge edgeLeft = emptyEdge;
	
	public ShapeEdge getEdgeBottom(){
		return edgeBottom;
	}
	public ShapeBase getCornerBottomLeft(){
		return cornerBottomLeft;
	}
	public ShapeBase getCornerBottomRight(){
		return cornerBottomRight;
	}
	public ShapeEdge getEdgeLeft(){
		return edgeLeft;
	}
	public ShapeEdge getEdgeRight(){
		return edgeRight;
	}
	public ShapeEdge getEdgeTop(){
		return edgeTop;
	}
	public ShapeBase getCornerTopLeft(){
		return cornerTopLeft;
	}
	public ShapeBase getCornerTopRight(){
		return cornerTopRight;
	}
	
	public void setEdgeTop(ShapeEdge edge){
		edgeTop = edge;
	}
}
