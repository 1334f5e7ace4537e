// Stand-in for the host application's growable list of floats.
package org.corebounce.collections;

import java.util.Arrays;

public class FloatList {
	private float[] a;
	private int n;

	public FloatList() {
		a = new float[8];
	}

	public FloatList(FloatList l) {
		a = Arrays.copyOf(l.a, l.a.length);
		n = l.n;
	}

	public int size() {
		return n;
	}

	public float get(int i) {
		return a[i];
	}

	public void add(float v) {
		if (n == a.length)
			a = Arrays.copyOf(a, 2 * n);
		a[n++] = v;
	}

	public void sort() {
		Arrays.sort(a, 0, n);
	}
}
