/*
 * Exercises the sketch graph utilities on small hand-built graphs whose nodes lie in the ground
 * plane. The stroke helper builds chains of GraphNodeAttribs joined by GraphEdgeAttribs and flags
 * each chain's ends as corners. The tests run extractPlanarGraph, closeGaps, the loop helpers and
 * findSubgraph on these chains. They read positions through the shared PD delegate and attributes
 * through AD. Results are checked by counting nodes and edges, by position and corner flag, and
 * against spline parameters computed directly with StrokeUtilities.calculateSplineParameters.
 */
package com.esri.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.sketch.GraphUtilitiesSketch.StrokeApproximation;
import com.esri.sketch.GraphUtilitiesSketch.StrokeInterpretation;
import com.esri.sketch.GraphUtilitiesSketch.SubGraph;
import com.esri.sketch.StrokeUtilities.SplineParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.corebounce.graph.GraphModel;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.utilities.FastLoopExtractor.INodePositionDelegate;
import org.corebounce.graph.utilities.GraphNodeSpatial;
import org.corebounce.math.Vector3Df;
import org.junit.jupiter.api.Test;

class GraphUtilitiesSketchTest {

	/**
	 * Position delegate that reads and writes the node's own position; it casts, so every node
	 * handed to it must be a GraphNodeSpatial.
	 */
	static final INodePositionDelegate PD = new INodePositionDelegate() {
		public Vector3Df getPosition(IGMNode n) {
			return ((GraphNodeSpatial) n).getPosition();
		}

		public void setPosition(IGMNode n, Vector3Df p) {
			((GraphNodeSpatial) n).setPosition(p);
		}
	};
	/**
	 * The utilities' own attribute delegate, passed to every call here that takes one and also
	 * used directly to set and read attributes.
	 */
	static final GraphUtilitiesSketch.IAttributeDelegate AD = GraphUtilitiesSketch.graphAttributeDelegate;

	/**
	 * Points vary in x and z only; y is always 0, the ground plane the utilities work in.
	 */
	static Vector3Df v(float x, float z) {
		return new Vector3Df(x, 0, z);
	}

	static GraphNodeAttribs node(float x, float z) {
		return new GraphNodeAttribs(v(x, z));
	}

	/** A stroke of n + 1 nodes from a to b, its ends flagged as corners. */
	static ArrayList<GraphNodeAttribs> stroke(GraphModel g, Vector3Df a, Vector3Df b, int n) {
		ArrayList<GraphNodeAttribs> s = new ArrayList<>();
		for (int k = 0; k <= n; k++) {
			// Node k lies k / n of the way from a to b: for a (0, 0), b (10, 10) and n 10, node 5
			// sits at (5, 5).
			GraphNodeAttribs node = new GraphNodeAttribs(a.add(b.sub(a).mul((float) k / n)));
			GraphUtilitiesSketch.setIsCorner(node, k == 0 || k == n);
			// Each node after the first is linked from its predecessor, so n + 1 nodes give n
			// edges all directed from a towards b.
			if (k > 0)
				g.addEdges(new GraphEdgeAttribs(s.get(k - 1), node));
			s.add(node);
		}
		return s;
	}

	/**
	 * Counts edges touching n in either direction; stroke ends have 1, inner nodes 2.
	 */
	static int degree(IGMNode n) {
		return n.getIn().length + n.getOut().length;
	}

	@Test
	void twoCrossingStrokesGiveFourArmsMeetingAtOneCrossingNode() {
		GraphModel g = new GraphModel();
		stroke(g, v(0, 0), v(10, 10), 10); // both strokes have a node at the crossing (5, 5)
		stroke(g, v(0, 10), v(10, 0), 10);
		HashMap<IGMEdge, SplineParameters> splines = new HashMap<>();
		// Only corners and crossings become nodes; null is passed as the interpretation, and one
		// spline per output edge goes into the map.
		GraphModel planar = GraphUtilitiesSketch.extractPlanarGraph(g, StrokeApproximation.APPROX_ONLY_CORNERS, null, splines, PD, AD);
		// Four stroke ends plus one crossing node shared by both strokes, each stroke split there
		// into two arms.
		assertEquals(5, planar.getGMNodes().size());
		assertEquals(4, planar.getGMEdges().size());
		// The crossing is the only node with four edges, so it is found by degree rather than by
		// position.
		IGMNode crossing = planar.getGMNodes().stream().filter(n -> degree(n) == 4).findFirst().orElseThrow();
		assertEquals(v(5, 5), PD.getPosition(crossing));
		assertTrue(GraphUtilitiesSketch.getIsCorner(crossing, AD));
		for (IGMEdge e : planar.getGMEdges())
			assertTrue(e.getFromGMNode() == crossing || e.getToGMNode() == crossing);
		// The spline map holds exactly one entry per edge of the result.
		assertEquals(planar.getGMEdges().size(), splines.size());
	}

