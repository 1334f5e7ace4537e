// Stand-in for the host application's graph edge interface.
package org.corebounce.graph;

public interface IGMEdge {
	IGMNode getFromGMNode();

	IGMNode getToGMNode();
}
