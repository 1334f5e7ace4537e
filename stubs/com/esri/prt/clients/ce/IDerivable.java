// Stand-in for the host application's shape that rules derive models from.
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3Df;

public interface IDerivable {
	/** The shape's centre in x/z, at height 0. */
	Vector3Df getSamplingPosXZ();

	C3DBoundingBox getBoundingBox();
}
