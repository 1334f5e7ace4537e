package com.esri.sketch;

import static org.corebounce.graph.utilities.FastLoopExtractor.getOtherNode;

import com.esri.sketch.StrokeUtilities.SplineParameters;
import com.esri.texture.preparation.rectify.geom2D.Polygon2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.corebounce.graph.GraphModel;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.utilities.FastLoopExtractor.INodePositionDelegate;
import org.corebounce.graph.utilities.GraphUtilities;
import org.corebounce.graph.utilities.GraphUtilities.IntersectionDescriptionEdge;
import org.corebounce.math.Vector2D;
import org.corebounce.math.Vector3Df;

public class GraphUtilitiesSketch {

	/**
	 * graph attributes are accessed through this attribute delegate.
	 */
	public static IAttributeDelegate graphAttributeDelegate = new GraphAttributeDelegate();

	/**
	 * Only x and z are used; the test runs in the horizontal plane and ignores height.
	 */
	public static boolean isInside(ArrayList<IGMNode> loop, Vector3Df point, INodePositionDelegate positionDelegate) {
		Polygon2D pg = new Polygon2D();
		for (IGMNode n : loop) {
			Vector3Df p = positionDelegate.getPosition(n);
			pg.addVertex(new Vector2D(p.c[0], p.c[2]));
		}
		return pg.isInside(new Vector2D(point.c[0], point.c[2]), false);
	}

	/**
	 * A missing or non-Boolean attribute counts as not a corner.
	 */
	public static boolean getIsCorner(IGMNode n, IAttributeDelegate attributeDelegate) {
		Object o = attributeDelegate.getAttribute(n, GraphNodeAttribs.ATTRIB_NODE_ISCORNER);
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		return false;
	}

	public enum StrokeApproximation {
		APPROX_ONLY_CORNERS, APPROX_ALLPOINTS
	};

	public enum StrokeInterpretation {
		INTERPRET_JUSTLINE, INTERPRET_POLYGON_SKETCH, INTERPRET_POLYGON_FEATURES, INTERPRET_STREETS, INTERPRET_BLOCKS
	};

