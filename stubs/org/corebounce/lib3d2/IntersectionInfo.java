// Stand-in for the host application's ray-intersection result: the hit position, or null.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class IntersectionInfo {
	public Vector3Df pos;

	public void reset() {
		pos = null;
	}
}
