// Stand-in for the host application's polyline node: keeps its vertices (nothing is drawn).
package org.corebounce.lib3d2.leaf;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

public class C3DLine extends C3DLeaf {
	private final List<Vector3Df> points = new ArrayList<>();

	public C3DLine() {
		super("line");
	}

	public C3DLine(C3DColor color) {
		this();
	}

	public C3DLine(C3DColor color, boolean option) {
		this();
	}

	public void setColor(C3DColor color) {
	}

	public void setUnit(Object unit) {
	}

	public void add(Vector3Df p) {
		points.add(new Vector3Df(p));
	}

	public void set(int i, Vector3Df p) {
		points.set(i, new Vector3Df(p));
	}

	/** Replaces all vertices by a and b. */
	public void set(Vector3Df a, Vector3Df b) {
		clear();
		add(a);
		add(b);
	}

	public void clear() {
		points.clear();
	}

	public void removeLast() {
		points.remove(points.size() - 1);
	}

	public void remove(int from, int count) {
		points.subList(from, from + count).clear();
	}

	public int size() {
		return points.size();
	}

	public int getVertexCount() {
		return points.size();
	}

	public Vector3Df get(int i) {
		return new Vector3Df(points.get(i));
	}

	public Vector3Df getVec(int i) {
		return get(i);
	}

	public float[] getVertices() {
		return Vector3Df.floatArrayFromArray(points.toArray(new Vector3Df[0]));
	}

	/** Edge i runs from vertex i to vertex i + 1. */
	public Vector3Df getEdgeVec(int i) {
		return points.get(i + 1).sub(points.get(i));
	}

	public float getLength(int i) {
		return getEdgeVec(i).length();
	}

	public float getLengthSquared(int i) {
		return getEdgeVec(i).lengthSquared();
	}

	/** Midpoint between the first and the last vertex. */
	public Vector3Df getMidpoint(Vector3Df out) {
		return points.get(0).add(points.get(points.size() - 1), out).mulEq(0.5f);
	}

	/** Unit direction from the first to the last vertex. */
	public Vector3Df getDirection(Vector3Df out) {
		Vector3Df d = points.get(points.size() - 1).sub(points.get(0)).normalize();
		return out == null ? d : out.set(d);
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return new C3DBoundingBox(getVertices());
	}

	@Override
	protected void render(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
	}
}
