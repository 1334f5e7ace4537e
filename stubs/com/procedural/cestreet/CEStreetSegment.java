// Stand-in for the host application's street graph segment: two nodes and their curve handles.
package com.procedural.cestreet;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.ICELayerObject;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

public class CEStreetSegment implements ICELayerObject, IC3DIntersectableObject {
	private final CELayer layer;
	private final CEStreetNode start, end;
	private final Vector3Df[] handles = { new Vector3Df(), new Vector3Df() };

	public CEStreetSegment(CELayer layer, CEStreetNode start, CEStreetNode end) {
		this.layer = layer;
		this.start = start;
		this.end = end;
	}

	@Override
	public CELayer getLayer() {
		return layer;
	}

	public CEStreetNode getNode(boolean start) {
		return start ? this.start : end;
	}

	/** The curve handle (tangent) at the start or end node. */
	public Vector3Df getCurveHandle(boolean start) {
		return handles[start ? 0 : 1];
	}

	public void setCurveHandleFree(Vector3Df handle, boolean start) {
		handles[start ? 0 : 1] = new Vector3Df(handle);
	}
}
