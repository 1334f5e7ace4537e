// Stand-in for the host application's scene-graph node; rendering runs without GL (gl may be null).
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

public abstract class C3DNode {
	private boolean enabled = true;
	private boolean disposed;

	protected C3DNode(String name) {
	}

	public void enableRendering(boolean enable) {
		enabled = enable;
	}

	/** Renders this node (and, for inner nodes, its children) if rendering is enabled. */
	public void renderNode(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
		if (enabled) {
			render(gl, ctx, stack, state);
		}
	}

	protected abstract void render(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state);

	public C3DBoundingBox getLocalBoundingBox() {
		return null;
	}

	public C3DBoundingBox getBoundingBox() {
		return getLocalBoundingBox();
	}

	protected void disposeInternal(GL4 gl) {
	}

	public void dispose(GL4 gl) {
		disposed = true;
		disposeInternal(gl);
	}

	public void dispose() {
		dispose(null);
	}

	public boolean isDisposed() {
		return disposed;
	}
}
