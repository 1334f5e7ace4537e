// Stand-in for the host application's triangle-mesh node: keeps its vertices (nothing is drawn).
package org.corebounce.lib3d2.leaf;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;

public class C3DDLGeometry extends C3DLeaf {
	protected final Mesh mesh;

	public C3DDLGeometry(String name, float[] vertices, int[] indices, int[] vertexSteps, float[][] texCoords,
			int[][] texSteps) {
		super(name);
		mesh = new Mesh(vertices);
	}

	@Override
	protected void render(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
		renderInternal(gl, ctx, stack, state);
	}

	protected void renderInternal(GL4 gl, C3DContext ctx, MatricesStack stack, IImmutableState state) {
	}

	public static class Mesh {
		private final float[] vertices;

		Mesh(float[] vertices) {
			this.vertices = vertices;
		}

		public float[] getVertices() {
			return vertices;
		}
	}
}
