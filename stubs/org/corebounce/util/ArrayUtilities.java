// Stand-in for the host application's array helpers.
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayUtilities {
	/** The first n elements. */
	public static <T> T[] keep(T[] a, int n) {
		return Arrays.copyOf(a, n);
	}

	public static boolean contains(Object[] a, Object o) {
		return Arrays.asList(a).contains(o);
	}

	/** A copy of any array (also of primitives) with the given length. */
	public static Object copyOf(Object a, int n) {
		Object r = Array.newInstance(a.getClass().getComponentType(), n);
		System.arraycopy(a, 0, r, 0, Math.min(n, Array.getLength(a)));
		return r;
	}

	public static float[] cat(float[] a, float[] b) {
		float[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** An array of n elements of the given type, each equal to value. */
	public static Object generate(Class<?> type, Object value, int n) {
		Object r = Array.newInstance(type, n);
		for (int i = 0; i < n; i++)
			Array.set(r, i, value);
		return r;
	}
}
