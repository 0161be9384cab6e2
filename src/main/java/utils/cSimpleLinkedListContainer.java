/*
 * Holds a list of point lists together with a width, both stored as given in public fields.
 */
package utils;

import java.awt.geom.Point2D;
import java.util.List;

public class cSimpleLinkedListContainer {
	public List<List<Point2D.Double>> polynom;
	public Double realWidth;

	public cSimpleLinkedListContainer(List<List<Point2D.Double>> pPol, Double pRealWidth) {
		realWidth = pRealWidth;
		polynom = pPol;
	}
}
