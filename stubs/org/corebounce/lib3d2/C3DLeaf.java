// Stand-in for the host application's scene-graph leaf node.
package org.corebounce.lib3d2;

public abstract class C3DLeaf extends C3DNode {
	protected C3DLeaf(String name) {
		super(name);
	}
}
