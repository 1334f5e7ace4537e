/*
 * Drives AreaPathMeasureTool through a ToolDispatcher with clicks and drags projected from points
 * on sloped terrain. It checks the circumference and area rows of the tool options, the labels
 * gathered by rendering the UI root, and the global undo history. That history is static and
 * shared, so it is emptied before and after each test. The tool is attached before every test and
 * detached after it; a test that detaches the tool itself clears attached so teardown does not
 * detach it again. Origin shifts are checked by undoing and redoing steps after moving the model's
 * origin.
 */
package com.esri.sketch.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.tools.ToolDispatcher;

import java.lang.reflect.Field;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.leaf.C3DLabel;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Area measuring on the slope y = 0.1 x + 0.2 z; a 20 m square's 3D edges are sqrt(404) and sqrt(416). */
class AreaPathMeasureToolTest {
	private static final IOperationHistory HISTORY = WorkbenchUtilities.getOperationHistory();
	/**
	 * sqrt(404) twice plus sqrt(416) twice is about 80.99 m; the area is measured in plan, 20 x
	 * 20.
	 */
	private static final String SQUARE_CIRCUMFERENCE = "80.99 m", SQUARE_AREA = "400.00 m²";

	private final C3DContext ctx = new C3DContext();
	private final CEModel model = new CEModel();
	private final ToolDispatcher td = new ToolDispatcher(model, ctx);
	private final AreaPathMeasureTool tool = new AreaPathMeasureTool();
	/**
	 * Tells teardown whether the tool is still attached.
	 */
	private boolean attached;

	@BeforeEach
	void attach() {
		HISTORY.dispose(IOperationHistory.GLOBAL_UNDO_CONTEXT, true, true, true);
		ctx.terrain = (x, z) -> 0.1 * x + 0.2 * z;
		td.attach(tool);
		attached = true;
	}

	@AfterEach
	void detach() {
		if (attached) {
			td.detach();
		}
		HISTORY.dispose(IOperationHistory.GLOBAL_UNDO_CONTEXT, true, true, true);
	}

	private UIVector screen(float x, float z) {
		// Projects the terrain surface point at (x, z), so every click lands on the slope.
		return ctx.mapToViewport(new Vector3Df(x, (float) ctx.terrain.applyAsDouble(x, z), z)).getScreenPos();
	}

	/**
	 * Moving first puts the pointer on the spot; begin and end there with no drag make one click.
	 */
	private void click(float x, float z) {
		UIVector p = screen(x, z);
		tool.move(p);
		tool.begin(p);
		tool.end(p);
	}

	/** A click on the point just placed: the mouse has to leave it first to count as moved. */
	private void clickAgain(float x, float z) {
		tool.move(screen(x + 5, z + 5));
		click(x, z);
	}

	private void square() {
		click(0, 0);
		click(20, 0);
		click(20, 20);
		click(0, 20);
	}

	private void dragMarker(float x, float z, float toX, float toZ) {
		UIVector from = screen(x, z), to = screen(toX, toZ);
		tool.move(from);
		tool.begin(from);
		tool.drag(to);
		tool.end(to);
	}

	/** Circumference and area rows (indices 2 and 3). */
	private List<String> rows() {
		return tool.getToolOptions().subList(2, 4).stream().map(r -> r.getStringValue()).toList();
	}

	private List<String> labels() {
		// Labels are collected during a render pass, so the list is cleared and the UI root
		// rendered before it is read.
		ctx.labels.clear();
		td.getUIRoot().renderNode(null, ctx, new MatricesStack(), null);
		return ctx.labels.stream().map(C3DLabel::getText).toList();
	}

	private int historySize() {
		return HISTORY.getUndoHistory(IOperationHistory.GLOBAL_UNDO_CONTEXT).length;
	}

	@Test
	void clickingTheFirstPointAgainClosesTheSquare() {
		square();
		click(0, 0);
		assertEquals(List.of(SQUARE_CIRCUMFERENCE, SQUARE_AREA), rows());
		// the third label: the lowest corner lies 6 m below the area drawn at the highest one
		assertEquals(List.of(SQUARE_CIRCUMFERENCE, SQUARE_AREA, "6.00 m"), labels());
		// The closed measurement forms one undo step.
		assertEquals(1, historySize());
	}

	@Test
	void acceptClosesAtTheFirstPoint() {
		square();
		tool.accept();
		assertEquals(List.of(SQUARE_CIRCUMFERENCE, SQUARE_AREA), rows());
	}

	@Test
	void clickingTheLastPointAgainRemovesIt() {
		square();
		// (10, 30) is added as a fifth point and then clicked again, which removes it; accept
		// closes the remaining square.
		click(10, 30);
		clickAgain(10, 30);
		tool.accept();
		assertEquals(List.of(SQUARE_CIRCUMFERENCE, SQUARE_AREA), rows());
	}

	@Test
	void firstPointAgainWithTwoPointsDiscardsTheMeasurement() {
		click(0, 0);
		click(20, 0);
		// Closing with only two points discards the measurement: empty rows and no labels.
		click(0, 0);
		assertEquals(List.of("", ""), rows());
		assertEquals(List.of(), labels());
	}

