/*
 * Builds a stroke graph and its planar version. The arguments are cut at each "/" into strokes.
 * Each stroke is sampled by StrokeMode.stroke, resampled and added as a chain of nodes joined by
 * edges. extractPlanarGraph then turns the whole graph into a planar one, whose nodes, corner
 * flags, degrees and edge spline tangents are printed. POSITIONS is how the graph code reads and
 * writes node positions.
 */
package example.host;

import com.esri.sketch.GraphEdgeAttribs;
import com.esri.sketch.GraphNodeAttribs;
import com.esri.sketch.GraphUtilitiesSketch;
import com.esri.sketch.StrokeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.corebounce.collections.IntList;
import org.corebounce.graph.GraphModel;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.utilities.FastLoopExtractor.INodePositionDelegate;
import org.corebounce.graph.utilities.GraphNodeSpatial;
import org.corebounce.math.Vector3Df;

/**
 * Example mode 'graph': each '/'-separated stroke is resampled as the street tool does and becomes a
 * chain of nodes, its ends and ShortStraw corners flagged; extractPlanarGraph then joins the
 * corners and the strokes' crossings.
 */
class GraphMode {

	/**
	 * Casts every node to GraphNodeSpatial, so any node handed to it must be one, or a
	 * ClassCastException follows.
	 */
	static final INodePositionDelegate POSITIONS = new INodePositionDelegate() {
		@Override
		public Vector3Df getPosition(IGMNode n) {
			return ((GraphNodeSpatial) n).getPosition();
		}

		@Override
		public void setPosition(IGMNode n, Vector3Df p) {
			((GraphNodeSpatial) n).setPosition(p);
		}
	};

	static void run(String[] args) {
		GraphModel g = new GraphModel();
		int strokes = 0;
		// The loop runs while from <= args.length, so the slice after the last "/" always becomes
		// a stroke. For "0,0 5,0 / 0,5 5,5" it takes args 0–1, then 3–4, and stops at from = 6
		// with 2 strokes. An empty slice, from a leading, doubled or trailing "/" or from no
		// arguments, has under two points, and StrokeMode.stroke rejects it.
		for (int from = 0; from <= args.length; strokes++) {
			int to = from;
			while (to < args.length && !args[to].equals("/")) {
				to++;
			}
			addStroke(g, StrokeMode.stroke(Arrays.copyOfRange(args, from, to)));
			from = to + 1;
		}
		System.out.println("Strokes: " + strokes + ", " + g.getGMNodes().size() + " nodes, " + g.getGMEdges().size() + " edges");

		HashMap<IGMEdge, StrokeUtilities.SplineParameters> splines = new HashMap<>();
		// splines is filled by extractPlanarGraph with spline parameters keyed by the planar
		// graph's edges, which the edge printout below reads.
		GraphModel planar = GraphUtilitiesSketch.extractPlanarGraph(g, GraphUtilitiesSketch.StrokeApproximation.APPROX_ONLY_CORNERS, null, splines, POSITIONS,
				GraphUtilitiesSketch.graphAttributeDelegate);

		ArrayList<IGMNode> nodes = planar.getGMNodes();
		System.out.println("Planar graph nodes:");
		for (IGMNode n : nodes) {
			// A node's number is its index in the planar node list, and its degree is the count of
			// its incoming plus outgoing edges.
			System.out.println("  " + nodes.indexOf(n) + ": " + StrokeMode.xyz(POSITIONS.getPosition(n))
					+ (GraphUtilitiesSketch.getIsCorner(n, GraphUtilitiesSketch.graphAttributeDelegate) ? " corner" : "") + ", " + (n.getIn().length + n.getOut().length) + " edges");
		}
		System.out.println("Planar graph edges (spline tangents t0, t1):");
		for (IGMEdge e : planar.getGMEdges()) {
			// The lookup relies on extractPlanarGraph having recorded parameters for each edge it
			// returned.
			StrokeUtilities.SplineParameters sp = splines.get(e);
			System.out.println("  " + nodes.indexOf(e.getFromGMNode()) + " -> " + nodes.indexOf(e.getToGMNode()) + "  t0 " + StrokeMode.xyz(sp.t0) + "  t1 " + StrokeMode.xyz(sp.t1));
		}
	}

	/** The resampled stroke as a chain of nodes; its ends and ShortStraw corners are flagged. */
	static void addStroke(GraphModel g, ArrayList<Vector3Df> stroke) {
		ArrayList<Vector3Df> dp = StrokeUtilities.resampleSimple(stroke, false, false, 0.5f);
		IntList corners = StrokeUtilities.shortStrawFindCorners(dp, true);
		GraphNodeAttribs prev = null;
		for (int i = 0; i < dp.size(); i++) {
			GraphNodeAttribs n = new GraphNodeAttribs(dp.get(i));
			// Both ends are always flagged, so a stroke whose resampling yields two points is all
			// corners.
			GraphUtilitiesSketch.setIsCorner(n, i == 0 || i == dp.size() - 1 || corners.contains(i));
			g.addNode(n);
			// Each node after the first gets one edge from its predecessor, so n nodes make a
			// chain of n - 1 edges.
			if (prev != null) {
				g.addEdges(new GraphEdgeAttribs(prev, n));
			}
			prev = n;
		}
	}
}
