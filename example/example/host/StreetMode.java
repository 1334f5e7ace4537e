/*
 * Replays a sketched street stroke. It optionally seeds a Streets layer with one straight street
 * and converts the stroke's ground points to screen positions. The street tool then gets a hover
 * and press at the first point, evenly spaced drags along each span and a release at the last
 * point. Finally the layer's nodes and segments are listed under generated names, with the
 * selection and the undo history.
 */
package example.host;

import com.esri.sketch.tools.SketchToolImmediateStreet;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cestreet.CEStreetLayer;
import com.procedural.cestreet.CEStreetNode;
import com.procedural.cestreet.CEStreetSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * Example mode 'street [--existing A B] P1 P2 ...': with --existing, the model first holds a straight
 * street A-B. Then press at P1, drag through the points (samples a few pixels apart) and release at the
 * last; one point is a click. Prints the street layer's nodes and segments, the selection and the history.
 */
class StreetMode {

	/** Pixels between two drag samples. */
	private static final float STEP = 4;

	static void run(String[] args) {
		int first = 0;
		// --existing consumes arguments 1 and 2, so the stroke points start at index 3.
		if (args.length > 0 && args[0].equals("--existing")) {
			if (args.length < 3) {
				throw new IllegalArgumentException("--existing needs two points: street --existing A B P1 P2 ...");
			}
			first = 3;
		}
		// At least one stroke point must follow the optional seed street.
		if (args.length <= first) {
			throw new IllegalArgumentException("street needs at least one point: street [--existing A B] P1 P2 ...");
		}
		Stage stage = new Stage();
		CEStreetLayer layer = new CEStreetLayer(stage.model, "Streets");
		if (first > 0) {
			CEStreetNode a = new CEStreetNode(layer, Stage.ground(Host.parseXZ(args[1])));
			CEStreetNode b = new CEStreetNode(layer, Stage.ground(Host.parseXZ(args[2])));
			// The seed nodes and segment are added in this order, which makes them N1, N2 and S1
			// in the listing as long as they keep their place in the layer.
			layer.getObjects().addAll(List.of(a, b, new CEStreetSegment(layer, a, b)));
		}
		List<UIVector> points = new ArrayList<>();
		for (int i = first; i < args.length; i++) {
			points.add(stage.screen(Host.parseXZ(args[i])));
		}

		System.out.println("Terrain: height = 0.1 X + 0.2 Z");
		// A single point is a click: begin and end at the same position with no drag, since the
		// span list below is then empty.
		System.out.println(points.size() == 1 ? "Click" : "Stroke through " + points.size() + " points");
		SketchToolImmediateStreet tool = new SketchToolImmediateStreet();
		stage.td.attach(tool);
		UIVector from = points.get(0);
		tool.move(from);
		if (!tool.begin(from)) {
			System.out.println("The press hit no terrain: nothing sketched.");
		} else {
			for (UIVector to : points.subList(1, points.size())) {
				// Each span is cut into ceil(length / STEP) drags, at least one. A 10-pixel span
				// gives 3 drags, at one third, two thirds and the end; a repeated point gives one
				// drag in place.
				int n = Math.max(1, (int) Math.ceil(from.distanceSWT(to) / STEP));
				for (int i = 1; i <= n; i++) {
					tool.drag(from.add(to.add(from.mul(-1)).mul(i / (float) n)));
				}
				// Each span starts where the previous one ended, so end receives the last point.
				from = to;
			}
			tool.end(from);
		}

		List<CEStreetNode> nodes = new ArrayList<>();
		List<CEStreetSegment> segments = new ArrayList<>();
		// Only nodes and segments are listed; other object kinds in the layer are skipped.
		for (ICELayerObject o : layer.getObjects()) {
			if (o instanceof CEStreetNode n) {
				nodes.add(n);
			} else if (o instanceof CEStreetSegment s) {
				segments.add(s);
			}
		}
		System.out.println("Layer '" + layer.getName() + "': " + nodes.size() + " nodes, " + segments.size() + " segments");
		for (CEStreetNode n : nodes) {
			System.out.println("  " + name(nodes, n) + " = " + xyz(n.getPosition()));
		}
		for (CEStreetSegment s : segments) {
			System.out.println("  " + name(segments, s) + ": " + name(nodes, s.getNode(true)) + " - " + name(nodes, s.getNode(false))
					+ ", handles " + xyz(s.getCurveHandle(true)) + " / " + xyz(s.getCurveHandle(false)));
		}
		System.out.print("Selection:");
		List<?> selected = stage.model.getSelectionProvider().getSelectedObjects();
		for (Object o : selected) {
			// Any selected object that is not a node is named from the segment list; one that is
			// not among the layer's segments prints as S0.
			System.out.print(" " + (o instanceof CEStreetNode ? name(nodes, o) : name(segments, o)));
		}
		// Prints " none" for an empty selection, otherwise just ends the line.
		System.out.println(selected.isEmpty() ? " none" : "");
		stage.printHistory();
	}

	/** N1, N2, ... for nodes, S1, S2, ... for segments, in the layer's order. */
	private static String name(List<?> list, Object o) {
		// indexOf gives a zero-based position, hence the + 1; an absent object gives -1 and so
		// prints 0.
		return (o instanceof CEStreetNode ? "N" : "S") + (list.indexOf(o) + 1);
	}

	private static String xyz(Vector3Df v) {
		// Values in (-0.005, 0) format as "-0.00"; the replacement drops that sign so they print
		// as 0.00.
		return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x(), v.y(), v.z()).replaceAll("-(0\\.00\\b)", "$1");
	}
}
