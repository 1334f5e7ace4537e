// Stand-in for the host application's street graph operations.
package com.procedural.cestreet;

import com.procedural.cemodel.AlgorithmOperations.AlgorithmState.SelectionMode;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.ICELayerObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager.OP;

public class GraphOperations {
	/** Objects an edit adds to and removes from their layers. */
	static class Changes {
		final List<ICELayerObject> added = new ArrayList<>();
		final List<ICELayerObject> removed = new ArrayList<>();

		<T extends ICELayerObject> T add(T o) {
			added.add(o);
			return o;
		}

		/** Replaces the segment by a chain through the given nodes (ordered from its start) that keeps its attributes. */
		void split(CEStreetSegment s, List<CEStreetNode> nodes) {
			removed.add(s);
			CEObjectAttributeMap map = s.getLayer().getModel().getAttributeMap();
			CEStreetNode prev = s.getNode(true);
			for (int i = 0; i <= nodes.size(); i++) {
				CEStreetNode next = i < nodes.size() ? nodes.get(i) : s.getNode(false);
				CEStreetSegment piece = add(new CEStreetSegment(s.getLayer(), prev, next));
				piece.setCurveHandleFree(i == 0 ? s.getCurveHandle(true) : new Vector3Df(), true);
				piece.setCurveHandleFree(next == s.getNode(false) ? s.getCurveHandle(false) : new Vector3Df(), false);
				if (map.containsKey(s)) {
					map.put(piece, new HashMap<>(map.get(s)));
				}
				prev = next;
			}
		}

		void apply(boolean undo) {
			for (ICELayerObject o : undo ? added : removed) {
				o.getLayer().getObjects().remove(o);
			}
			for (ICELayerObject o : undo ? removed : added) {
				o.getLayer().getObjects().add(o);
			}
		}
	}

	/** Builds one segment per span between consecutive positions, from the start to the end position. */
	public static class AddGraphSegmentHelper extends Changes {
		public final CEStreetSegment[] segments;

		public AddGraphSegmentHelper(CEModel model, CEStreetLayer layer, CEStreetSegment startSegment, CEStreetNode startNode,
				Vector3Df startPos, CEStreetSegment endSegment, CEStreetNode endNode, Vector3Df endPos, List<Vector3Df> positions,
				SelectionMode mode) {
			CELayer l = layer != null ? layer : streetLayer(model);
			CEStreetNode prev = node(l, startNode, startSegment, startPos);
			segments = new CEStreetSegment[positions.size() + 1];
			for (int i = 0; i < segments.length; i++) {
				CEStreetNode next = i < positions.size() ? add(new CEStreetNode(l, positions.get(i))) : node(l, endNode, endSegment, endPos);
				segments[i] = add(new CEStreetSegment(l, prev, next));
				prev = next;
			}
		}

		/** The given node, or a new one at pos that splits the given segment, if any. */
		private CEStreetNode node(CELayer l, CEStreetNode n, CEStreetSegment s, Vector3Df pos) {
			if (n != null) {
				return n;
			}
			n = add(new CEStreetNode(s != null ? s.getLayer() : l, pos));
			if (s != null) {
				split(s, List.of(n));
			}
			return n;
		}

		private static CELayer streetLayer(CEModel model) {
			for (CELayer l : model.getLayers()) {
				if (l instanceof CEStreetLayer) {
					return l;
				}
			}
			return new CEStreetLayer(model, "Streets");
		}
	}

	/** Adds the helper's segments to their layer; each new segment gets the given attributes. */
	public static class AddGraphSegmentState extends ShapeOperation {
		private final CEModel model;
		private final Map<String, Object> attributes;
		private final AddGraphSegmentHelper helper;

		public AddGraphSegmentState(CEModel model, Map<String, Object> attributes, AddGraphSegmentHelper helper) {
			super(model.getOrigin(), "Add Street Segments");
			this.model = model;
			this.attributes = attributes;
			this.helper = helper;
		}

		public Set<ICELayerObject> getAddedIC3DObjects() {
			return new HashSet<>(helper.added);
		}

		@Override
		public void dodo() {
			helper.apply(false);
			for (CEStreetSegment s : helper.segments) {
				model.getAttributeMap().put(s, new HashMap<>(attributes));
			}
		}

		@Override
		public void undo() {
			helper.apply(true);
			for (CEStreetSegment s : helper.segments) {
				model.getAttributeMap().remove(s);
			}
		}
	}

	public static void addGraphSegment(OP op, CEModel model, AddGraphSegmentState state) {
		state.perform(op, model);
	}

	/** Splits the segment with a new node at each point; commit records it as one step. No segment: nothing. */
	public static void insertGraphNodes(CEStreetSegment segment, List<float[]> points, boolean commit) {
		if (segment == null) {
			return;
		}
		Vector3Df a = segment.getNode(true).getPosition();
		Vector3Df dir = segment.getNode(false).getPosition().sub(a);
		List<CEStreetNode> nodes = new ArrayList<>();
		Changes changes = new Changes();
		for (float[] p : points) {
			nodes.add(changes.add(new CEStreetNode(segment.getLayer(), new Vector3Df(p))));
		}
		nodes.sort(Comparator.comparingDouble(n -> n.getPosition().sub(a).dot(dir)));
		changes.split(segment, nodes);
		CEModel model = segment.getLayer().getModel();
		new ShapeOperation(model.getOrigin(), "Insert Street Nodes") {
			@Override
			public void dodo() {
				changes.apply(false);
			}

			@Override
			public void undo() {
				changes.apply(true);
			}
		}.perform(commit ? OP.COMMIT : OP.DO, model);
	}
}
