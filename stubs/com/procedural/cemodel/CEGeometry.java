// Stand-in for the host application's shape geometry: a mesh with materials in a layer.
package com.procedural.cemodel;

import com.esri.prt.clients.ce.MeshWrapper;

import java.util.Arrays;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;

public class CEGeometry extends C3DBufferGeometry implements ICELayerObject, IC3DMutableObject, IC3DIntersectableObject {
	final CEModel model;
	private final String name;
	private String label;
	private CELayer layer;
	private Material[] materials;
	private MeshWrapper mesh;

	public CEGeometry(CEModel model, String name, MeshWrapper mesh, Material[] materials) {
		this.model = model;
		this.name = name;
		this.label = name;
		this.mesh = mesh;
		this.materials = materials;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public CELayer getLayer() {
		return layer;
	}

	public void setLayer(CELayer layer) {
		this.layer = layer;
	}

	public Material[] getMaterials() {
		return materials;
	}

	public void setMaterialsNoRefresh(Material[] materials) {
		this.materials = materials;
	}

	public MeshWrapper getMesh() {
		return mesh;
	}

	public void setMesh(MeshWrapper mesh) {
		this.mesh = mesh;
	}

	public int getFaceCount() {
		return mesh.faces.length;
	}

	/** Face i holds the next mesh.faces[i] indices. */
	public Face getFace(int i) {
		int from = Arrays.stream(mesh.faces, 0, i).sum();
		return new Face(this, this, i, Arrays.copyOfRange(mesh.indices, from, from + mesh.faces[i]), mesh.vertices);
	}

	public static class Material {
		public final String name;

		public Material(String name) {
			this.name = name;
		}

		public Material(Material m) {
			this(m.name);
		}
	}
}
