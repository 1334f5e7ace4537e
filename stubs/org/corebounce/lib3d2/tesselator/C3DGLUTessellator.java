// Stand-in for the host application's polygon tessellator (hands on to JOGL's GLU tessellator).
package org.corebounce.lib3d2.tesselator;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUtessellator;
import javax.media.opengl.glu.GLUtessellatorCallbackAdapter;

public class C3DGLUTessellator {
	public static class Result {
		/** Triangle corners; negative values name added vertices, -1 the first. */
		public int[] indices;
		/** x,y,z of vertices added at crossings, or null. */
		public float[] addVertices;
	}

	/** Triangulates one polygon given as x,y,z triples. */
	public static Result tessellate(float[] vertices) {
		List<Integer> idx = new ArrayList<>();
		List<Float> added = new ArrayList<>();
		GLUtessellator tess = GLU.gluNewTess();
		GLUtessellatorCallbackAdapter cb = new GLUtessellatorCallbackAdapter() {
			@Override
			public void vertex(Object data) {
				idx.add((Integer) data);
			}

			@Override
			public void edgeFlag(boolean flag) {
				// registered so that only GL_TRIANGLES are produced
			}

			@Override
			public void combine(double[] coords, Object[] data, float[] weight, Object[] out) {
				for (int i = 0; i < 3; i++)
					added.add((float) coords[i]);
				out[0] = -added.size() / 3;
			}
		};
		for (int type : new int[] { GLU.GLU_TESS_VERTEX, GLU.GLU_TESS_EDGE_FLAG, GLU.GLU_TESS_COMBINE })
			GLU.gluTessCallback(tess, type, cb);
		GLU.gluTessBeginPolygon(tess, null);
		GLU.gluTessBeginContour(tess);
		for (int i = 0; i < vertices.length / 3; i++)
			GLU.gluTessVertex(tess, new double[] { vertices[3 * i], vertices[3 * i + 1], vertices[3 * i + 2] }, 0, i);
		GLU.gluTessEndContour(tess);
		GLU.gluTessEndPolygon(tess);
		GLU.gluDeleteTess(tess);
		Result r = new Result();
		r.indices = idx.stream().mapToInt(Integer::intValue).toArray();
		if (!added.isEmpty()) {
			r.addVertices = new float[added.size()];
			for (int i = 0; i < r.addVertices.length; i++)
				r.addVertices[i] = added.get(i);
		}
		return r;
	}
}
