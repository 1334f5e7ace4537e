// Stand-in for the host application's line and plane intersection helpers.
package org.corebounce.math;

public class IntersectionUtilities {
	public static class LineLine3DResult {
		public enum Type {
			PARALLEL, NOT_PARALLEL
		}

		public Type type;
		final Vector3Df a = new Vector3Df(), b = new Vector3Df();

		public Vector3Df getMidPoint(Vector3Df out) {
			return a.add(b, out).mulEq(0.5f);
		}
	}

	public static class RayPlane3DResult {
		public enum Type {
			INTERSECTING, PARALLEL, BEHIND
		}

		public Type type;
		public final Vector3Df point = new Vector3Df();
	}

	/** Closest points of the lines p1 + s d1 and p2 + t d2. */
	public static void lineLine3D(Vector3Df p1, Vector3Df d1, Vector3Df p2, Vector3Df d2, LineLine3DResult r) {
		Vector3Df w = p1.sub(p2);
		float a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2), d = d1.dot(w), e = d2.dot(w);
		float den = a * c - b * b;
		if (Math.abs(den) <= 1e-6f * a * c) {
			r.type = LineLine3DResult.Type.PARALLEL;
			return;
		}
		r.type = LineLine3DResult.Type.NOT_PARALLEL;
		p1.add(d1.mul((b * e - c * d) / den), r.a);
		p2.add(d2.mul((a * e - b * d) / den), r.b);
	}

	/** Ray origin + t dir (t >= 0) against the plane normal . x + d = 0. */
	public static void rayPlane(Vector3Df origin, Vector3Df dir, Vector3Df normal, float d, RayPlane3DResult r) {
		float den = normal.dot(dir);
		float t = -(normal.dot(origin) + d) / den;
		r.type = den == 0 ? RayPlane3DResult.Type.PARALLEL : t < 0 ? RayPlane3DResult.Type.BEHIND : RayPlane3DResult.Type.INTERSECTING;
		if (r.type == RayPlane3DResult.Type.INTERSECTING)
			origin.add(dir.mul(t), r.point);
	}
}
