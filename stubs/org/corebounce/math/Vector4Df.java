// Stand-in for the host application's 4D vector type (float).
package org.corebounce.math;

import java.util.Arrays;

public class Vector4Df {
	public final float[] c;

	public Vector4Df(float x, float y, float z, float w) {
		c = new float[] { x, y, z, w };
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector4Df v && Arrays.equals(c, v.c);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(c);
	}
}
