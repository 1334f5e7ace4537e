/*
 * Tests a street sketch tool that turns one press-drag-release stroke on sloped terrain into
 * street nodes and segments in a street layer, each stroke forming one undoable step. Strokes are
 * given as ground points, each mapped to a screen position, so every tool call corresponds to a
 * point lying on the terrain. The tests check how a sharp bend splits a stroke into straight
 * streets, and how curvature appears in the segments' curve handles. They also check how strokes
 * that start or end on existing streets split segments or reuse nodes, and what a click, a click
 * released on another street, or a double click does.
 */
package com.esri.sketch.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.procedural.cemodel.CEModel;
import com.procedural.cestreet.CEStreetLayer;
import com.procedural.cestreet.CEStreetNode;
import com.procedural.cestreet.CEStreetSegment;
import com.procedural.ceui.tools.ToolDispatcher;

import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SketchToolImmediateStreetTest {

	private final C3DContext ctx = new C3DContext();
	private final CEModel model = new CEModel();
	private final CEStreetLayer layer = new CEStreetLayer(model, "Streets");
	private final ToolDispatcher td = new ToolDispatcher(model, ctx);
	private final SketchToolImmediateStreet tool = new SketchToolImmediateStreet();

	@BeforeEach
	void attach() {
		// The slope gives every ground point a height, so node positions are compared in 3D;
		// ground() computes the same height for the expected points.
		ctx.terrain = (x, z) -> 0.1 * x + 0.2 * z;
		td.attach(tool);
	}

	private Vector3Df ground(float x, float z) {
		// The terrain function returns a double, so the height is narrowed to float for the
		// vector.
		return new Vector3Df(x, (float) ctx.terrain.applyAsDouble(x, z), z);
	}

	private UIVector screen(float[] xz) {
		return ctx.mapToViewport(ground(xz[0], xz[1])).getScreenPos();
	}

	/** Press at the first point, drag through the others in 4 pixel steps, release at the last. */
	private void stroke(float[]... points) {
		UIVector from = screen(points[0]);
		// Hovering first lets the tool see the pointer before the press; the press must be
		// accepted, or the stroke would test nothing.
		tool.move(from);
		assertTrue(tool.begin(from));
		for (int k = 1; k < points.length; k++) {
			UIVector to = screen(points[k]);
			// One drag sample per 4 pixels, rounded up. For example, a 10-pixel leg gives 3
			// samples, and the last one lands exactly on the target because i/n reaches 1.
			int n = (int) Math.ceil(from.distanceSWT(to) / 4);
			for (int i = 1; i <= n; i++) {
				// Interpolates from + (to - from) * i/n, with the subtraction written as adding
				// from multiplied by -1.
				tool.drag(from.add(to.add(from.mul(-1)).mul(i / (float) n)));
			}
			// The next leg starts where this one ended, so the samples form one continuous path.
			from = to;
		}
		// With a single point there are no drag samples, so press and release happen at the same
		// spot, which is a click.
		tool.end(from);
	}

	private <T> List<T> objects(Class<T> type) {
		// Keeps layer order, so list indices follow the order in which objects were added.
		return layer.getObjects().stream().filter(type::isInstance).map(type::cast).toList();
	}

	/** Adds a straight street A-B, returns its segment. */
	private CEStreetSegment existing(float ax, float az, float bx, float bz) {
		CEStreetNode a = new CEStreetNode(layer, ground(ax, az)), b = new CEStreetNode(layer, ground(bx, bz));
		CEStreetSegment s = new CEStreetSegment(layer, a, b);
		// These objects go straight into the layer and add nothing to the undo history.
		layer.getObjects().addAll(List.of(a, b, s));
		return s;
	}

	private static IUndoableOperation lastStep() {
		// Eclipse's undo history lists operations in the order they were added, so the last entry
		// is the most recent step.
		IUndoableOperation[] ops = WorkbenchUtilities.getOperationHistory().getUndoHistory(IOperationHistory.GLOBAL_UNDO_CONTEXT);
		return ops[ops.length - 1];
	}

	@Test
	void bentStrokeBecomesTwoStraightStreetsMeetingAtTheBendAsOneStep() throws Exception {
		// A stroke along X to (20,0) and then a right-angle turn along Z to (20,10).
		stroke(new float[] { 0, 0 }, new float[] { 10, 0 }, new float[] { 20, 0 }, new float[] { 20, 10 });
		List<CEStreetSegment> segments = objects(CEStreetSegment.class);
		assertEquals(2, segments.size());
		assertEquals(3, objects(CEStreetNode.class).size());
		// The first segment's end node is the second segment's start node, so the two streets
		// share the bend node.
		CEStreetNode bend = segments.get(0).getNode(false);
		assertEquals(bend, segments.get(1).getNode(true));
		// The bend node only has to be within 1 m of the corner, looser than the 0.1 m allowed at
		// the stroke's end.
		assertTrue(bend.getPosition().distance(ground(20, 0)) < 1, "bend node at " + bend.getPosition());
		assertTrue(segments.get(1).getNode(false).getPosition().distance(ground(20, 10)) < 0.1f);
		for (CEStreetSegment s : segments) {	// legs of a sharp bend stay straight
			// A segment counts as straight here when its start handle is non-zero while its two
			// handles nearly cancel each other out.
			assertTrue(s.getCurveHandle(true).length() > 0.1f);
			assertTrue(s.getCurveHandle(true).add(s.getCurveHandle(false)).length() < 0.02f);
		}
		// Segments the tool creates carry a street width of 8.0 in the attribute map.
		assertEquals(8.0, model.getAttributeMap().get(segments.get(0)).get("streetWidth"));

		IUndoableOperation step = lastStep();
		assertEquals("Add Street Segments", step.getLabel());
		// Undoing this one step empties the layer, so every node and segment came from the same
		// single operation.
		WorkbenchUtilities.getOperationHistory().undoOperation(step, null, null);
		assertTrue(layer.getObjects().isEmpty());
	}

	@Test
	void curvedStrokeGetsCurvedHandles() {
		// A smooth arc from (0,0) to (20,0) that dips to Z -4 in the middle.
		stroke(new float[] { 0, 0 }, new float[] { 5, -3 }, new float[] { 10, -4 }, new float[] { 15, -3 }, new float[] { 20, 0 });
		List<CEStreetSegment> segments = objects(CEStreetSegment.class);
		assertFalse(segments.isEmpty());
		for (CEStreetSegment s : segments) {
			assertTrue(s.getCurveHandle(true).length() > 0.05f && s.getCurveHandle(false).length() > 0.05f);
			// The opposite of the straightness check: here the two handles must not cancel.
			assertTrue(s.getCurveHandle(true).add(s.getCurveHandle(false)).length() > 0.05f, "span not bent");
		}
	}

	@Test
	void strokeStartingOnSegmentSplitsItAndEndingOnNodeJoinsIt() {
		CEStreetSegment old = existing(-10, 0, 10, 0);
		// Node a, the existing street's start node at (-10,0), is kept for the second stroke.
		CEStreetNode a = old.getNode(true);
		stroke(new float[] { 0, 0 }, new float[] { 0, 10 });
		// Starting on the segment replaces it: its two halves plus the new street make 3 segments.
		assertFalse(layer.getObjects().contains(old));
		List<CEStreetSegment> segments = objects(CEStreetSegment.class);
		assertEquals(3, segments.size());
		// The newest segment is the stroke's; its start node is the split node at (0,0).
		CEStreetNode join = segments.get(segments.size() - 1).getNode(true);
		assertTrue(join.getPosition().distance(ground(0, 0)) < 0.1f);
		// The two halves and the new street all meet at the split node.
		assertEquals(3, segments.stream().filter(s -> s.getNode(true) == join || s.getNode(false) == join).count());

		// The second stroke ends on node a, so no new end node is made. The 5 nodes are a, the
		// other old end, the split node, (0,10) and (-10,10).
		stroke(new float[] { -10, 10 }, new float[] { -10, 0 });
		CEStreetSegment last = objects(CEStreetSegment.class).get(3);
		assertEquals(a, last.getNode(false));
		assertEquals(5, objects(CEStreetNode.class).size());
	}

	@Test
	void clickOnSegmentInsertsNode() {
		CEStreetSegment old = existing(-10, 0, 10, 0);
		// A single-point stroke clicks at (3,0) on the segment.
		stroke(new float[] { 3, 0 });
		assertFalse(layer.getObjects().contains(old));
		List<CEStreetSegment> segments = objects(CEStreetSegment.class);
		assertEquals(2, segments.size());
		assertTrue(segments.get(0).getNode(false).getPosition().distance(ground(3, 0)) < 0.1f);
		// The old street is split into two segments that share the inserted node at (3,0).
		assertEquals(segments.get(0).getNode(false), segments.get(1).getNode(true));
		assertEquals("Insert Street Nodes", lastStep().getLabel());
		assertTrue(model.getSelectionProvider().getSelectedObjects().isEmpty());
	}

	/** Pressed on one street and released on another with no drag sample between: the node goes into the other. */
	@Test
	void clickReleasedOnAnotherSegmentInsertsTheNodeThere() {
		CEStreetSegment pressed = existing(-10, 0, 10, 0), released = existing(-10, 5, 10, 5);
		tool.move(screen(new float[] { 3, 0 }));
		assertTrue(tool.begin(screen(new float[] { 3, 0 })));
		// The press is on the street at Z 0 and the release on the street at Z 5, with no drag
		// sample in between.
		tool.end(screen(new float[] { 3, 5 }));
		assertTrue(layer.getObjects().contains(pressed));
		assertFalse(layer.getObjects().contains(released));
		// The pressed street stays whole and the other one is split: 1 + 2 = 3 segments.
		assertEquals(3, objects(CEStreetSegment.class).size());
	}

	@Test
	void clickOnNodeSelectsIt() {
		CEStreetSegment old = existing(-10, 0, 10, 0);
		// A click on the existing street's end node at (10,0).
		stroke(new float[] { 10, 0 });
		assertEquals(List.of(old.getNode(false)), model.getSelectionProvider().getSelectedObjects());
		// Selecting the node changes nothing: still 2 nodes and 1 segment.
		assertEquals(3, layer.getObjects().size());
	}

	@Test
	void doubleClickStartsNothing() {
		existing(-10, 0, 10, 0);
		// With the double-click flag set on the dispatcher's options, the tool refuses to start,
		// whether the press is on a segment or on a node.
		td.getOptions().doubleClick = true;
		assertFalse(tool.begin(screen(new float[] { 3, 0 })));
		assertFalse(tool.begin(screen(new float[] { 10, 0 })));
		assertEquals(3, layer.getObjects().size());
		assertTrue(model.getSelectionProvider().getSelectedObjects().isEmpty());
	}
}
