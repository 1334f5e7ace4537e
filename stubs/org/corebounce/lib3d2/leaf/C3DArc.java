// Stand-in for the host application's arc/circle node (plain: nothing is drawn).
package org.corebounce.lib3d2.leaf;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

public class C3DArc extends C3DLeaf {
	public C3DArc(String name) {
		super(name);
	}

	public void setColor(C3DColor color) {
	}

	public void setFullCircle(float radius, Vector3Df center, Vector3Df normal) {
	}

	@Override
	protected void render(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
	}
}
