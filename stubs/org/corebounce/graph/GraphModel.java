// Stand-in for the host application's graph of nodes and directed edges.
package org.corebounce.graph;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class GraphModel {
	final LinkedHashSet<IGMNode> nodes = new LinkedHashSet<>();
	final LinkedHashSet<IGMEdge> edges = new LinkedHashSet<>();

	// Snapshots: callers add and remove while iterating.
	public ArrayList<IGMNode> getGMNodes() {
		return new ArrayList<>(nodes);
	}

	public ArrayList<IGMEdge> getGMEdges() {
		return new ArrayList<>(edges);
	}

	public ArrayList<IGMEdge> edges() {
		return getGMEdges();
	}

	public void addNode(IGMNode n) {
		nodes.add(n);
	}

	public void addEdges(IGMEdge... es) {
		for (IGMEdge e : es) {
			if (edges.add(e)) {
				addNode(e.getFromGMNode());
				addNode(e.getToGMNode());
				e.getFromGMNode().connect(e, true);
				e.getToGMNode().connect(e, true);
			}
		}
	}

	public void removeEdges(IGMEdge... es) {
		for (IGMEdge e : es) {
			if (edges.remove(e)) {
				e.getFromGMNode().connect(e, false);
				e.getToGMNode().connect(e, false);
			}
		}
	}

	// A removed node takes its edges with it.
	public void removeNodes(IGMNode... ns) {
		for (IGMNode n : ns) {
			removeEdges(n.getIn());
			removeEdges(n.getOut());
			nodes.remove(n);
		}
	}
}
