// Stand-in for the host application's quad node (plain: nothing is drawn).
package org.corebounce.lib3d2.leaf;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;

public class C3DSquare extends C3DLeaf {
	public C3DSquare() {
		super("square");
	}

	public void setColor(C3DColor color) {
	}

	public void setPoints(float[][] points) {
	}

	@Override
	protected void render(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
	}
}
