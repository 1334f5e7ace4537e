package example.host;

import com.esri.sketch.ShapeExtrudeHandleCGA;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEGeometry.Material;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cga.CESingleDerivableSource;

import java.util.Locale;
import java.util.Map;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * Example mode 'extrude Y': a sample 20 x 20 m lot on the terrain gets an extrude handle. As the
 * host's dispatcher does, the example picks the handle at its screen position (intersects, then
 * begin), drags it until it stands at height Y over the lot's bounding-box centre, releases it and
 * picks it again. Prints the lot's height attribute at each step and where the handle stands.
 */
class ExtrudeMode {

	/** The dispatcher's pick distance in pixels (the handle uses its own radius). */
	private static final float PICK = 10;
	/** The stand-in viewport's size in pixels. */
	private static final float WIDTH = 1000, HEIGHT = 800;

	static void run(String[] args) {
		if (args.length != 1) {
			throw new IllegalArgumentException("extrude needs one height: extrude Y");
		}
		float y;
		try {
			y = Float.parseFloat(args[0]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a height in metres: " + args[0]);
		}
		if (!Float.isFinite(y)) {
			throw new IllegalArgumentException("not a height in metres: " + args[0]);
		}
		Stage stage = new Stage();
		float[] xyz = new float[12];
		float[][] corners = { { 0, 0 }, { 20, 0 }, { 20, 20 }, { 0, 20 } };
		for (int i = 0; i < 4; i++) {
			Stage.ground(corners[i]).toArray(xyz, 3 * i);
		}
		CESingleDerivableSource lot = new CESingleDerivableSource(stage.model, "Lot", xyz, new int[] { 0, 1, 2, 3 },
				new int[] { 4 }, new Material[] { new Material("lot") });
		CELayer layer = new CELayer(stage.model, "Shapes");
		layer.getObjects().add(lot);
		lot.setLayer(layer);
		Vector3Df centre = lot.getBoundingBox().getCenter();
		Vector3Df target = new Vector3Df(centre.x(), centre.y() + y, centre.z());
		UIVector to = stage.ctx.mapToViewport(target).getScreenPos();
		if (!(to.x >= 0 && to.x <= WIDTH && to.y >= 0 && to.y <= HEIGHT)) {
			throw new IllegalArgumentException("height " + args[0] + " puts the handle outside the 1000 x 800 pixel viewport");
		}
		System.out.println("Terrain: height = 0.1 X + 0.2 Z");
		System.out.println("Lot: 20 x 20 m, corners 0,0 20,0 20,20 0,20 on the terrain; bounding-box centre " + fmt(centre));
		System.out.println("height before the handle: " + height(stage, lot));

		ShapeExtrudeHandleCGA handle = new ShapeExtrudeHandleCGA(lot, stage.model);
		stage.td.getUIRoot().addRenderNode(handle.getRenderNode());
		System.out.println("height before the drag: " + height(stage, lot));
		UIVector from = stage.ctx.mapToViewport(handle.calcPosition()).getScreenPos();
		System.out.println("Handle at " + fmt(handle.calcPosition()) + ", screen " + fmt(from));
		if (!pick(stage, handle, from)) {
			return;
		}
		handle.setSelected(stage.ctx, stage.td, true);
		handle.begin(stage.ctx, stage.td, from);
		for (int i = 1; i <= 4; i++) {
			handle.drag(stage.ctx, stage.td, from.add(to.add(from.mul(-1)).mul(i / 4f)));
		}
		handle.end(stage.ctx, stage.td, to);
		handle.setSelected(stage.ctx, stage.td, false);
		System.out.println("Dragged to screen " + fmt(to) + " (the point " + fmt(target) + ")");
		System.out.println("height after the drag: " + height(stage, lot));
		pick(stage, handle, to);
		System.out.println("height after the second pick: " + height(stage, lot));
		System.out.println("Handle at " + fmt(handle.calcPosition()));
		stage.renderFrame();
	}

	/** Picks the handle as the dispatcher does and prints whether it hit. */
	private static boolean pick(Stage stage, ShapeExtrudeHandleCGA handle, UIVector v) {
		float d = handle.intersects(stage.ctx, stage.td, v, PICK);
		boolean hit = d != Float.MAX_VALUE;
		System.out.println("Pick at screen " + fmt(v) + ": " + (hit ? String.format(Locale.ROOT, "hit (%.3f m off)", d) : "missed"));
		return hit;
	}

	/** The lot's height attribute, its type and its source. */
	private static String height(Stage stage, CESingleDerivableSource lot) {
		CEObjectAttributeMap map = stage.model.getAttributeMap();
		Object value = map.get(lot, "height");
		if (value == null) {
			return "(none)";
		}
		Map<String, String> sources = map.sources.get(lot);
		String source = sources == null ? null : sources.get("/ce/rule/height");
		String text = value instanceof Number n ? String.format(Locale.ROOT, "%.2f", n.doubleValue()) : String.valueOf(value);
		return text + " (" + value.getClass().getSimpleName() + ", source " + source + ")";
	}

	private static String fmt(Vector3Df p) {
		return String.format(Locale.ROOT, "%.2f,%.2f,%.2f", p.x(), p.y(), p.z());
	}

	private static String fmt(UIVector v) {
		return String.format(Locale.ROOT, "%.1f,%.1f", v.x, v.y);
	}
}
