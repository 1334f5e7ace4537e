// Stand-in for the host application's depth-test node: renders its children (no GL state is set).
package org.corebounce.lib3d2.attrib;

import com.esri.renderer.IRenderer.DepthFunc;

import org.corebounce.lib3d2.C3DINode;

public class C3DDepthMode extends C3DINode {
	public C3DDepthMode(boolean readDepth, boolean writeDepth, DepthFunc func) {
		super("depthMode");
	}
}