	/**
	 * build a planar graph for a drawing. if approximationMode is
	 * APPROX_ONLY_CORNER will connect all corners regardless of the
	 * interpretation. all curves will be substituted by straight line segments.
	 * 
	 * if interpretation is null all edges will be taken into account
	 */
	public static GraphModel extractPlanarGraph(GraphModel g, StrokeApproximation approximationMode, StrokeInterpretation interpretation, HashMap<IGMEdge, SplineParameters> splineParameters,
			INodePositionDelegate positionDelegate, IAttributeDelegate attributeDelegate) {
		GraphModel planar = new GraphModel();

		HashMap<IGMNode, IGMNode> map = new HashMap<IGMNode, IGMNode>();

		//
		// clone nodes
		//
		for (IGMNode n : g.getGMNodes()) {
			if (interpretation != null) {
				HashSet<IGMEdge> edges = GraphUtilities.getAllEdges(n);
				for (IGMEdge e : edges) {
					Object o = attributeDelegate.getAttribute(e, "ATTRIB_INTERPRETATIONMODE");
					if (o instanceof StrokeInterpretation) {
						if ((StrokeInterpretation) o != interpretation) {

						}
					}
				}
			}
			// Every node is cloned, so nodes whose edges are all filtered out remain in the planar
			// graph unconnected.
			GraphNodeAttribs clone = new GraphNodeAttribs(n);
			map.put(n, clone);
			planar.addNode(clone);
		}

		//
		// clone edges
		//
		for (IGMEdge e : g.getGMEdges()) {

			// test if edges should be taken into account
			if (interpretation != null) {
				// Edges with no interpretation attribute, or a value that is not a
				// StrokeInterpretation, are always kept.
				Object o = attributeDelegate.getAttribute(e, "ATTRIB_INTERPRETATIONMODE");
				if (o instanceof StrokeInterpretation) {
					if ((StrokeInterpretation) o != interpretation) {
						continue;
					}
				}
			}

			IGMNode from = e.getFromGMNode();
			IGMNode to = e.getToGMNode();
			IGMNode new_from = map.get(from);
			IGMNode new_to = map.get(to);
			// Edges are rebuilt between the clones, so the planar graph holds none of the input
			// graph's nodes.
			GraphEdgeAttribs clone = new GraphEdgeAttribs(new_from, new_to);
			planar.addEdges(clone);
		}

		//
		// split edges at self intersections
		//
		// split edges if two lines intersect and no common node exists
		HashMap<IGMEdge, ArrayList<IntersectionDescriptionEdge>> intersections = GraphUtilities.findSelfIntersectionsSorted(planar, positionDelegate, true);
		// Splitting must come before corner shortcutting so intersection nodes, flagged as
		// corners, become endpoints of shortcuts.
		splitOnIntersectionsAttribs(positionDelegate, attributeDelegate, planar, intersections);

		//
		// special handling for only connecting corners
		//
		if (approximationMode == StrokeApproximation.APPROX_ONLY_CORNERS) {

			//
			// shortcut edges
			//
			mainLoop: for (IGMEdge e : planar.getGMEdges()) {
				IGMNode from = e.getFromGMNode();
				IGMNode to = e.getToGMNode();

				// only attribute nodes carry corner flags
				if (!(from instanceof GraphNodeAttribs) || !(to instanceof GraphNodeAttribs)) {
					continue;
				}

				// skip edges that already connect two corners
				if (getIsCorner(from, attributeDelegate) && getIsCorner(to, attributeDelegate)) {
					continue;
				}

				// check if we have a valid start
				if (getIsCorner(from, attributeDelegate)) {
					// connect to next corner
					IGMEdge curEdge = e;
					IGMNode curNode = to;
					while (true) {
						// The walk gives up without a shortcut at a dead end or junction, or when
						// it returns to its start, as on a closed loop with a single corner.
						curEdge = nextContinuousEdge(curEdge, curNode);
						if (curEdge == null)
							continue mainLoop;
						curNode = getOtherNode(curEdge, curNode);
						if (curNode == from)
							continue mainLoop;
						if (curNode instanceof GraphNodeAttribs) {
							if (getIsCorner(curNode, attributeDelegate)) {
								break;
							}
						}
					}
					// add direct connection
					GraphEdgeAttribs nn = new GraphEdgeAttribs(from, curNode);
					planar.addEdges(nn);
				}

			}

			//
			// remove edges that end on nodes that have been marked as non corners
			//

			// collect edges
			LinkedList<IGMEdge> edges = new LinkedList<IGMEdge>();
			for (IGMEdge e : planar.getGMEdges()) {
				IGMNode from = e.getFromGMNode();
				IGMNode to = e.getToGMNode();
				if (!(from instanceof GraphNodeAttribs) || !(to instanceof GraphNodeAttribs)) {
					continue;
				}

				// check if not both nodes are corners
				if (!getIsCorner(from, attributeDelegate) || !getIsCorner(to, attributeDelegate)) {
					edges.add(e);
				}
			}

			// remove them from the graph
			for (IGMEdge e : edges) {
				planar.removeEdges(e);
			}

			// collect nodes
			LinkedList<IGMNode> nodes = new LinkedList<IGMNode>();
			for (IGMNode n : planar.getGMNodes()) {
				// With the default delegate, nodes that do not implement INodeAttribute read as
				// non-corners and are removed too. Edges are removed before nodes.
				if (!getIsCorner(n, attributeDelegate)) {
					nodes.add(n);
				}
			}

			// remove them from the graph
			for (IGMNode e : nodes) {
				planar.removeNodes(e);
			}

		}

		//
		// for coherence determine spline parameters
		//
		if (splineParameters != null) {
			// Outer control points come from the neighbour across the single other edge when an
			// endpoint has exactly two edges; otherwise the endpoint is repeated. For chain
			// A-B-C-D, edge B-C uses (A,B,C,D), and edge A-B uses (A,A,B,C).
			for (IGMEdge e : planar.edges()) {
				IGMNode from = e.getFromGMNode();
				IGMNode to = e.getToGMNode();
				Vector3Df f = positionDelegate.getPosition(from);
				Vector3Df t = positionDelegate.getPosition(to);
				Vector3Df fs = f;
				Vector3Df ts = t;
				HashSet<IGMEdge> edges_sp = GraphUtilities.getAllEdges(e.getFromGMNode());
				if (edges_sp.size() == 2) {
					edges_sp.remove(e);
					IGMEdge single_edge = edges_sp.iterator().next();
					fs = positionDelegate.getPosition(getOtherNode(single_edge, e.getFromGMNode()));
				}
				HashSet<IGMEdge> edges_ep = GraphUtilities.getAllEdges(e.getToGMNode());
				if (edges_ep.size() == 2) {
					edges_ep.remove(e);
					IGMEdge single_edge = edges_ep.iterator().next();
					ts = positionDelegate.getPosition(getOtherNode(single_edge, e.getToGMNode()));
				}
				SplineParameters sp = StrokeUtilities.calculateSplineParameters(fs, f, t, ts);
				splineParameters.put(e, sp);
			}
		}

		return planar;
	}

