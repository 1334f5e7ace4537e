package com.esri.sketch.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.renderer.tools.MatricesStack;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.tools.ToolDispatcher;

import java.util.List;

import org.corebounce.adapters.ICoordsFormatter;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.leaf.C3DLabel;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.lib3d2.units.C3DLaserLinesEffectUnit;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Drives the tool attached to the stand-in dispatcher over the slope height = 0.1 X + 0.2 Z. */
class DistanceElevationMeasureToolTest {
	/** Rows 2 to 4: diagonal, horizontal, vertical; row 5: the laser-lines toggle. */
	private static final int DIAG = 2, HORI = 3, VERT = 4, LASER = 5;

	private final C3DContext ctx = new C3DContext();
	private int optionsChanged;
	private final ToolDispatcher td;
	private DistanceElevationMeasureTool tool = new DistanceElevationMeasureTool();

	DistanceElevationMeasureToolTest() {
		ctx.terrain = (x, z) -> 0.1 * x + 0.2 * z;
		td = new ToolDispatcher(new CEModel(), ctx) {
			@Override
			public void fireToolOptionsChanged(AbstractTool<?> t) {
				optionsChanged++;
			}
		};
	}

	@AfterEach
	void detach() {
		if (tool != null)
			td.detach();
		ctx.dmu.set(ICoordsFormatter.METRES);
	}

	private UIVector at(float x, float z) {
		return ctx.mapToViewport(new Vector3Df(x, 0.1f * x + 0.2f * z, z)).getScreenPos();
	}

	/** Press at a, drag in steps to b, release. */
	private void pressDrag(UIVector a, UIVector b) {
		tool.begin(a);
		for (int i = 1; i <= 4; i++)
			tool.drag(a.add(b.add(a.mul(-1)).mul(i / 4f)));
		tool.end(b);
	}

	private void measure(float ax, float az, float bx, float bz) {
		pressDrag(at(ax, az), at(bx, bz));
	}

	/** Hovers the end at (bx, bz), presses on its handle and drags it to (cx, cz); the release is left out. */
	private void dragEndHandle(float bx, float bz, float cx, float cz) {
		UIVector b = at(bx, bz), c = at(cx, cz);
		tool.move(b);
		assertTrue(tool.begin(b));
		for (int i = 1; i <= 4; i++)
			tool.drag(b.add(c.add(b.mul(-1)).mul(i / 4f)));
	}

	private List<String> rows(int... indices) {
		List<IToolOptionRow> rows = tool.getToolOptions();
		return java.util.Arrays.stream(indices).mapToObj(i -> rows.get(i).getStringValue()).toList();
	}

	private List<String> labels() {
		ctx.labels.clear();
		td.getUIRoot().renderNode(null, ctx, new MatricesStack(), null);
		return ctx.labels.stream().map(C3DLabel::getText).toList();
	}

	@Test
	void clickMoveClickMeasuresDiagonalHorizontalAndVertical() {
		td.attach(tool);
		UIVector a = at(0, 0), b = at(30, 40);
		tool.move(a);
		tool.begin(a);
		tool.end(a);
		tool.move(b);
		tool.begin(b);
		tool.end(b);
		// A (0,0,0), B (30,11,40): horizontal 50, vertical 11, diagonal sqrt(50² + 11²).
		assertEquals(List.of("51.20 m", "50.00 m", "11.00 m"), rows(DIAG, HORI, VERT));
		assertEquals(List.of("51.20 m", "50.00 m", "11.00 m"), labels());
	}

	@Test
	void handleDragMovesOneEndAndCancelDuringItRestoresIt() {
		td.attach(tool);
		measure(0, 0, 30, 40);
		dragEndHandle(30, 40, -10, 20);
		// A (0,0,0) to C (-10,3,20) while dragging.
		assertEquals(List.of("22.56 m", "22.36 m", "3.00 m"), rows(DIAG, HORI, VERT));
		tool.cancel();
		assertEquals(List.of("51.20 m", "50.00 m", "11.00 m"), rows(DIAG, HORI, VERT));

		dragEndHandle(30, 40, -10, 20);
		tool.end(at(-10, 20));
		tool.cancel();
		// After the release, cancel clears the measurement.
		assertEquals(List.of("0.00 m", "0.00 m", "0.00 m"), rows(DIAG, HORI, VERT));
		assertEquals(List.of(), labels());

		// A release within MIN_DIST pixels of the press leaves the end following the pointer;
		// cancel then clears that too.
		tool.begin(at(0, 0));
		tool.end(at(0, 0));
		tool.move(at(30, 40));
		assertEquals("51.20 m", rows(DIAG).get(0));
		tool.cancel();
		assertEquals("0.00 m", rows(DIAG).get(0));
	}

	@Test
	void legsCollapseBelowOnePercentOfEachOther() {
		td.attach(tool);
		// (20,-9) lies 0.2 m up over 21.93 m: 0.9 %, only the diagonal label shows.
		measure(0, 0, 20, -9);
		assertEquals(List.of("21.93 m"), labels());
		assertEquals("0.20 m", rows(VERT).get(0));
		// (20,-8) lies 0.4 m up over 21.54 m: 1.9 %, the legs show.
		dragEndHandle(20, -9, 20, -8);
		tool.end(at(20, -8));
		assertEquals(List.of("21.54 m", "21.54 m", "0.40 m"), labels());
	}

	@Test
	void aUnitChangeReformatsTheRowsAndLabels() {
		td.attach(tool);
		measure(0, 0, 30, 40);
		int before = optionsChanged;
		ctx.dmu.set(new ICoordsFormatter.Unit("ft", 0.3048));
		assertEquals(before + 1, optionsChanged);
		assertEquals(List.of("167.96 ft", "164.04 ft", "36.09 ft"), rows(DIAG, HORI, VERT));
		assertEquals(List.of("167.96 ft", "164.04 ft", "36.09 ft"), labels());

		td.detach();
		tool = null;
		before = optionsChanged;
		ctx.dmu.set(ICoordsFormatter.METRES);
		assertEquals(before, optionsChanged);
	}

	@Test
	void laserLinesToggleIsSharedAndTheEffectRestoredOnDeactivate() {
		C3DLaserLinesEffectUnit unit = td.getRenderUnit();
		unit.setEnabled(true);
		td.attach(tool);
		try {
			tool.getToolOptions().get(LASER).setToggleValue(false);
			assertFalse(unit.isEnabled());
			td.detach();
			assertTrue(unit.isEnabled());
			// Another measure tool starts with the last choice.
			tool = new DistanceElevationMeasureTool();
			td.attach(tool);
			assertFalse(unit.isEnabled());
			assertFalse(tool.getToolOptions().get(LASER).getToggleValue());
		} finally {
			tool.setLaserLinesEnabled(true);
		}
	}
}
