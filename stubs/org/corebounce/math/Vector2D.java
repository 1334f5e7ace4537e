// Stand-in for the host application's 2D vector type (double).
package org.corebounce.math;

import java.util.Arrays;

public class Vector2D {
	public final double[] c;

	public Vector2D(double x, double y) {
		c = new double[] { x, y };
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector2D v && Arrays.equals(c, v.c);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(c);
	}
}
