// Stand-in for the host application's 3D vector type (float).
package org.corebounce.math;

import java.util.Arrays;

public class Vector3Df {
	public static final Vector3Df ZERO = new Vector3Df();
	public static final Vector3Df X = new Vector3Df(1, 0, 0);
	public static final Vector3Df Y = new Vector3Df(0, 1, 0);
	public static final Vector3Df Z = new Vector3Df(0, 0, 1);

	public final float[] c;

	public Vector3Df() {
		c = new float[3];
	}

	public Vector3Df(float x, float y, float z) {
		c = new float[] { x, y, z };
	}

	public Vector3Df(double x, double y, double z) {
		this((float) x, (float) y, (float) z);
	}

	public Vector3Df(Vector3Df v) {
		c = v.c.clone();
	}

	/** The first three values of v. */
	public Vector3Df(float[] v) {
		c = Arrays.copyOf(v, 3);
	}

	private static Vector3Df put(Vector3Df o, float x, float y, float z) {
		if (o == null)
			o = new Vector3Df();
		o.c[0] = x;
		o.c[1] = y;
		o.c[2] = z;
		return o;
	}

	public float x() {
		return c[0];
	}

	public float y() {
		return c[1];
	}

	public float z() {
		return c[2];
	}

	public Vector3Df vec() {
		return new Vector3Df(this);
	}

	public Vector3Df set(Vector3Df v) {
		return put(this, v.c[0], v.c[1], v.c[2]);
	}

	public Vector3Df set(float x, float y, float z) {
		return put(this, x, y, z);
	}

	public Vector3Df set(float[] v) {
		return put(this, v[0], v[1], v[2]);
	}

	public void toArray(float[] a, int off) {
		System.arraycopy(c, 0, a, off, 3);
	}

	public Vector3Df add(Vector3Df v) {
		return add(v, null);
	}

	public Vector3Df add(Vector3Df v, Vector3Df o) {
		return put(o, c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
	}

	public Vector3Df sub(Vector3Df v) {
		return put(null, c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
	}

	public Vector3Df mul(float f) {
		return mul(f, null);
	}

	public Vector3Df mul(float f, Vector3Df o) {
		return put(o, c[0] * f, c[1] * f, c[2] * f);
	}

	public Vector3Df mulEq(float f) {
		return mul(f, this);
	}

	public Vector3Df negate(Vector3Df o) {
		return mul(-1, o);
	}

	public Vector3Df cross(Vector3Df v) {
		return cross(v, null);
	}

	public Vector3Df cross(Vector3Df v, Vector3Df o) {
		return put(o, c[1] * v.c[2] - c[2] * v.c[1], c[2] * v.c[0] - c[0] * v.c[2], c[0] * v.c[1] - c[1] * v.c[0]);
	}

	public float dot(Vector3Df v) {
		return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2];
	}

	public float lengthSquared() {
		return dot(this);
	}

	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}

	/** Squared length in the plane of x and the given axis (2: the ground plane x/z). */
	public float lengthSquared2d(int axis) {
		return c[0] * c[0] + c[axis] * c[axis];
	}

	public float length2d(int axis) {
		return (float) Math.sqrt(lengthSquared2d(axis));
	}

	public Vector3Df normalize() {
		return mul(1 / length());
	}

	public float distanceSquared(Vector3Df v) {
		return sub(v).lengthSquared();
	}

	public float distance(Vector3Df v) {
		return (float) Math.sqrt(distanceSquared(v));
	}

	public static Vector3Df[] arrayFromFloatArray(float[] a) {
		Vector3Df[] r = new Vector3Df[a.length / 3];
		for (int i = 0; i < r.length; i++)
			r[i] = new Vector3Df(a[3 * i], a[3 * i + 1], a[3 * i + 2]);
		return r;
	}

	public static float[] floatArrayFromArray(Vector3Df[] a) {
		float[] r = new float[a.length * 3];
		for (int i = 0; i < a.length; i++)
			System.arraycopy(a[i].c, 0, r, 3 * i, 3);
		return r;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector3Df v && Arrays.equals(c, v.c);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(c);
	}

	@Override
	public String toString() {
		return c[0] + "," + c[1] + "," + c[2];
	}
}
