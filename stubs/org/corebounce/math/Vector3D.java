// Stand-in for the host application's 3D vector type (double).
package org.corebounce.math;

import java.util.Arrays;

public class Vector3D {
	public final double[] c;

	public Vector3D(double x, double y, double z) {
		c = new double[] { x, y, z };
	}

	public static Vector3D[] arrayFromFloatArray(float[] a) {
		Vector3D[] r = new Vector3D[a.length / 3];
		for (int i = 0; i < r.length; i++)
			r[i] = new Vector3D(a[3 * i], a[3 * i + 1], a[3 * i + 2]);
		return r;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector3D v && Arrays.equals(c, v.c);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(c);
	}
}