	private static void splitOnIntersectionsAttribs(INodePositionDelegate positionDelegate, IAttributeDelegate attributeDelegate,

	GraphModel planar, HashMap<IGMEdge, ArrayList<IntersectionDescriptionEdge>> intersections) {
		// Keyed by intersection position so that both edges of a crossing reuse one node; this
		// only works when equal positions compare equal as map keys.
		HashMap<Vector3Df, IGMNode> store = new HashMap<Vector3Df, IGMNode>();

		for (IGMEdge e : intersections.keySet()) {
			ArrayList<IntersectionDescriptionEdge> inter = intersections.get(e);
			IGMNode from = e.getFromGMNode();
			// The list must be ordered along the edge starting at its from-node, because each
			// piece is chained from the previous intersection node.
			for (IntersectionDescriptionEdge i : inter) {

				// check if double point already has been inserted
				IGMNode n = store.get(i.intersectionPosition);
				if (n == null) {
					// insert corner point
					n = new GraphNodeAttribs();
					attributeDelegate.setAttribute(n, GraphNodeAttribs.ATTRIB_NODE_ISCORNER, true);
					positionDelegate.setPosition(n, i.intersectionPosition);
					planar.addNode(n);
					store.put(i.intersectionPosition, n);
				}

				// connect to the intersection node unless both coincide
				float len = positionDelegate.getPosition(from).distance(positionDelegate.getPosition(n));

				// Skips a zero-length edge when an intersection lies exactly on the current start
				// node.
				if (len > 0.0f) {
					GraphEdgeAttribs nn = new GraphEdgeAttribs(from, n);
					planar.addEdges(nn);
				}

				// store new node if next segment wants to attach to it
				from = n;
			}
			// connect the last node to the end of the edge
			GraphEdgeAttribs nn = new GraphEdgeAttribs(from, e.getToGMNode());
			planar.addEdges(nn);

			// remove old edge
			planar.removeEdges(e);
		}
	}

	/**
	 * Returns the other edge only when pivot has exactly two incident edges; ends and junctions
	 * give null.
	 */
	public static IGMEdge nextContinuousEdge(IGMEdge e, IGMNode pivot) {
		ArrayList<IGMEdge> edges_trans = new ArrayList<IGMEdge>();
		edges_trans.addAll(Arrays.asList(pivot.getIn()));
		edges_trans.addAll(Arrays.asList(pivot.getOut()));
		if (edges_trans.size() != 2) {
			return null;
		}
		if (edges_trans.size() == 2) {
			if (edges_trans.get(0) == e) {
				return edges_trans.get(1);
			} else
				return edges_trans.get(0);
		}
		return null;
	}

	/**
	 * The loop is treated as closed, with the last node joined back to the first. A unit square
	 * gives 4; an empty loop gives 0.
	 */
	public static float calcLoopLength(ArrayList<IGMNode> loop, INodePositionDelegate positionDelegate) {
		float len = 0.0f;
		for (int i = 0; i < loop.size(); i++) {
			len += positionDelegate.getPosition(loop.get(i)).distance(positionDelegate.getPosition(loop.get((i + 1) % loop.size())));
		}
		return len;
	}

	static int getNodeEdgeCount(IGMNode n) {
		return n.getIn().length + n.getOut().length;
	}

	/**
	 * 
	 * finds next corner if the edge does not connect two corners.
	 */
	static IGMNode findNextCorner(IGMEdge e, IGMNode n, IAttributeDelegate attributeDelegate) {
		// Returns n itself when it is a corner, and null on reaching a dead end or junction before
		// any corner.
		IGMEdge cur = e;
		IGMNode curNode = n;
		while (true) {
			if (cur == null) {
				return null;
			}
			if (getIsCorner(curNode, attributeDelegate)) {
				return curNode;
			}
			cur = nextContinuousEdge(cur, curNode);
			if (cur == null) {
				return null;
			}
			curNode = getOtherNode(cur, curNode);
		}
	}

