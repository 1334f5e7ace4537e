// Stand-in for the host application's model layer: holds its objects.
package com.procedural.cemodel;

import java.util.ArrayList;
import java.util.List;

public class CELayer {
	private final CEModel model;
	private final String name;
	private final List<ICELayerObject> objects = new ArrayList<>();

	/** Creates the layer and adds it to the model. */
	public CELayer(CEModel model, String name) {
		this.model = model;
		this.name = name;
		model.getLayers().add(this);
	}

	public CEModel getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public List<ICELayerObject> getObjects() {
		return objects;
	}
}
