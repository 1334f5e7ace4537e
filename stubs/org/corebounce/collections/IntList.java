// Stand-in for the host application's growable list of ints.
package org.corebounce.collections;

import java.util.Arrays;

public class IntList {
	private int[] a = new int[8];
	private int n;

	public int size() {
		return n;
	}

	public int get(int i) {
		return a[i];
	}

	public void add(int v) {
		add(n, v);
	}

	public void add(int i, int v) {
		if (n == a.length)
			a = Arrays.copyOf(a, 2 * n);
		System.arraycopy(a, i, a, i + 1, n++ - i);
		a[i] = v;
	}

	public int remove(int i) {
		int v = a[i];
		System.arraycopy(a, i + 1, a, i, --n - i);
		return v;
	}

	public boolean contains(int v) {
		for (int i = 0; i < n; i++)
			if (a[i] == v)
				return true;
		return false;
	}

	public void sort() {
		Arrays.sort(a, 0, n);
	}

	public int[] toSimpleArray() {
		return Arrays.copyOf(a, n);
	}
}
