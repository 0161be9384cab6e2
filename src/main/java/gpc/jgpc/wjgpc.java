/*
 * Implements IGpc on top of the inherited gpc_polygon_clip. It converts both contour lists into
 * gpc_polygon objects, runs the clip into an empty gpc_polygon, and converts the result back into
 * linked lists of points.
 */
package gpc.jgpc;

import gpc.IGpc;

import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

public class wjgpc extends jgpc implements IGpc {
	
	/**
	 * Copies every point into a fresh gpc_vertex and gives each contour hole flag 0.
	 */
	private gpc_polygon getPolygonAsGpcPoly(List<List<Point2D.Double>> pPoly)
	{
		gpc_polygon p = new gpc_polygon();
		p.num_contours = pPoly.size();
		p.hole = new int[p.num_contours];
		p.contour = new gpc_vertex_list[p.num_contours];
		for (int i = 0; i < p.num_contours; i++) {
			p.contour[i] = new gpc_vertex_list();
			p.contour[i].num_vertices = pPoly.get(i).size();
			p.hole[i] = 0;
			p.contour[i].vertex = new gpc_vertex[p.contour[i].num_vertices];
			int idxVtx = 0;
			for (idxVtx = 0; idxVtx < p.contour[i].num_vertices; idxVtx++) {
				p.contour[i].vertex[idxVtx] = new gpc_vertex();
				p.contour[i].vertex[idxVtx].x = pPoly.get(i).get(idxVtx).x;
				p.contour[i].vertex[idxVtx].y = pPoly.get(i).get(idxVtx).y;
			}
		}
		return p;
	}

	public List<List<Point2D.Double>> GpcPolygonClip2(gpc_op pOp,
			List<List<Point2D.Double>> pLlllPoly1,
			List<List<Point2D.Double>> pLlllPoly2) {
		gpc_polygon p = new gpc_polygon();
		gpc_polygon_clip(pOp, getPolygonAsGpcPoly(pLlllPoly1), getPolygonAsGpcPoly(pLlllPoly2), p);
		List<List<Point2D.Double>> out = new LinkedList<List<Point2D.Double>>();

		// Output hole flags in p.hole are not read; each result contour becomes one list of points
		// in vertex order.
		for (int i = 0; i < p.num_contours; i++) {
			List<Point2D.Double> tmp = new LinkedList<Point2D.Double>();
			for (int idxVtx = 0; idxVtx < p.contour[i].num_vertices; idxVtx++) {
				tmp.add(new Point2D.Double(p.contour[i].vertex[idxVtx].x,
						p.contour[i].vertex[idxVtx].y));
			}
			out.add(tmp);
		}
		return out;
	}
}
