package gpc.jgpc;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Java polygon clipper, used when the native jwgpc library is not found. The clip is done by
 * java.awt.geom.Area; input contours are read with the even-odd rule.
 */
public class jgpc {
	/**
	 * In GPC's order, because jwgpc hands the ordinal to the native library.
	 */
	public enum gpc_op {
		GPC_DIFF, GPC_INT, GPC_XOR, GPC_UNION
	}

	private static Area getPolyAsArea(gpc_polygon pPoly) {
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (int i = 0; i < pPoly.num_contours; i++) {
			for (int idxVtx = 0; idxVtx < pPoly.contour[i].num_vertices; idxVtx++) {
				gpc_vertex v = pPoly.contour[i].vertex[idxVtx];
				if (idxVtx == 0)
					path.moveTo(v.x, v.y);
				else
					path.lineTo(v.x, v.y);
			}
			path.closePath();
		}
		return new Area(path);
	}

	/**
	 * Fills result with the contours of subject op clip; GPC_DIFF is subject minus clip. Holes come
	 * back with hole set to 1.
	 */
	public static void gpc_polygon_clip(gpc_op op, gpc_polygon subject, gpc_polygon clip, gpc_polygon result) {
		Area area = getPolyAsArea(subject);
		switch (op) {
		case GPC_DIFF: area.subtract(getPolyAsArea(clip)); break;
		case GPC_INT: area.intersect(getPolyAsArea(clip)); break;
		case GPC_XOR: area.exclusiveOr(getPolyAsArea(clip)); break;
		case GPC_UNION: area.add(getPolyAsArea(clip)); break;
		}

		List<List<gpc_vertex>> contours = new LinkedList<List<gpc_vertex>>();
		double[] coords = new double[6];
		for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
			int segment = it.currentSegment(coords);
			if (segment == PathIterator.SEG_MOVETO)
				contours.add(new LinkedList<gpc_vertex>());
			if (segment == PathIterator.SEG_MOVETO || segment == PathIterator.SEG_LINETO)
				contours.get(contours.size() - 1).add(new gpc_vertex(coords[0], coords[1]));
		}

		result.num_contours = contours.size();
		result.hole = new int[result.num_contours];
		result.contour = new gpc_vertex_list[result.num_contours];
		for (int i = 0; i < result.num_contours; i++) {
			result.contour[i] = new gpc_vertex_list();
			result.contour[i].vertex = contours.get(i).toArray(new gpc_vertex[0]);
			result.contour[i].num_vertices = result.contour[i].vertex.length;
			// Area turns outer contours clockwise and holes counter-clockwise.
			double signedArea = 0;
			for (int idxVtx = 0; idxVtx < result.contour[i].num_vertices; idxVtx++) {
				gpc_vertex a = result.contour[i].vertex[idxVtx];
				gpc_vertex b = result.contour[i].vertex[(idxVtx + 1) % result.contour[i].num_vertices];
				signedArea += a.x * b.y - b.x * a.y;
			}
			result.hole[i] = signedArea > 0 ? 1 : 0;
		}
	}
}
