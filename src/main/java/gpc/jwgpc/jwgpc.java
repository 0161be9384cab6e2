/*
 * Bridges polygon clipping to native code. Point-list polygons are flattened into one x,y array
 * per contour and passed with an operation code to a native clip routine. The returned arrays are
 * then rebuilt as point lists.
 */
package gpc.jwgpc;

import gpc.IGpc;
import gpc.jgpc.jgpc;

import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

public class jwgpc implements IGpc {
    native private double jwgpc_test(double[] arr);

    native private double[][] jwgpc_testReverse(double[][] arr);

    native private double[][] jwgpc_polygon_clip(int op, double[][] poly1, double[][] poly2);

    public double GetTest(double[] arr) {
        return jwgpc_test(arr);
    }

    public double[][] GetTestReverse(double[][] arr)
    {
        return jwgpc_testReverse(arr);
    }

    public double[][] GpcPolygonClip(jgpc.gpc_op op, double[][] poly1, double[][] poly2) {
        // The native side receives the enum ordinal, so reordering the jgpc.gpc_op constants
        // changes which operation runs.
        return jwgpc_polygon_clip(op.ordinal(), poly1, poly2);
    }

    private double[][] getPolygonAsArray(List<List<Point2D.Double>> pPoly) {
        double[][] ret = new double[0][0];
        LinkedList<double[]> tmp = new LinkedList<>();

        for (List<Point2D.Double> contour : pPoly) {
            double[] con = new double[2 * contour.size()];
            int i = 0;
            for (Point2D.Double val : contour) {
                con[i++] = val.x;
                con[i++] = val.y;
            }

            tmp.add(con);
        }

        // Passing an empty array makes toArray allocate one sized to the contour count.
        return tmp.toArray(ret);
    }

    public List<List<Point2D.Double>> GpcPolygonClip2(jgpc.gpc_op op, List<List<Point2D.Double>> poly1, List<List<Point2D.Double>> poly2) {
        double[][] aOut = GpcPolygonClip(op, getPolygonAsArray(poly1), getPolygonAsArray(poly2));
        List<List<Point2D.Double>> out = new LinkedList<>();
        for (double[] contour : aOut) {
            // Values alternate x and y, so {1, 2, 3, 4} becomes (1, 2) then (3, 4). Java's
            // left-to-right evaluation of the two jj++ keeps x first.
            int currnContourVertices = contour.length / 2;
            List<Point2D.Double> tmp = new LinkedList<>();
            int jj = 0;

            for (int j = 0; j < currnContourVertices; j++) {
                tmp.add(new Point2D.Double(contour[jj++], contour[jj++]));
            }

            out.add(tmp);
        }

        return out;
    }
}
