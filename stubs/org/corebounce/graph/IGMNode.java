// Stand-in for the host application's graph node interface.
package org.corebounce.graph;

public interface IGMNode {
	IGMEdge[] getIn();

	IGMEdge[] getOut();

	// GraphModel wires (add) or unwires an edge ending or starting at this node.
	void connect(IGMEdge e, boolean add);
}
