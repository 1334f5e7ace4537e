// Stand-in for the host application's shape that rules are applied to.
package com.procedural.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.MeshWrapper;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3Df;

public class CESingleDerivableSource extends CEGeometry implements IDerivable {
	private String ruleBase;
	private String startRule;

	public CESingleDerivableSource(CEModel model, String name, float[] vertices, int[] indices, int[] faces, Material[] materials) {
		super(model, name, new MeshWrapper(name, vertices, indices, faces), materials);
	}

	public float[] getVertexAttr() {
		return getMesh().vertices;
	}

	public int[] getIndices() {
		return getMesh().indices;
	}

	public int[] getFaces() {
		return getMesh().faces;
	}

	public void setRuleBase(String ruleBase) {
		this.ruleBase = ruleBase;
	}

	public void setStartRule(String startRule) {
		this.startRule = startRule;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		return new C3DBoundingBox(getVertexAttr());
	}

	@Override
	public Vector3Df getSamplingPosXZ() {
		Vector3Df c = getBoundingBox().getCenter();
		return new Vector3Df(c.c[0], 0, c.c[2]);
	}
}
