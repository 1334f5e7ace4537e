// Stand-in for the host application's scene render core (plain: holds no buffers).
package org.corebounce.lib3d2;

public class C3DScene {
	public Object getSceneGraphUnit() {
		return null;
	}

	public void moveBufferObjectToDynamic(Object object) {
	}

	public void moveAllDynamicBufferObjectsToStatic() {
	}
}
