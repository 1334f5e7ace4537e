// Stand-in for the host application's snap target filter; subclasses decide which snapped objects are valid.
package org.corebounce.lib3d2.snapper;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

public class SnapTargets {
	public enum SnapTarget {
		GRAPH
	}

	public SnapTargets snapTo(SnapTarget[] targets) {
		return this;
	}

	public SnapTargets allowDisable() {
		return this;
	}

	public boolean isValidSnap(IC3DIntersectableObject snapObject, Vector3Df snappedCoordinate) {
		return true;
	}
}
