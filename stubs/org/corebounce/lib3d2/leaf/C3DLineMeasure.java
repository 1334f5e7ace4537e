// Stand-in for the host application's measuring-tape line: keeps its two end points (nothing is drawn).
package org.corebounce.lib3d2.leaf;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.math.Vector3Df;

public class C3DLineMeasure extends C3DLeaf implements IC3DObject {
	/** Display units per metre, for the tick marks. */
	protected float unitFactor = 1;
	private final Vector3Df[] ends = { new Vector3Df(), new Vector3Df() };

	public C3DLineMeasure() {
		super("lineMeasure");
	}

	public C3DLineMeasure(C3DColor startColor, C3DColor endColor, C3DColor baseColor) {
		this();
	}

	public void set(Vector3Df start, Vector3Df end, int ticks) {
		ends[0] = new Vector3Df(start);
		ends[1] = new Vector3Df(end);
	}

	public Vector3Df get(int i) {
		return new Vector3Df(ends[i]);
	}

	public void setWidth(float width) {
	}

	public void setColor(C3DColor startColor, C3DColor endColor, C3DColor baseColor) {
	}

	public void setAlpha(float alpha) {
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return new C3DBoundingBox(Vector3Df.floatArrayFromArray(ends));
	}

	@Override
	protected void render(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
	}
}
