/*
 * Tests wjgpc.GpcPolygonClip2 on axis-aligned squares, each passed as a polygon with one contour.
 * Results are compared as vertex sets, so the starting vertex and the winding direction do not
 * matter.
 */
package gpc.jgpc;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class jgpcTest {

	/**
	 * Corners run from (pX,pY) through x, then y: square(1,1,2) gives (1,1),(3,1),(3,3),(1,3).
	 */
	static List<List<Point2D.Double>> square(double pX, double pY, double pSize) {
		return List.of(List.of(new Point2D.Double(pX, pY), new Point2D.Double(pX + pSize, pY),
				new Point2D.Double(pX + pSize, pY + pSize), new Point2D.Double(pX, pY + pSize)));
	}

	@Test
	void unionOfOverlappingSquaresIsOneContourOfTheJoinedOutline() {
		List<List<Point2D.Double>> res = new wjgpc().GpcPolygonClip2(jgpc.gpc_op.GPC_UNION, square(0, 0, 2), square(1, 1, 2));
		assertEquals(1, res.size());
		assertEquals(Set.of(new Point2D.Double(0, 0), new Point2D.Double(2, 0), new Point2D.Double(2, 1),
				new Point2D.Double(3, 1), new Point2D.Double(3, 3), new Point2D.Double(1, 3),
				new Point2D.Double(1, 2), new Point2D.Double(0, 2)), new HashSet<>(res.get(0)));
		// The set comparison would hide repeated vertices, so the count pins the outline to
		// exactly eight corners.
		assertEquals(8, res.get(0).size());
	}

	@Test
	void differenceOfSquareAndInnerSquareIsTheRing() {
		wjgpc clipper = new wjgpc();
		List<List<Point2D.Double>> res = clipper.GpcPolygonClip2(jgpc.gpc_op.GPC_DIFF, square(0, 0, 10), square(2, 2, 6));
		// The ring comes back as two contours, the outer square and the inner hole.
		assertEquals(2, res.size());
		assertTrue(res.stream().anyMatch(c -> new HashSet<>(c).equals(new HashSet<>(square(0, 0, 10).get(0)))));
		assertTrue(res.stream().anyMatch(c -> new HashSet<>(c).equals(new HashSet<>(square(2, 2, 6).get(0)))));

		// fed back in, the ring keeps its hole: a square over the hole only leaves the hole's part
		List<List<Point2D.Double>> inHole = clipper.GpcPolygonClip2(jgpc.gpc_op.GPC_DIFF, square(3, 3, 2), res);
		assertEquals(Set.copyOf(square(3, 3, 2).get(0)), new HashSet<>(inHole.get(0)));
		// The square spans 0.5 to 1.5, which lies wholly in the ring's solid band between 0 and 2,
		// so nothing remains.
		assertTrue(clipper.GpcPolygonClip2(jgpc.gpc_op.GPC_DIFF, square(0.5, 0.5, 1), res).isEmpty());
	}
}
