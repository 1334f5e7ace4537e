/*
 * Drives ShapeExtrudeHandleCGA on one sloped lot, turning world points into screen positions
 * through the context. It picks the handle with intersects and drags it with begin, drag and end,
 * then reads the lot's "height" attribute and calcPosition. The handle sits above the lot's
 * bounding-box centre (10, 3, 10) by the height: height 10 puts it at y 13, height 25 at y 28.
 */
package com.esri.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.procedural.cemodel.CEGeometry.Material;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.ceui.tools.ToolDispatcher;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.junit.jupiter.api.Test;

class ShapeExtrudeHandleCGATest {

	private final C3DContext ctx = new C3DContext();
	private final CEModel model = new CEModel();
	private final ToolDispatcher td = new ToolDispatcher(model, ctx);
	/** A sloped 20 x 20 m lot: bounding-box centre 10,3,10. */
	private final CESingleDerivableSource lot = new CESingleDerivableSource(model, "Lot",
			new float[] { 0, 1, 0, 20, 3, 0, 20, 5, 20, 0, 3, 20 }, new int[] { 0, 1, 2, 3 }, new int[] { 4 },
			new Material[] { new Material("lot") });

	/**
	 * Projects a world point to the screen, where the handle's picking and dragging work.
	 */
	private UIVector screen(float x, float y, float z) {
		return ctx.mapToViewport(new Vector3Df(x, y, z)).getScreenPos();
	}

	private Object height() {
		return model.getAttributeMap().get(lot, "height");
	}

	@Test
	void draggingTheHandleUpSetsHeightAndALaterPickKeepsIt() {
		ShapeExtrudeHandleCGA handle = new ShapeExtrudeHandleCGA(lot, model);
		// from is the handle at the default height 10 (y 13); to lies 15 m higher at y 28, so the
		// drag should leave height 25.
		UIVector from = screen(10, 13, 10), to = screen(10, 28, 10);
		// intersects returns a distance, and a value near zero means the pick hit the handle.
		assertTrue(handle.intersects(ctx, td, from, 10) < 0.01f);
		handle.begin(ctx, td, from);
		handle.drag(ctx, td, from.add(to).mul(0.5f));
		handle.drag(ctx, td, to);
		handle.end(ctx, td, to);
		assertEquals(25, ((Number) height()).doubleValue(), 1e-3);

		// A later pick keeps the dragged value, now read back as a Double.
		assertTrue(handle.intersects(ctx, td, to, 10) < 0.01f);
		assertEquals(25.0, (Double) height(), 1e-3);
		assertEquals(28, handle.calcPosition().y(), 1e-3);
	}

	@Test
	void aMissingHeightBecomesTheObjectAttribute10AndAStoredOneIsKept() {
		ShapeExtrudeHandleCGA handle = new ShapeExtrudeHandleCGA(lot, model);
		// Creating the handle alone stores a height of 10 for a lot that had none.
		assertEquals(10.0, height());
		assertEquals(CEObjectAttributeMap.OBJECT_UUID, model.getAttributeMap().sources.get(lot).get("/ce/rule/height"));
		assertEquals(new Vector3Df(10, 13, 10), handle.calcPosition());

		// A value put into the map before the pick is picked up: 3 + 7.5 puts the handle at y
		// 10.5.
		model.getAttributeMap().put(lot, "height", 7.5);
		assertTrue(handle.intersects(ctx, td, screen(10, 10.5f, 10), 10) < 0.01f);
		assertEquals(7.5, height());
		assertEquals(new Vector3Df(10, 10.5f, 10), handle.calcPosition());
	}

	@Test
	void aPickOutsideTheHandlesRadiusMisses() {
		ShapeExtrudeHandleCGA handle = new ShapeExtrudeHandleCGA(lot, model);
		UIVector at = screen(10, 13, 10);
		// Metres per pixel at the handle, used to turn pixel offsets into world distances.
		float metresPerPixel = ctx.mapViewportToRenderScale(new Vector3Df(10, 13, 10), 1);
		float near = handle.intersects(ctx, td, at.add(new UIVector(8, 0)), 10);
		// 8 px off lies inside the 10 px radius and yields its world distance; 12 px off either
		// way yields Float.MAX_VALUE as a miss.
		assertEquals(8 * metresPerPixel, near, 0.05f * metresPerPixel);
		assertEquals(Float.MAX_VALUE, handle.intersects(ctx, td, at.add(new UIVector(12, 0)), 10));
		assertEquals(Float.MAX_VALUE, handle.intersects(ctx, td, at.add(new UIVector(0, -12)), 10));
	}
}
