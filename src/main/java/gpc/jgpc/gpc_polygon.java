/*
 * A polygon as parallel arrays: num_contours contours, each with one hole flag.
 */
package gpc.jgpc;

public class gpc_polygon {
	public int num_contours;
	public int[] hole;
	public gpc_vertex_list[] contour;
}
