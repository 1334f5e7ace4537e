// Stand-in for the host application's set that compares its elements by identity.
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

public class IdentityHashSet<T> extends AbstractSet<T> {
	private final Set<T> s = Collections.newSetFromMap(new IdentityHashMap<>());

	@Override
	public boolean add(T t) {
		return s.add(t);
	}

	@Override
	public boolean contains(Object o) {
		return s.contains(o);
	}

	@Override
	public Iterator<T> iterator() {
		return s.iterator();
	}

	@Override
	public int size() {
		return s.size();
	}
}
