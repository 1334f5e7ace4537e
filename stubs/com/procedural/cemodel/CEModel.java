// Stand-in for the host application's scene model: layers, attributes, selection and origin.
package com.procedural.cemodel;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DScene;
import org.corebounce.math.Vector3D;
import org.corebounce.ui.LeadStructuredSelection;

public class CEModel {
	private final List<CELayer> layers = new ArrayList<>();
	private final CEObjectAttributeMap attributes = new CEObjectAttributeMap();
	private final SelectionProvider selection = new SelectionProvider();
	private final UI ui = new UI();
	private Vector3D origin = new Vector3D(0, 0, 0);

	public List<CELayer> getLayers() {
		return layers;
	}

	public CEObjectAttributeMap getAttributeMap() {
		return attributes;
	}

	public SelectionProvider getSelectionProvider() {
		return selection;
	}

	public UI getUI() {
		return ui;
	}

	public Vector3D getOrigin() {
		return origin;
	}

	public void setOrigin(Vector3D origin) {
		this.origin = origin;
	}

	public static class SelectionProvider {
		private LeadStructuredSelection selection = new LeadStructuredSelection();

		public LeadStructuredSelection getSelection() {
			return selection;
		}

		public void setSelection(LeadStructuredSelection selection) {
			this.selection = selection;
		}

		public List<?> getSelectedObjects() {
			return selection.toList();
		}
	}

	public static class UI {
		private final C3DScene scene = new C3DScene();

		public C3DScene getScene() {
			return scene;
		}
	}
}
