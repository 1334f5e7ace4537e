/*
 * Tests an offset tool that builds a separate border shape inside a selected shape, face or edge,
 * at a distance either typed into the first tool-option row or set by dragging a handle. Each test
 * puts a two-square lot with two attributes into one layer, selects something, attaches the tool
 * through the dispatcher, and then checks three things: the layer's contents, the lot's mesh and
 * the top of the global undo history. A successful offset appends a border geometry, gives the lot
 * a new mesh and pushes one labelled operation whose undo puts all three back. A refused or
 * cancelled offset leaves all three as they were after setUp.
 */
package com.esri.sketch.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.prt.clients.ce.MeshWrapper;
import com.esri.sketch.I18N;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEGeometry.Material;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.tools.ToolDispatcher;
import com.procedural.cga.CESingleDerivableSource;

import java.util.Map;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class OffsetToolTest {

	/**
	 * The history is static and shared by every test, so tests compare against the operation that
	 * was on top before each test instead of expecting an empty history.
	 */
	private static final IOperationHistory HISTORY = WorkbenchUtilities.getOperationHistory();

	private final C3DContext ctx = new C3DContext();
	private final CEModel model = new CEModel();
	private final ToolDispatcher td = new ToolDispatcher(model, ctx);
	private final CELayer layer = new CELayer(model, "Shapes");
	/**
	 * A flat lot at height 0: two 10 m squares, X 0..10 and 10..20, Z 0..10, counter-clockwise seen
	 * from above (edge i runs from corner i to i+1); edge 2 of face 0 is edge 0 of face 1 reversed.
	 */
	private final CESingleDerivableSource lot = new CESingleDerivableSource(model, "Lot",
			new float[] { 0, 0, 0, 0, 0, 10, 10, 0, 10, 10, 0, 0, 20, 0, 10, 20, 0, 0 },
			new int[] { 0, 1, 2, 3, 3, 2, 4, 5 }, new int[] { 4, 4 }, new Material[] { new Material("Lawn") });
	/**
	 * Captured at construction, before any tool runs, so assertUnchanged can check by identity
	 * that the lot still holds this exact mesh object.
	 */
	private final MeshWrapper lotMesh = lot.getMesh();
	private final OffsetTool tool = new OffsetTool();
	private IUndoableOperation topBefore;

	@BeforeEach
	void setUp() {
		lot.setLayer(layer);
		layer.getObjects().add(lot);
		model.getAttributeMap().put(lot, "zoning", "residential");
		// The typed-distance test expects the border to carry a copy of exactly these two
		// attributes.
		model.getAttributeMap().put(lot, "maxHeight", 20.0);
		// The top of the undo history as it stands before the test acts; assertUnchanged compares
		// against it.
		topBefore = HISTORY.getUndoOperation(IOperationHistory.GLOBAL_UNDO_CONTEXT);
	}

	@AfterEach
	void tearDown() {
		td.detach();
	}

	private void attachWithSelected(Object... selected) {
		// The selection is set first, so it is already in place when the tool is attached.
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(selected));
		td.attach(tool);
	}

	private IToolOptionRow distanceRow() {
		// Row 0 holds the offset distance as text; setting it runs the offset at once, and reading
		// it gives the current value, such as "0.0".
		return tool.getToolOptions().get(0);
	}

	private UIVector screen(float x, float z) {
		// Height 0 matches the flat lot, so the screen point lies on the lot's plane.
		return ctx.mapToViewport(new Vector3Df(x, 0, z)).getScreenPos();
	}

	private IUndoableOperation top() {
		return HISTORY.getUndoOperation(IOperationHistory.GLOBAL_UNDO_CONTEXT);
	}

	private CEGeometry onlyBorder() {
		// Exactly two objects: the lot stays first and the border is appended after it.
		assertEquals(2, layer.getObjects().size());
		assertSame(lot, layer.getObjects().get(0));
		return (CEGeometry) layer.getObjects().get(1);
	}

	private void assertUnchanged() {
		// Unchanged means only the lot is in the layer, the lot still holds the mesh captured at
		// construction, and no operation was added to the history.
		assertEquals(1, layer.getObjects().size());
		assertSame(lotMesh, lot.getMesh());
		assertSame(topBefore, top());
	}

	@Test
	void typedDistanceMakesABorderShapeInOneUndoableStep() throws Exception {
		attachWithSelected(lot);
		// Typing the distance performs the offset without any handle drag.
		distanceRow().setStringValue("2");

		CEGeometry border = onlyBorder();
		assertEquals("Lot Border", border.getName());
		assertEquals("Lot Border", border.getLabel());
		assertEquals(Map.of("zoning", "residential", "maxHeight", 20.0), model.getAttributeMap().get(border));
		assertEquals("Lawn", border.getMaterials()[0].name);
		// Materials are copied by value: the name matches but the object differs.
		assertNotSame(lot.getMaterials()[0], border.getMaterials()[0]);
		// The mesh stores x, y, z per vertex, so 18 floats give 6 vertices.
		assertEquals(6, border.getMesh().vertices.length / 3);
		// Besides the border being added, the lot itself ends up with a new mesh.
		assertNotSame(lotMesh, lot.getMesh());
		assertTrue(model.getSelectionProvider().getSelectedObjects().isEmpty());

		IUndoableOperation step = top();
		// One new operation on top means the whole offset is a single undo step.
		assertNotSame(topBefore, step);
		assertEquals(I18N.OFFSET_SHAPES.value(), step.getLabel());
		HISTORY.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		assertUnchanged();
		// After undo the border still has an entry in the attribute map, but that entry is empty.
		assertTrue(model.getAttributeMap().get(border).isEmpty());
	}

	@Test
	void distanceTypedAfterACancelChangesNothing() {
		attachWithSelected(lot);
		// Cancelling before typing makes the later typed distance do nothing.
		tool.cancel();
		distanceRow().setStringValue("2");
		assertUnchanged();
	}

	/**
	 * A negative distance counts as 0 and makes no shape (taken as it is, it would offset the shared
	 * edge's reversed twin in face 1); text that is no number is ignored.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "-3", "0", "two", "" })
	void distanceOfZeroOrLessOrNoNumberChangesNothing(String text) {
		// Edge 2 of face 0 runs from (10,0,10) to (10,0,0), the edge shared with face 1.
		attachWithSelected(lot.getFace(0).getEdge(2));
		distanceRow().setStringValue(text);
		assertUnchanged();
		// Whatever was typed, the row reads back "0.0".
		assertEquals("0.0", distanceRow().getStringValue());
	}

	/**
	 * The handle sits at the midpoint of the selected edge (of a face: its first edge), X 10, not at
	 * the whole lot's lead edge, X 0; dragging it 2 m into the face and releasing makes the border in
	 * one step.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "edge", "face" })
	void handleSitsAtTheSelectedEdgesMidpointAndDragsInwards(String kind) throws Exception {
		boolean edge = kind.equals("edge");
		attachWithSelected(edge ? lot.getFace(0).getEdge(2) : lot.getFace(1));
		// Into face 0 from its edge 2, inwards is towards smaller X (-2). Face 1's first edge runs
		// from (10,0,0) to (10,0,10), so inwards is towards larger X (+2). In both cases the
		// handle is at the midpoint, Z 5.
		float x = 10, inwards = edge ? -2 : 2;
		// A press at the lot's X 0 edge misses the handle, so begin returns false and nothing
		// starts.
		assertFalse(tool.begin(screen(0, 5)));
		assertTrue(tool.begin(screen(x, 5)));
		// Two drag samples, halfway and then the full distance, before the release.
		tool.drag(screen(x + inwards / 2, 5));
		tool.drag(screen(x + inwards, 5));
		// While dragging, the row tracks the handle: 2 m, within 0.001.
		assertEquals(2f, Float.parseFloat(distanceRow().getStringValue()), 1e-3f);
		tool.end(screen(x + inwards, 5));

		assertEquals("Lot Border", onlyBorder().getName());
		assertEquals(I18N.OFFSET_SHAPES.value(), top().getLabel());
		HISTORY.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		assertUnchanged();
	}

	@Test
	void cancelDropsTheDraggedPreview() {
		attachWithSelected(lot);
		// With the whole lot selected, the handle sits on its lead edge at X 0, so this press hits
		// it.
		assertTrue(tool.begin(screen(0, 5)));
		// Dragging alone already adds a preview border and replaces the lot's mesh before any
		// release.
		tool.drag(screen(3, 5));
		assertEquals("Lot Border", onlyBorder().getName());
		assertNotSame(lotMesh, lot.getMesh());

		// A cancel during the drag drops the preview, and the release that follows creates
		// nothing.
		tool.cancel();
		tool.end(screen(3, 5));
		assertUnchanged();
		assertEquals("0.0", distanceRow().getStringValue());
	}
}
