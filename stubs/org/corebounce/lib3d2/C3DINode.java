// Stand-in for the host application's scene-graph inner node: renders its children in order.
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.opengl.GL4;

public class C3DINode extends C3DNode {
	private final List<C3DNode> children = new ArrayList<>();

	public C3DINode(String name) {
		super(name);
	}

	public C3DINode(String name, C3DNode[] children) {
		super(name);
		this.children.addAll(Arrays.asList(children));
	}

	public void add(C3DNode child) {
		children.add(child);
	}

	public void remove(C3DNode child) {
		children.remove(child);
	}

	/** A snapshot of the children. */
	public C3DNode[] getChildren() {
		return children.toArray(new C3DNode[0]);
	}

	public void disposeAllChildren() {
		for (C3DNode child : children) {
			child.dispose();
		}
		children.clear();
	}

	@Override
	protected void render(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
		for (C3DNode child : getChildren()) {
			child.renderNode(gl, ctx, stack, state);
		}
	}
}
