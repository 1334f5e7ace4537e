// Stand-in for the host application's scalar math helpers.
package org.corebounce.math;

public class MathUtilities {
	public static int moduloSymmetric(int a, int n) {
		return ((a % n) + n) % n;
	}

	public static float clamp(float min, float max, float v) {
		return Math.max(min, Math.min(max, v));
	}
}
