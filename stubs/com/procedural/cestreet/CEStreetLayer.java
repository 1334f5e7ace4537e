// Stand-in for the host application's street layer: holds street nodes and segments.
package com.procedural.cestreet;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;

public class CEStreetLayer extends CELayer {
	public CEStreetLayer(CEModel model, String name) {
		super(model, name);
	}
}
