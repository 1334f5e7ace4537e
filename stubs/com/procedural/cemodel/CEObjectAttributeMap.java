// Stand-in for the host application's attribute map: per object, attribute name to value.
package com.procedural.cemodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CEObjectAttributeMap extends HashMap<Object, Map<String, Object>> {
	public static final String OBJECT_UUID = "object";
	public static final String USER_UUID = "user";

	/** Per object, attribute key to the source of its value (OBJECT_UUID, USER_UUID). */
	public final Map<Object, Map<String, String>> sources = new HashMap<>();

	public CEObjectAttributeMap() {
	}

	/** A copy of the given objects' attributes in the given map. */
	public CEObjectAttributeMap(Collection<?> objects, CEObjectAttributeMap from) {
		for (Object o : objects) {
			if (from.containsKey(o)) {
				put(o, new HashMap<>(from.get(o)));
			}
		}
	}

	public Object get(Object o, String name) {
		Map<String, Object> m = get(o);
		return m == null ? null : m.get(name);
	}

	public void put(Object o, String name, Object value) {
		computeIfAbsent(o, k -> new HashMap<>()).put(name, value);
	}
}
