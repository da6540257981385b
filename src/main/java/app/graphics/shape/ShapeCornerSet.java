package app.graphics.shape;

/**
 * Every instance starts with the same shared static default objects, so replacing an edge must
 * assign a new object rather than change the shared one.
 */
public class ShapeCornerSet
{
	// Fields
	private static final ShapeBase emptyCorner = new ShapeBase();
	private static final PathCorner emptyEdge = new PathCorner();
	private ShapeBase cornerTopLeft = emptyCorner;
	private ShapeBase cornerTopRight = emptyCorner;
	private ShapeBase cornerBottomRight = emptyCorner;
	private ShapeBase cornerBottomLeft = emptyCorner;
	private PathCorner edgeTop = emptyEdge;
	private PathCorner edgeRight = emptyEdge;
	private PathCorner edgeBottom = emptyEdge;
	private PathCorner edgeLeft = emptyEdge;
	
	public PathCorner getEdgeBottom(){
		return edgeBottom;
	}
	public ShapeBase getCornerBottomLeft(){
		return cornerBottomLeft;
	}
	public ShapeBase getCornerBottomRight(){
		return cornerBottomRight;
	}
	public PathCorner getEdgeLeft(){
		return edgeLeft;
	}
	public PathCorner getEdgeRight(){
		return edgeRight;
	}
	public PathCorner getEdgeTop(){
		return edgeTop;
	}
	public ShapeBase getCornerTopLeft(){
		return cornerTopLeft;
	}
	public ShapeBase getCornerTopRight(){
		return cornerTopRight;
	}
	
	/**
	 * Only the top edge can be replaced; the other edges and all corners keep their shared
	 * defaults.
	 */
	public void setEdgeTop(PathCorner edge){
		edgeTop = edge;
	}
}
