/*
 * A spatial graph node that also stores named attribute values in a map. The copy constructor
 * copies attributes and position only when the source is itself a GraphNodeAttribs.
 */
package com.esri.sketch;

import java.util.HashMap;

import org.corebounce.graph.IGMNode;
import org.corebounce.graph.utilities.GraphNodeSpatial;
import org.corebounce.math.Vector3Df;

public class GraphNodeAttribs extends GraphNodeSpatial implements GraphUtilitiesSketch.INodeAttribute {

	// node is marked as a corner
	public static String ATTRIB_NODE_ISCORNER = "ATTRIB_NODE_ISCORNER";

	public static final String ATTRIB_NODE_CESHAPE = "ATTRIB_NODE_CESHAPE";

	public static String ATTRIB_NODE_CENODE = "ATTRIB_NODE_CENODE";

	/**
	 * Setting a name that is already present replaces its value.
	 */
	HashMap<String, Object> attributes = new HashMap<String, Object>();

	public GraphNodeAttribs(IGMNode copy) {
		if (copy instanceof GraphNodeAttribs) {
			GraphNodeAttribs g = (GraphNodeAttribs) copy;
			// Copying puts the same value objects into this node's map, so both nodes share them.
			for (String s : g.attributes.keySet()) {
				setAttribute(s, g.attributes.get(s));
			}
			setPosition(g.getPosition());
		}
	}

	public GraphNodeAttribs(Vector3Df p) {
		setPosition(p);
	}

	public GraphNodeAttribs() {

	}

	@Override
	public Object getAttribute(String name) {
		// Returns null both for an unknown name and for a name stored with null.
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

}
