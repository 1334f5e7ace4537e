// Stand-in for the host application's 4x4 matrix type (float, row-major).
package org.corebounce.math;

import java.awt.geom.NoninvertibleTransformException;

public class Matrix4x4f {
	private final float[][] m = new float[4][4];

	public Matrix4x4f(double[][] a) {
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				m[r][c] = (float) a[r][c];
	}

	public static Matrix4x4f identity() {
		return new Matrix4x4f(new double[][] { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 }, { 0, 0, 0, 1 } });
	}

	public Matrix4x4f multiply(Matrix4x4f b) {
		double[][] r = new double[4][4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++)
					r[i][j] += m[i][k] * b.m[k][j];
		return new Matrix4x4f(r);
	}

	public Vector4Df multiply4v(Vector4Df v, Vector4Df out) {
		float[] r = new float[4];
		for (int i = 0; i < 4; i++)
			for (int k = 0; k < 4; k++)
				r[i] += m[i][k] * v.c[k];
		if (out == null)
			return new Vector4Df(r[0], r[1], r[2], r[3]);
		System.arraycopy(r, 0, out.c, 0, 4);
		return out;
	}

	public Matrix4x4f createInverse(Matrix4x4f out) throws NoninvertibleTransformException {
		double[][] a = new double[4][8];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++)
				a[i][j] = m[i][j];
			a[i][4 + i] = 1;
		}
		for (int col = 0; col < 4; col++) {
			int p = col;
			for (int i = col + 1; i < 4; i++)
				if (Math.abs(a[i][col]) > Math.abs(a[p][col]))
					p = i;
			if (Math.abs(a[p][col]) < 1e-12)
				throw new NoninvertibleTransformException("singular matrix");
			double[] t = a[p];
			a[p] = a[col];
			a[col] = t;
			for (int j = 7; j >= col; j--)
				a[col][j] /= a[col][col];
			for (int i = 0; i < 4; i++)
				for (int j = 7; i != col && j >= col; j--)
					a[i][j] -= a[i][col] * a[col][j];
		}
		if (out == null)
			out = identity();
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				out.m[i][j] = (float) a[i][4 + j];
		return out;
	}
}
