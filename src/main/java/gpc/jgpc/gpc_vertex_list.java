/*
 * One contour: num_vertices points held in vertex.
 */
package gpc.jgpc;

public class gpc_vertex_list {
public int num_vertices;
public gpc_vertex [] vertex;
}
