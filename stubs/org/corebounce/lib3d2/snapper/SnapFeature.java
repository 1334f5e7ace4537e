// Stand-in for the host application's snap feature (a guide point or line); only vertices are snapped to here.
package org.corebounce.lib3d2.snapper;

import org.corebounce.math.Vector3Df;

public class SnapFeature {
	public enum Type {
		VERTEX, PROJECTION_ON_LINE, PERPENDICULAR, EXTENSION_LINE
	}

	final Type type;
	final Vector3Df[] points;

	public SnapFeature(Type type, Vector3Df... points) {
		this.type = type;
		this.points = points;
	}
}
