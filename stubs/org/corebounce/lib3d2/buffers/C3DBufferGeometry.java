// Stand-in for the host application's buffer geometry: polygon faces over a shared vertex array, and their edges.
package org.corebounce.lib3d2.buffers;

import org.corebounce.math.Vector3Df;

public class C3DBufferGeometry {
	private final HoleHelper holeHelper = new HoleHelper();

	public HoleHelper getHoleHelper() {
		return holeHelper;
	}

	/** The stand-in's faces have no holes. */
	public static class HoleHelper {
		public boolean isInner(int faceIndex) {
			return false;
		}
	}

	public static class Vertex {
		private final Vector3Df position;

		Vertex(Vector3Df position) {
			this.position = position;
		}

		public Vector3Df getPosition(Vector3Df out) {
			return (out == null ? new Vector3Df() : out).set(position);
		}
	}

	/** Face index of a container; indices point into vertices (x,y,z per vertex), in winding order. */
	public static class Face {
		private final Object container;
		private final C3DBufferGeometry geometry;
		private final int index;
		private final int[] indices;
		private final float[] vertices;

		public Face(Object container, C3DBufferGeometry geometry, int index, int[] indices, float[] vertices) {
			this.container = container;
			this.geometry = geometry;
			this.index = index;
			this.indices = indices;
			this.vertices = vertices;
		}

		public Object getContainer() {
			return container;
		}

		public C3DBufferGeometry getGeometry() {
			return geometry;
		}

		public int getIndex() {
			return index;
		}

		public int getEdgeCount() {
			return indices.length;
		}

		/** Edge i runs from vertex i to vertex i + 1 (the last one back to vertex 0). */
		public Edge getEdge(int i) {
			return new Edge(this, i);
		}

		Vector3Df position(int i) {
			int v = 3 * indices[i % indices.length];
			return new Vector3Df(vertices[v], vertices[v + 1], vertices[v + 2]);
		}

		/** Newell's normal: counter-clockwise seen from its tip. */
		Vector3Df normal() {
			Vector3Df n = new Vector3Df();
			for (int i = 0; i < indices.length; i++) {
				n = n.add(position(i).cross(position(i + 1)));
			}
			return n.normalize();
		}
	}

	public static class Edge {
		private final Face face;
		private final int i;

		Edge(Face face, int i) {
			this.face = face;
			this.i = i;
		}

		public Vertex getVertex(int k) {
			return new Vertex(face.position(i + k));
		}

		public Object getContainer() {
			return face.container;
		}

		public C3DBufferGeometry getGeometry() {
			return face.geometry;
		}

		public int getFaceIndex() {
			return face.index;
		}

		private int index(int k) {
			return face.indices[(i + k) % face.indices.length];
		}

		public boolean compareIndicesOrdered(Edge e) {
			return index(0) == e.index(0) && index(1) == e.index(1);
		}

		public boolean compareIndices(Edge e) {
			return compareIndicesOrdered(e) || index(0) == e.index(1) && index(1) == e.index(0);
		}

		/**
		 * The edge's frame in world coordinates, { x, y, z, origin }: x along the edge, y the face normal, z
		 * the edge's outward normal within the face, origin the edge's midpoint.
		 */
		public Vector3Df[] getBasisTransformationFaceNormalUp() {
			Vector3Df a = face.position(i), b = face.position(i + 1);
			Vector3Df x = b.sub(a).normalize(), y = face.normal();
			return new Vector3Df[] { x, y, x.cross(y), a.add(b).mul(0.5f) };
		}
	}
}
