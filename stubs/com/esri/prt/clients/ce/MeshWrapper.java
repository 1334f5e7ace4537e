// Stand-in for the host application's mesh from a rule evaluation: vertices (x,y,z), indices, index count per face.
package com.esri.prt.clients.ce;

public class MeshWrapper {
	public final String name;
	public final float[] vertices;
	public final int[] indices;
	public final int[] faces;

	public MeshWrapper(String name, float[] vertices, int[] indices, int[] faces) {
		this.name = name;
		this.vertices = vertices;
		this.indices = indices;
		this.faces = faces;
	}

	public int getFaceCount() {
		return faces.length;
	}

	/** One mesh holding the given ones, indices shifted past the vertices before them. */
	public static MeshWrapper mergeMeshWrappers(String name, MeshWrapper[] meshes) {
		int nv = 0, ni = 0, nf = 0;
		for (MeshWrapper m : meshes) {
			nv += m.vertices.length;
			ni += m.indices.length;
			nf += m.faces.length;
		}
		MeshWrapper r = new MeshWrapper(name, new float[nv], new int[ni], new int[nf]);
		nv = ni = nf = 0;
		for (MeshWrapper m : meshes) {
			System.arraycopy(m.vertices, 0, r.vertices, nv, m.vertices.length);
			System.arraycopy(m.faces, 0, r.faces, nf, m.faces.length);
			for (int i : m.indices) {
				r.indices[ni++] = i + nv / 3;
			}
			nv += m.vertices.length;
			nf += m.faces.length;
		}
		return r;
	}
}
