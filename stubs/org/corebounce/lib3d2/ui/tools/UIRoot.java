// Stand-in for the host application's viewport UI root: the node lists tools add their scene, line and overlay nodes to.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;

public class UIRoot extends C3DINode {
	private final C3DINode lines = new C3DINode("lines");
	private final C3DINode viewport = new C3DINode("viewport");

	UIRoot() {
		super("UI root");
		add(lines);
		add(viewport);
	}

	public void addRenderNode(C3DNode node) {
		add(node);
	}

	public void removeRenderNode(C3DNode node) {
		remove(node);
	}

	public void addLineRenderNode(C3DNode node) {
		lines.add(node);
	}

	public void removeLineRenderNode(C3DNode node) {
		lines.remove(node);
	}

	public void addLineViewportNode(C3DNode node) {
		viewport.add(node);
	}

	public void removeLineViewportNode(C3DNode node) {
		viewport.remove(node);
	}
}
