// Stand-in for the host application's 3D cubic curve segment.
package org.corebounce.math;

public class Cubic3D {
	private final float[][] coef = new float[4][3];

	public void set(Vector3Df p0, Vector3Df p1, Vector3Df p2, Vector3Df p3, double[][] basis) {
		Vector3Df[] p = { p0, p1, p2, p3 };
		for (int k = 0; k < 4; k++)
			for (int d = 0; d < 3; d++) {
				double s = 0;
				for (int j = 0; j < 4; j++)
					s += basis[k][j] * p[j].c[d];
				coef[k][d] = (float) s;
			}
	}

	public Vector3Df eval(float t, Vector3Df out) {
		for (int d = 0; d < 3; d++)
			out.c[d] = ((coef[0][d] * t + coef[1][d]) * t + coef[2][d]) * t + coef[3][d];
		return out;
	}
}