	@Test
	void planarGraphFiltersByInterpretationSplitsCrossingsAndSetsSplines() {
		GraphModel g = new GraphModel();
		ArrayList<GraphNodeAttribs> a = stroke(g, v(0, 0), v(9, 0), 3); // crossed inside its middle edge
		stroke(g, v(4, -2), v(4, 2), 1);
		GraphEdgeAttribs blocks = new GraphEdgeAttribs(node(0, 5), node(9, 5));
		blocks.setAttribute("ATTRIB_INTERPRETATIONMODE", StrokeInterpretation.INTERPRET_BLOCKS);
		g.addEdges(blocks);
		HashMap<IGMEdge, SplineParameters> splines = new HashMap<>();
		// ALLPOINTS keeps every stroke node; the stroke edges carry no interpretation attribute
		// yet stay, while the INTERPRET_BLOCKS edge is dropped under INTERPRET_STREETS.
		GraphModel planar = GraphUtilitiesSketch.extractPlanarGraph(g, StrokeApproximation.APPROX_ALLPOINTS, StrokeInterpretation.INTERPRET_STREETS, splines, PD, AD);
		assertEquals(9, planar.getGMNodes().size()); // unconnected clones of the dropped edge's nodes stay
		// Stroke a's three edges, one more from splitting its middle edge at (4, 0), and the
		// crossing stroke's two halves.
		assertEquals(3 + 1 + 2, planar.getGMEdges().size());
		for (IGMEdge e : planar.getGMEdges()) {
			// Edges are matched by position because the result holds clones; the edge from (0, 0)
			// ends at (3, 0), whose next node is now the crossing (4, 0), the last control point.
			Vector3Df f = PD.getPosition(e.getFromGMNode()), t = PD.getPosition(e.getToGMNode());
			assertFalse(f.c[2] == 5, "the blocks edge is filtered out");
			if (f.equals(v(0, 0))) // outer points: the lone neighbour (A,A,B,C), as for chain A-B-C-D
				assertEquals(StrokeUtilities.calculateSplineParameters(f, f, t, v(4, 0)).t1, splines.get(e).t1);
		}
		assertTrue(planar.getGMNodes().stream().noneMatch(a::contains), "the input nodes are cloned");
	}

	@Test
	void onlyCornersAreJoinedAlongAStroke() {
		GraphModel g = new GraphModel();
		ArrayList<GraphNodeAttribs> s = stroke(g, v(0, 0), v(8, 0), 4);
		GraphUtilitiesSketch.setIsCorner(s.get(2), true);
		// With only corners kept and no interpretation or spline map, the chain collapses to spans
		// between consecutive corners; the nodes at x 2 and 6 vanish.
		GraphModel planar = GraphUtilitiesSketch.extractPlanarGraph(g, StrokeApproximation.APPROX_ONLY_CORNERS, null, null, PD, AD);
		ArrayList<Vector3Df> ends = new ArrayList<>();
		for (IGMEdge e : planar.getGMEdges())
			ends.addAll(List.of(PD.getPosition(e.getFromGMNode()), PD.getPosition(e.getToGMNode())));
		// Edges come out in stroke order and keep the stroke's direction.
		assertEquals(List.of(v(0, 0), v(4, 0), v(4, 0), v(8, 0)), ends);
		assertEquals(3, planar.getGMNodes().size());
	}

	@Test
	void closeGapsMovesADanglingEndOntoTheNearestCrossing() {
		GraphModel g = new GraphModel();
		stroke(g, v(0, 0), v(10, 0), 1);
		stroke(g, v(0, -0.5f), v(10, -0.5f), 1); // crossed farther on
		ArrayList<GraphNodeAttribs> t = stroke(g, v(5, 1), v(5, 5), 2);
		GraphUtilitiesSketch.closeGaps(g, 0.5f, PD); // too short to reach
		assertEquals(v(5, 1), PD.getPosition(t.get(0)));
		// At 2 m both lines are in reach; the end lands on the nearer one, 1 m away at (5, 0), not
		// the line at z -0.5.
		GraphUtilitiesSketch.closeGaps(g, 2, PD);
		assertEquals(0f, v(5, 0).distance(PD.getPosition(t.get(0))), 1e-5f);
		// The far end has nothing within 2 m and stays where it was.
		assertEquals(v(5, 5), PD.getPosition(t.get(2)));
		assertEquals(v(5, 3), PD.getPosition(t.get(1)), "only ends move");
	}

