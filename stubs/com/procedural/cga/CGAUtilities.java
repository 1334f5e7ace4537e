// Stand-in for the host application's CGA helpers; the rule engine is not rebuilt.
package com.procedural.cga;

import com.esri.prt.clients.ce.MeshWrapper;

public class CGAUtilities {
	/** The evaluated shape's own mesh, as no rule engine runs here. */
	public static MeshWrapper[] getGeometry(CESingleDerivableSource shape) {
		return new MeshWrapper[] { shape.getMesh() };
	}
}