	@Test
	void draggingAMarkerUpdatesTheValues() {
		square();
		click(0, 0);
		dragMarker(20, 20, 30, 30);
		// edges sqrt(404) + sqrt(1049) + sqrt(1025) + sqrt(416); shoelace area of (0,0) (20,0) (30,30) (0,20)
		assertEquals(List.of("104.90 m", "600.00 m²"), rows());
	}

	@Test
	void draggingAMarkerDisposesTheAreaGeometryItReplaces() throws Exception {
		square();
		click(0, 0);
		// The private line field is read by reflection to reach the area geometry.
		Field field = AreaPathMeasureTool.class.getDeclaredField("line");
		field.setAccessible(true);
		AreaPathMeasureTool.MeasureLine line = (AreaPathMeasureTool.MeasureLine) field.get(tool);
		AreaPathMeasureTool.CheckerboardPolygon first = line.areaLine.areaGeometry;
		dragMarker(20, 20, 30, 30);
		AreaPathMeasureTool.CheckerboardPolygon last = line.areaLine.areaGeometry;
		// The drag disposes the geometry it replaces and leaves the current one live until the
		// area line is disposed.
		assertEquals(List.of(true, false), List.of(first.isDisposed(), last.isDisposed()));
		line.areaLine.dispose();
		assertTrue(last.isDisposed());
	}

	@Test
	void undoAndRedoOfTheClosedMeasurementRebuildIt() throws Exception {
		square();
		click(0, 0);
		HISTORY.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		assertEquals(List.of("", ""), rows());
		assertEquals(List.of(), labels());
		HISTORY.redo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		assertEquals(List.of(SQUARE_CIRCUMFERENCE, SQUARE_AREA), rows());
	}

	@Test
	void deactivateTakesOnlyTheToolsStepsOutOfTheHistory() {
		// An operation from outside the tool, added before the tool's steps, which detaching must
		// leave in place.
		IUndoableOperation other = new AbstractOperation("other") {
			@Override
			public IStatus execute(IProgressMonitor m, IAdaptable a) {
				return Status.OK_STATUS;
			}

			@Override
			public IStatus undo(IProgressMonitor m, IAdaptable a) {
				return Status.OK_STATUS;
			}

			@Override
			public IStatus redo(IProgressMonitor m, IAdaptable a) {
				return Status.OK_STATUS;
			}
		};
		other.addContext(IOperationHistory.GLOBAL_UNDO_CONTEXT);
		HISTORY.add(other);
		square();
		click(0, 0);
		dragMarker(20, 20, 30, 30);
		click(40, 40);
		// Detaching takes the tool's own steps out of the history.
		td.detach();
		attached = false;
		assertEquals(List.of(other), List.of(HISTORY.getUndoHistory(IOperationHistory.GLOBAL_UNDO_CONTEXT)));
	}

	@Test
	void originShiftMovesTheStoredStartPoint() throws Exception {
		click(0, 0);
		// A stored point is shifted by minus the origin, so (0, 0, 0) becomes (10, 1, 0) when undo
		// and redo rebuild it.
		model.setOrigin(new Vector3D(-10, -1, 0));
		HISTORY.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		HISTORY.redo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		// The cursor stands at (20, 2, 0) on the terrain, sqrt(100 + 1) ≈ 10.05 m from the shifted
		// start.
		tool.move(screen(20, 0));
		// the start point is now (10, 1, 0), 10.05 m from (20, 2, 0)
		assertEquals(List.of("10.05 m"), labels());
	}

	@Test
	void originShiftMovesTheStoredPointOfARemoval() throws Exception {
		click(0, 0);
		click(20, 0);
		click(20, 20);
		// Clicking C again removes it; that removal is the step undone and redone after the shift.
		clickAgain(20, 20);
		model.setOrigin(new Vector3D(0, 0, 10));
		HISTORY.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		HISTORY.redo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		// the re-added point (20, 6, 10) is removed again: path A B (sqrt(404) m), then the end 10.77 m from B
		assertEquals(List.of("10.77 m", "20.10 m"), labels());
	}

	@Test
	void originShiftThenUndoAndRedoRebuildTheClosedMeasurement() throws Exception {
		square();
		click(0, 0);
		// Every stored point shifts by the same amount, so lengths and area stay those of the
		// square.
		model.setOrigin(new Vector3D(5, 0, 5));
		HISTORY.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		HISTORY.redo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		assertEquals(List.of(SQUARE_CIRCUMFERENCE, SQUARE_AREA), rows());
	}

	@Test
	void originShiftMovesTheStoredPointsOfAMarkerDrag() throws Exception {
		square();
		click(0, 0);
		dragMarker(20, 20, 30, 30);
		model.setOrigin(new Vector3D(10, 0, 10));
		HISTORY.undo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		// the corner goes back to (20, 20) - (10, 10): area of (0,0) (20,0) (10,10) (0,20)
		assertEquals("200.00 m²", rows().get(1));
		HISTORY.redo(IOperationHistory.GLOBAL_UNDO_CONTEXT, null, null);
		assertEquals(SQUARE_AREA, rows().get(1));
	}
}
