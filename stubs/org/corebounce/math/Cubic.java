// Stand-in for the host application's cubic curve basis matrices (rows: t^3, t^2, t, 1).
package org.corebounce.math;

public class Cubic {
	public static final double[][] CATMULL_ROM = { { -0.5, 1.5, -1.5, 0.5 }, { 1, -2.5, 2, -0.5 }, { -0.5, 0, 0.5, 0 }, { 0, 1, 0, 0 } };
	public static final double[][] BEZIER = { { -1, 3, -3, 1 }, { 3, -6, 3, 0 }, { -3, 3, 0, 0 }, { 1, 0, 0, 0 } };
}
