// Stand-in for the host application's graph helpers: incident edges and crossings in the x/z plane.
package org.corebounce.graph.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.corebounce.graph.GraphModel;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.utilities.FastLoopExtractor.INodePositionDelegate;
import org.corebounce.math.Vector3Df;

public class GraphUtilities {
	public static class IntersectionDescriptionEdge {
		public final Vector3Df intersectionPosition;
		final float t; // fraction along the edge from its from-node

		IntersectionDescriptionEdge(Vector3Df p, float t) {
			intersectionPosition = p;
			this.t = t;
		}
	}

	public static HashSet<IGMEdge> getAllEdges(IGMNode n) {
		HashSet<IGMEdge> r = new LinkedHashSet<>(Arrays.asList(n.getIn()));
		r.addAll(Arrays.asList(n.getOut()));
		return r;
	}

	// Fractions {t, u} where a0-a1 and b0-b1 cross in x/z, each in (0, 1]: a crossing through a
	// vertex counts once, on the edge that ends there; null if they do not cross.
	static float[] cross(Vector3Df a0, Vector3Df a1, Vector3Df b0, Vector3Df b1) {
		double dax = a1.c[0] - a0.c[0], daz = a1.c[2] - a0.c[2];
		double dbx = b1.c[0] - b0.c[0], dbz = b1.c[2] - b0.c[2];
		double rx = b0.c[0] - a0.c[0], rz = b0.c[2] - a0.c[2];
		double den = dax * dbz - daz * dbx;
		if (den == 0)
			return null;
		double t = (rx * dbz - rz * dbx) / den, u = (rx * daz - rz * dax) / den;
		return t > EPS && t <= 1 + EPS && u > EPS && u <= 1 + EPS ? new float[] { t < 1 - EPS ? (float) t : 1, u < 1 - EPS ? (float) u : 1 } : null;
	}

	static final double EPS = 1e-6;

	// The crossing point in x/z (exactly the end vertex when it lies on one); its height is the mean
	// of both segments' heights there.
	static Vector3Df at(Vector3Df a0, Vector3Df a1, Vector3Df b0, Vector3Df b1, float[] tu) {
		Vector3Df a = tu[0] == 1 ? new Vector3Df(a1) : a0.add(a1.sub(a0).mul(tu[0]));
		Vector3Df b = tu[1] == 1 ? new Vector3Df(b1) : b0.add(b1.sub(b0).mul(tu[1]));
		Vector3Df p = tu[0] < 1 && tu[1] == 1 ? b : a;
		p.c[1] = (a.c[1] + b.c[1]) / 2;
		return p;
	}

	public static Vector3Df lineIntersectionHeightInterpolation(Vector3Df a0, Vector3Df a1, Vector3Df b0, Vector3Df b1) {
		float[] tu = cross(a0, a1, b0, b1);
		return tu == null ? null : at(a0, a1, b0, b1, tu);
	}

	/**
	 * Crossings between edges; with skipAdjacent, edges sharing a node are not tested. Each crossing
	 * gives both edges the same position; each list is ordered from the edge's from-node.
	 */
	public static HashMap<IGMEdge, ArrayList<IntersectionDescriptionEdge>> findSelfIntersectionsSorted(GraphModel g, INodePositionDelegate pd, boolean skipAdjacent) {
		HashMap<IGMEdge, ArrayList<IntersectionDescriptionEdge>> r = new LinkedHashMap<>();
		ArrayList<IGMEdge> es = g.getGMEdges();
		for (int i = 0; i < es.size(); i++) {
			IGMEdge a = es.get(i);
			for (int j = i + 1; j < es.size(); j++) {
				IGMEdge b = es.get(j);
				if (skipAdjacent && (a.getFromGMNode() == b.getFromGMNode() || a.getFromGMNode() == b.getToGMNode() || a.getToGMNode() == b.getFromGMNode() || a.getToGMNode() == b.getToGMNode()))
					continue;
				Vector3Df a0 = pd.getPosition(a.getFromGMNode()), a1 = pd.getPosition(a.getToGMNode());
				Vector3Df b0 = pd.getPosition(b.getFromGMNode()), b1 = pd.getPosition(b.getToGMNode());
				float[] tu = cross(a0, a1, b0, b1);
				if (tu != null) {
					Vector3Df p = at(a0, a1, b0, b1, tu);
					r.computeIfAbsent(a, k -> new ArrayList<>()).add(new IntersectionDescriptionEdge(p, tu[0]));
					r.computeIfAbsent(b, k -> new ArrayList<>()).add(new IntersectionDescriptionEdge(p, tu[1]));
				}
			}
		}
		for (ArrayList<IntersectionDescriptionEdge> l : r.values())
			l.sort(Comparator.comparingDouble(d -> d.t));
		return r;
	}
}
