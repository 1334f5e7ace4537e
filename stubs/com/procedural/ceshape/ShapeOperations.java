// Stand-in for the host application's shape operations: create shapes and replace their geometry.
package com.procedural.ceshape;

import com.esri.prt.clients.ce.MeshWrapper;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEGeometry.Material;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cga.CESingleDerivableSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.operations.OperationManager.OP;

public class ShapeOperations {
	/** Adds a new empty shape to the layer; undo removes it. */
	public static class CreateShapeState extends ShapeOperation {
		private final CESingleDerivableSource geometry;

		public CreateShapeState(CEModel model, CELayer layer, String name, Material material) {
			super(model.getOrigin(), "Create Shape");
			geometry = new CESingleDerivableSource(model, name, new float[0], new int[0], new int[0], new Material[] { material });
			geometry.setLayer(layer);
		}

		public CESingleDerivableSource getGeometry() {
			return geometry;
		}

		@Override
		public void dodo() {
			geometry.getLayer().getObjects().add(geometry);
		}

		@Override
		public void undo() {
			geometry.getLayer().getObjects().remove(geometry);
		}
	}

	/** Gives each shape its new mesh; undo puts back the mesh each had when the state was made. */
	public static class ReplaceShapeGeometryState extends ShapeOperation {
		private final Map<CEGeometry, MeshWrapper> newMeshes;
		private final Map<CEGeometry, MeshWrapper> oldMeshes = new HashMap<>();

		public ReplaceShapeGeometryState(CEModel model, Map<CEGeometry, MeshWrapper> meshes, String label) {
			super(model.getOrigin(), label);
			newMeshes = new HashMap<>(meshes);
			for (CEGeometry g : meshes.keySet()) {
				oldMeshes.put(g, g.getMesh());
			}
		}

		public boolean isEmpty() {
			return newMeshes.isEmpty();
		}

		public Set<CEGeometry> getGeometries() {
			return newMeshes.keySet();
		}

		@Override
		public void dodo() {
			newMeshes.forEach(CEGeometry::setMesh);
		}

		@Override
		public void undo() {
			oldMeshes.forEach(CEGeometry::setMesh);
		}
	}

	public static void createShape(OP op, CEModel model, CreateShapeState state) {
		state.perform(op, model);
	}

	public static void replaceShapeGeometry(OP op, CEModel model, ReplaceShapeGeometryState state) {
		state.perform(op, model);
	}
}
