// Stand-in for the host application's street graph node.
package com.procedural.cestreet;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.ICELayerObject;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

public class CEStreetNode implements ICELayerObject, IC3DIntersectableObject {
	private final CELayer layer;
	private final Vector3Df position;

	public CEStreetNode(CELayer layer, Vector3Df position) {
		this.layer = layer;
		this.position = new Vector3Df(position);
	}

	@Override
	public CELayer getLayer() {
		return layer;
	}

	public Vector3Df getPosition() {
		return position;
	}
}
