// Stand-in for the host application's graph node with a 3D position.
package org.corebounce.graph.utilities;

import java.util.ArrayList;

import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.math.Vector3Df;

public class GraphNodeSpatial implements IGMNode {
	final ArrayList<IGMEdge> in = new ArrayList<>();
	final ArrayList<IGMEdge> out = new ArrayList<>();
	Vector3Df position = new Vector3Df();

	public Vector3Df getPosition() {
		return position;
	}

	public void setPosition(Vector3Df p) {
		position = new Vector3Df(p);
	}

	@Override
	public IGMEdge[] getIn() {
		return in.toArray(new IGMEdge[0]);
	}

	@Override
	public IGMEdge[] getOut() {
		return out.toArray(new IGMEdge[0]);
	}

	@Override
	public void connect(IGMEdge e, boolean add) {
		if (e.getToGMNode() == this) {
			in.remove(e);
			if (add)
				in.add(e);
		}
		if (e.getFromGMNode() == this) {
			out.remove(e);
			if (add)
				out.add(e);
		}
	}
}
