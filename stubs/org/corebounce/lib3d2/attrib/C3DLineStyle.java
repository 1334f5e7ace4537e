// Stand-in for the host application's line-style node: keeps its width and renders its children.
package org.corebounce.lib3d2.attrib;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;

public class C3DLineStyle extends C3DINode {
	public enum WidthMode {
		ABSOLUTE
	}

	private float width;

	public C3DLineStyle(String name, float width, int factor, int pattern, WidthMode mode) {
		super(name);
		this.width = width;
	}

	public C3DLineStyle(float width, int factor, int pattern, WidthMode mode) {
		this("lineStyle", width, factor, pattern, mode);
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	protected void preRender(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
	}
}
