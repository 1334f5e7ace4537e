// Stand-in for the host application's model helpers for attributes.
package com.procedural.cemodel;

import java.util.HashMap;

public class CEModelUtilities {
	public static void setAttributeSourceNoUpdate(Object o, String key, String source, CEObjectAttributeMap map) {
		map.sources.computeIfAbsent(o, k -> new HashMap<>()).put(key, source);
	}

	/** Copies the label, the attributes and their sources of one shape onto another. */
	public static void copyObjectAndSubobjectAttributesNoUpdate(CEGeometry from, CEGeometry to) {
		CEObjectAttributeMap map = from.model.getAttributeMap();
		to.setLabel(from.getLabel());
		if (map.containsKey(from)) {
			map.put(to, new HashMap<>(map.get(from)));
		}
		if (map.sources.containsKey(from)) {
			map.sources.put(to, new HashMap<>(map.sources.get(from)));
		}
	}
}
