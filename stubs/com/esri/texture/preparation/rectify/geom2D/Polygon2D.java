// Stand-in for the host application's 2D polygon type.
package com.esri.texture.preparation.rectify.geom2D;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.math.Vector2D;

public class Polygon2D {
	private final List<Vector2D> pts = new ArrayList<>();

	public void addVertex(Vector2D v) {
		pts.add(v);
	}

	/** Even-odd test; a point on an edge gives onEdge. */
	public boolean isInside(Vector2D p, boolean onEdge) {
		double x = p.c[0], y = p.c[1];
		boolean in = false;
		for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
			double[] a = pts.get(i).c, b = pts.get(j).c;
			if ((b[0] - a[0]) * (y - a[1]) == (b[1] - a[1]) * (x - a[0]) && (x - a[0]) * (x - b[0]) <= 0 && (y - a[1]) * (y - b[1]) <= 0)
				return onEdge;
			if ((a[1] > y) != (b[1] > y) && x < a[0] + (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]))
				in = !in;
		}
		return in;
	}
}
