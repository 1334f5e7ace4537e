// Stand-in for the host application's attribute operations.
package com.procedural.cemodel;

import java.util.Map;

import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.operations.OperationManager.OP;

public class AttributeOperations {
	/** Sets the attributes in newAttrs on the model; undo drops them and restores oldAttrs. */
	public static void addAttributes(OP op, CEModel model, CEObjectAttributeMap oldAttrs, CEObjectAttributeMap newAttrs) {
		new ShapeOperation(model.getOrigin(), "Set Attributes") {
			@Override
			public void dodo() {
				copy(newAttrs, model.getAttributeMap(), false);
			}

			@Override
			public void undo() {
				copy(newAttrs, model.getAttributeMap(), true);
				copy(oldAttrs, model.getAttributeMap(), false);
			}
		}.perform(op, model);
	}

	private static void copy(CEObjectAttributeMap from, CEObjectAttributeMap to, boolean remove) {
		for (Map.Entry<Object, Map<String, Object>> e : from.entrySet()) {
			for (Map.Entry<String, Object> a : e.getValue().entrySet()) {
				if (remove) {
					to.get(e.getKey()).remove(a.getKey());
				} else {
					to.put(e.getKey(), a.getKey(), a.getValue());
				}
			}
		}
	}
}
