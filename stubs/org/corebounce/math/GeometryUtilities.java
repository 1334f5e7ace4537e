// Stand-in for the host application's polygon geometry helpers.
package org.corebounce.math;

public class GeometryUtilities {
	/** Mean of the points stored as x,y,z in v[from..to). */
	public static float[] centroid3D(float[] v, int from, int to, float[] out) {
		if (out == null)
			out = new float[3];
		out[0] = out[1] = out[2] = 0;
		for (int i = from; i < to; i++)
			out[i % 3] += v[i] * 3 / (to - from);
		return out;
	}

	public static float[] shiftToCenter3D(float[] v, float[] out) {
		float[] c = centroid3D(v, 0, v.length, null);
		if (out == null)
			out = new float[v.length];
		for (int i = 0; i < v.length; i++)
			out[i] = v[i] - c[i % 3];
		return out;
	}

	/** Coordinates of the points in an orthonormal basis of the plane with the given normal. */
	public static Vector2D[] projectOnto2D(Vector3D[] p, Vector3Df normal) {
		Vector3Df n = normal.normalize();
		Vector3Df u = n.cross(Math.abs(n.c[0]) < 0.9f ? Vector3Df.X : Vector3Df.Y).normalize();
		Vector3Df v = n.cross(u);
		Vector2D[] r = new Vector2D[p.length];
		for (int i = 0; i < p.length; i++) {
			double[] c = p[i].c;
			r[i] = new Vector2D(c[0] * u.c[0] + c[1] * u.c[1] + c[2] * u.c[2], c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2]);
		}
		return r;
	}

	/** Unsigned area of the polygon (shoelace formula). */
	public static double area2D(Vector2D[] p) {
		double a = 0;
		for (int i = 0; i < p.length; i++) {
			double[] s = p[i].c, t = p[(i + 1) % p.length].c;
			a += s[0] * t[1] - t[0] * s[1];
		}
		return Math.abs(a) / 2;
	}

	/** Projects the points onto the plane normal . x = distance along the normal. */
	public static Vector3Df[] projectOntoPlane(Vector3Df normal, float distance, Vector3Df[] p) {
		Vector3Df[] r = new Vector3Df[p.length];
		for (int i = 0; i < p.length; i++)
			r[i] = p[i].sub(normal.mul((p[i].dot(normal) - distance) / normal.dot(normal)));
		return r;
	}
}