	@Test
	void loopLengthInsideAndDeadEndRemoval() {
		GraphNodeAttribs a = node(0, 0), b = node(10, 0), c = node(10, 10), d = node(0, 10), e = node(5, 5), f = node(5, 7);
		ArrayList<IGMNode> loop = new ArrayList<>(List.of(a, b, c, d));
		assertEquals(40f, GraphUtilitiesSketch.calcLoopLength(loop, PD), 1e-5f);
		// The test is made in x and z only, so a y of 99 does not matter.
		assertTrue(GraphUtilitiesSketch.isInside(loop, new Vector3Df(3, 99, 9), PD));
		assertFalse(GraphUtilitiesSketch.isInside(loop, v(11, 5), PD));
		// c, e, f, e, c walks out to f and back, a dead end; removing it leaves the square.
		ArrayList<IGMNode> spiky = new ArrayList<>(List.of(a, b, c, e, f, e, c, d));
		GraphUtilitiesSketch.removeDeadEnds(spiky);
		assertEquals(loop, spiky);
		// The spike wraps past the list's end (f and e at the front, e at the back); what remains
		// is the square starting at d.
		ArrayList<IGMNode> wrapped = new ArrayList<>(List.of(f, e, c, d, a, b, c, e));
		GraphUtilitiesSketch.removeDeadEnds(wrapped);
		assertEquals(List.of(d, a, b, c), wrapped);
	}

	@Test
	void subgraphsMatchByPositions() {
		GraphNodeAttribs a = node(0, 0), b = node(1, 0), c = node(0, 1);
		SubGraph loop = new SubGraph(new ArrayList<>(List.of(a, b, c)));
		// These subgraphs hold new nodes at equal positions, so a match must go by position, not
		// identity.
		SubGraph rotated = new SubGraph(new ArrayList<>(List.of(node(1, 0), node(0, 1), node(0, 0))));
		SubGraph reversed = new SubGraph(new ArrayList<>(List.of(node(0, 0), node(0, 1), node(1, 0))));
		// The same cyclic order starting elsewhere matches; the reversed order does not, as the
		// null below shows.
		assertSame(rotated, GraphUtilitiesSketch.findSubgraph(List.of(reversed, rotated), loop, PD));
		assertNull(GraphUtilitiesSketch.findSubgraph(List.of(reversed), loop, PD));
		SubGraph multi = new SubGraph();
		multi.initFromMultiLoop(new ArrayList<>(List.of(new ArrayList<>(List.of(a, b)), new ArrayList<>(List.of(b, c)))));
		SubGraph pair = new SubGraph(node(0, 0), node(1, 0));
		// A two-node query picks pair even though multi, which also holds a and b, is searched
		// first.
		assertSame(pair, GraphUtilitiesSketch.findSubgraph(List.of(multi, pair), new SubGraph(a, b), PD));
		assertSame(multi, GraphUtilitiesSketch.findSubgraph(List.of(pair, multi), loop, PD)); // as a set
	}

	@Test
	void cornerFlagsGoThroughTheAttributeDelegate() {
		GraphNodeAttribs a = node(0, 0), b = node(1, 0), c = node(2, 0);
		GraphUtilitiesSketch.setIsCorner(a, true);
		GraphUtilitiesSketch.setIsCorner(b, false);
		// A non-Boolean value under the corner key counts as not a corner.
		AD.setAttribute(c, GraphNodeAttribs.ATTRIB_NODE_ISCORNER, "yes");
		assertTrue(GraphUtilitiesSketch.getIsCorner(a, AD) && StrokeUtilities.isCorner(a, AD));
		assertFalse(GraphUtilitiesSketch.getIsCorner(b, AD) || GraphUtilitiesSketch.getIsCorner(c, AD) || StrokeUtilities.isCorner(c, AD));
		GraphNodeSpatial plain = new GraphNodeSpatial();
		// A plain GraphNodeSpatial takes no attributes: the set has no effect and the get returns
		// null.
		AD.setAttribute(plain, GraphNodeAttribs.ATTRIB_NODE_ISCORNER, true);
		assertNull(AD.getAttribute(plain, GraphNodeAttribs.ATTRIB_NODE_ISCORNER));
		ArrayList<IGMNode> nodes = new ArrayList<>(List.of(a, b, c, plain));
		// b is flagged false, c holds a string and plain holds nothing, so only a survives.
		StrokeUtilities.removeNonCorners(nodes, AD);
		assertEquals(List.of(a), nodes);
		GraphEdgeAttribs e = new GraphEdgeAttribs(a, b);
		AD.setAttribute(e, "ATTRIB_INTERPRETATIONMODE", StrokeInterpretation.INTERPRET_STREETS);
		assertSame(StrokeInterpretation.INTERPRET_STREETS, AD.getAttribute(e, "ATTRIB_INTERPRETATIONMODE"));
	}
}
