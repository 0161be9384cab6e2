/*
 * Clips or combines two polygons, each a list of point contours, according to a gpc_op.
 */
package gpc;

import gpc.jgpc.jgpc;

import java.awt.geom.Point2D;
import java.util.List;

public interface IGpc {
    List<List<Point2D.Double>> GpcPolygonClip2(jgpc.gpc_op pOp,
            List<List<Point2D.Double>> pLlllPoly1,
            List<List<Point2D.Double>> pLlllPoly2);
}
