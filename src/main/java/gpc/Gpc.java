/*
 * Picks the clipping implementation once, at class load: the native jwgpc when its library loads,
 * otherwise the Java wjgpc.
 */
package gpc;

import gpc.jgpc.wjgpc;
import gpc.jwgpc.jwgpc;

public class Gpc {
    public static IGpc s_gpc = null;

    static {
        try {
            System.loadLibrary("jwgpc");
            s_gpc = new jwgpc();

            System.err.format("so library loaded, turbo GPC mode will be used\n");
        } catch (UnsatisfiedLinkError err) {
            s_gpc = new wjgpc();
            System.err.format("could not load so library, slow java GPC mode will be used\n");
        }
    }
}
