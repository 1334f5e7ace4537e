package com.esri.sketch;

import java.util.HashMap;

import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;

public class GraphEdgeAttribs implements IGMEdge, GraphUtilitiesSketch.INodeAttribute {

	final IGMNode from;

	final IGMNode to;

	HashMap<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * The edge runs from one node to the other; adding it to a GraphModel connects it to both.
	 */
	public GraphEdgeAttribs(IGMNode from, IGMNode to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public IGMNode getFromGMNode() {
		return from;
	}

	@Override
	public IGMNode getToGMNode() {
		return to;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

}
