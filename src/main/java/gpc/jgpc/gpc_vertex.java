/*
 * One 2-D point; the no-argument constructor leaves both coordinates at 0.
 */
package gpc.jgpc;

public class gpc_vertex {
public gpc_vertex(double pX, double pY) {
	x=pX;
	y=pY;
}
public gpc_vertex() {
}
public double x;
public double y;
}