	/**
	 * extend sides and attach them to corner nodes.
	 * 
	 * @return 0 if start point has been extended, 1 if end point has been
	 *         extended, otherwise -1
	 */
	static int extendSide(IGMEdge e, INodePositionDelegate positionDelegate, float side_mult, IAttributeDelegate attributeDelegate) {
		Vector3Df edge_start = positionDelegate.getPosition(e.getFromGMNode());
		Vector3Df edge_end = positionDelegate.getPosition(e.getToGMNode());

		int mode = -1;

		// Only a dangling end whose other end is connected is moved, away from the next corner by
		// side_mult times their distance. Start (0,0,0), corner (10,0,0), side_mult 0.1 gives new
		// start (-1,0,0).
		if (getNodeEdgeCount(e.getFromGMNode()) == 1 && getNodeEdgeCount(e.getToGMNode()) > 1) {
			mode = 0;
			IGMNode nodeNext = findNextCorner(e, e.getToGMNode(), attributeDelegate);
			edge_start = edge_start.add(edge_start.sub(nodeNext != null ? positionDelegate.getPosition(nodeNext) : edge_end).mul(side_mult, null));
		} else if (getNodeEdgeCount(e.getToGMNode()) == 1 && getNodeEdgeCount(e.getFromGMNode()) > 1) {
			mode = 1;
			IGMNode nodeNext = findNextCorner(e, e.getFromGMNode(), attributeDelegate);
			edge_end = edge_end.add(edge_end.sub(nodeNext != null ? positionDelegate.getPosition(nodeNext) : edge_start).mul(side_mult, null));
		}

		if (mode == 0) {
			positionDelegate.setPosition(e.getFromGMNode(), edge_start);
		} else if (mode == 1) {
			positionDelegate.setPosition(e.getToGMNode(), edge_end);
		}

		return mode;
	}

	/**
	 * 
	 * attaches graph for easy loop extraction.
	 */
	static void fillGraphGaps(GraphModel g, INodePositionDelegate positionDelegate, IAttributeDelegate attributeDelegate, float side_mult) {

		// check for dangling edges and attach them to corner points

		for (IGMEdge e : g.edges()) {
			extendSide(e, positionDelegate, side_mult, attributeDelegate);
		}

	}

	/**
	 * Loops match regardless of starting node, but only in the same direction. The first node is
	 * anchored by exact equality; the rest allow 0.0001 distance. For example, [A,B,C] against
	 * [B,C,A] gives offset 2.
	 */
	static boolean compareLoops(ArrayList<IGMNode> loopA, ArrayList<IGMNode> loopB, INodePositionDelegate positionDelegate) {
		// check length
		if (loopA.size() != loopB.size()) {
			return false;
		}

		// find common node
		int offset = -1;
		Vector3Df pA = positionDelegate.getPosition(loopA.get(0));
		for (int i = 0; i < loopB.size(); i++) {
			if (pA.equals(positionDelegate.getPosition(loopB.get(i)))) {
				offset = i;
				break;
			}
		}
		if (offset == -1) {
			return false;
		}

		for (int i = 0; i < loopB.size(); i++) {
			if (positionDelegate.getPosition(loopA.get(i)).distance(positionDelegate.getPosition(loopB.get((i + offset) % loopB.size()))) > 0.0001f) {
				return false;
			}
		}

		return true;
	}

	/**
	 * simplifies a loop by removing dead segments.
	 */
	public static void removeDeadEnds(ArrayList<IGMNode> loop) {
		// A node whose two neighbours are the same node is a spike tip; it goes with the second
		// visit of the node it hangs on. The scan restarts after each removal until none remain.
		boolean suc = true;
		while (suc) {
			suc = false;
			for (int i = 0; i < loop.size(); i++) {
				IGMNode left = i == 0 ? loop.get(loop.size() - 1) : loop.get(i - 1);
				IGMNode right = loop.get((i + 1) % loop.size());
				if (left == right) {
					suc = true;
					loop.remove(i);
					if (!loop.isEmpty())
						loop.remove(i % loop.size());
					break;
				}
			}
		}
	}

	/**
	 * tests dangling edge ends, grown by grow along their edge, against the other edges; a grown
	 * end that crosses one moves onto the crossing nearest to it.
	 */
	public static void closeGaps(GraphModel g, float grow, INodePositionDelegate positionDelegate) {
		for (IGMEdge e : g.edges()) {
			for (int i = 0; i < 2; i++) {
				IGMNode n = i == 0 ? e.getFromGMNode() : e.getToGMNode();
				if (n.getIn().length + n.getOut().length == 1) {
					IGMNode no = getOtherNode(e, n);

					Vector3Df from = positionDelegate.getPosition(n);
					Vector3Df to = from.add(from.sub(positionDelegate.getPosition(no)).normalize().mul(grow));

					for (IGMEdge ee : g.edges()) {
						if (e == ee) {
							continue;
						}
						Vector3Df x = GraphUtilities.lineIntersectionHeightInterpolation(from, to, positionDelegate.getPosition(ee.getFromGMNode()), positionDelegate.getPosition(ee.getToGMNode()));
						if (x != null)
							positionDelegate.setPosition(n, to = x);
					}

				}
			}
		}
	}

