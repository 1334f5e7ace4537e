// Stand-in for the host application's sorted set of ints.
package org.corebounce.collections;

import java.util.TreeSet;

public class SortedIntSet {
	private final TreeSet<Integer> s = new TreeSet<>();

	public boolean add(int v) {
		return s.add(v);
	}

	public boolean contains(int v) {
		return s.contains(v);
	}

	public void clear() {
		s.clear();
	}

	public int[] toArray() {
		return s.stream().mapToInt(Integer::intValue).toArray();
	}
}
