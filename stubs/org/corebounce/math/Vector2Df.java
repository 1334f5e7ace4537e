// Stand-in for the host application's 2D vector type (float).
package org.corebounce.math;

import java.util.Arrays;

public class Vector2Df {
	public final float[] c;

	public Vector2Df(float x, float y) {
		c = new float[] { x, y };
	}

	public float x() {
		return c[0];
	}

	public float y() {
		return c[1];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector2Df v && Arrays.equals(c, v.c);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(c);
	}
}