	/**
	 * Stores a Boolean so getIsCorner reads it as true or false.
	 */
	public static void setIsCorner(GraphNodeAttribs n, boolean isCorner) {
		n.setAttribute(GraphNodeAttribs.ATTRIB_NODE_ISCORNER, isCorner ? Boolean.TRUE : Boolean.FALSE);
	}

	public static interface INodeAttribute {
		public Object getAttribute(String name);

		public void setAttribute(String name, Object o);
	}

	public static interface IAttributeDelegate {
		public Object getAttribute(Object n, String name);

		public void setAttribute(Object n, String name, Object v);
	}

	/**
	 * Objects not implementing INodeAttribute read as null, and writes to them are ignored.
	 */
	public static class GraphAttributeDelegate implements IAttributeDelegate {
		public GraphAttributeDelegate() {

		}

		@Override
		public Object getAttribute(Object n, String name) {
			if (n instanceof INodeAttribute) {
				return ((INodeAttribute) n).getAttribute(name);
			}
			return null;
		}

		@Override
		public void setAttribute(Object n, String name, Object v) {
			if (n instanceof INodeAttribute) {
				((INodeAttribute) n).setAttribute(name, v);
			}
		}

	}

	/**
	 * Returns the first subgraph with matching positions, or null.
	 */
	public static SubGraph findSubgraph(Collection<SubGraph> subgraphs, SubGraph other, INodePositionDelegate positionDelegate) {
		for (SubGraph gs : subgraphs) {
			if (gs.comparePositions(other, positionDelegate))
				return gs;
		}
		return null;
	}

	public static class SubGraph {
		public SubGraph() {
		}

		public SubGraph(IGMNode from, IGMNode to) {
			edges = new HashSet<IGMEdge>();
			nodes = new HashSet<IGMNode>();
			nodes.add(from);
			nodes.add(to);
		}

		/**
		 * An ordered list is kept so that comparePositions takes the cyclic loop comparison.
		 */
		public SubGraph(ArrayList<IGMNode> loop) {
			edges = new HashSet<IGMEdge>();
			nodes = new ArrayList<IGMNode>(loop);
		}

		Collection<IGMEdge> edges = null;
		public Collection<IGMNode> nodes = null;

		public void initFromMultiLoop(ArrayList<ArrayList<IGMNode>> multiloop) {
			edges = new HashSet<IGMEdge>();
			// The set drops nodes shared by several loops; edges stays empty.
			nodes = new HashSet<IGMNode>();

			for (ArrayList<IGMNode> l : multiloop) {
				for (IGMNode n : l) {
					nodes.add(n);
				}
			}
		}

		boolean comparePositions(SubGraph other, INodePositionDelegate positionDelegate) {
			if (other.edges.size() != edges.size()) {
				return false;
			}
			if (other.nodes.size() != nodes.size()) {
				return false;
			}

			// check if nodes face each other
			HashMap<IGMNode, IGMNode> nodes_assigned = new HashMap<IGMNode, IGMNode>();

			if (nodes instanceof ArrayList && other.nodes instanceof ArrayList) {
				return compareLoops((ArrayList<IGMNode>) nodes, (ArrayList<IGMNode>) other.nodes, positionDelegate);
			}

			for (IGMNode n : nodes) {
				int counter = 0;
				Vector3Df p = positionDelegate.getPosition(n);
				for (IGMNode nn : other.nodes) {
					Vector3Df pp = positionDelegate.getPosition(nn);

					// Each node must match exactly one node of the other subgraph within 1e-6;
					// none or several means no match.
					if (p.distance(pp) < 0.000001) {
						counter++;
						nodes_assigned.put(nn, n);
					}
				}
				if (counter != 1) {
					return false;
				}
			}
			// check if edges match up
			for (IGMEdge e : edges) {
				int counter = 0;
				for (IGMEdge ee : other.edges) {
					// Edge direction matters, so a reversed edge does not count.
					if (e.getFromGMNode() == nodes_assigned.get(ee.getFromGMNode()) && e.getToGMNode() == nodes_assigned.get(ee.getToGMNode())) {
						counter++;
					}
				}
				if (counter != 1) {
					return false;
				}
			}
			return true;
		}

	}

}
