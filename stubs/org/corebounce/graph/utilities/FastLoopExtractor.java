// Stand-in for the host application's graph loop extractor (only its node helpers).
package org.corebounce.graph.utilities;

import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.math.Vector3Df;

public class FastLoopExtractor {
	public interface INodePositionDelegate {
		Vector3Df getPosition(IGMNode n);

		void setPosition(IGMNode n, Vector3Df p);
	}

	public static IGMNode getOtherNode(IGMEdge e, IGMNode n) {
		return e.getFromGMNode() == n ? e.getToGMNode() : e.getFromGMNode();
	}
}
