/*
 * Sets up a square lot on the sloped terrain, selects the lot or one of its edges and attaches the
 * offset tool. It then either types a distance into the tool's first row or replays a press at the
 * lead edge's midpoint, four drag steps and a release. Afterwards it renders, prints the tool
 * rows, every layer's shapes with their vertices, materials and attributes, and the undo history.
 * Argument parsing only chooses between the typed and dragged paths and picks the edge.
 */
package example.host;

import com.esri.sketch.tools.OffsetTool;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEGeometry.Material;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cga.CESingleDerivableSource;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.hid.UIVector;

/**
 * Example mode 'offset D [--edge I]' and 'offset --drag X,Z [--edge I]': a square lot on the terrain
 * (corners 0,0 0,10 10,10 10,0; edge I runs from corner I to the next), the whole lot or its edge I
 * selected and the tool activated; then D is typed into the Distance row, or the handle is pressed at
 * the lead edge's midpoint and dragged to X,Z. Prints the rows, the shapes and the history.
 */
class OffsetMode {

	/**
	 * Ground positions X,Z of the lot's corners; edge numbers 0 to 3 follow this order.
	 */
	private static final float[][] CORNERS = { { 0, 0 }, { 0, 10 }, { 10, 10 }, { 10, 0 } };

	static void run(String[] args) {
		String typed = null;
		float[] dragTo = null;
		int edge = -1;
		for (int i = 0; i < args.length; i++) {
			// Each flag may appear once and needs a value after it. A second --edge, or a --edge
			// with nothing after it, falls through to the error branch. A non-numeric edge makes
			// parseInt throw, which Host reports like any other IllegalArgumentException.
			if (args[i].equals("--edge") && i + 1 < args.length && edge < 0) {
				edge = Integer.parseInt(args[++i]);
				if (edge < 0 || edge >= CORNERS.length) {
					throw new IllegalArgumentException("the lot's edges are 0 to 3: " + edge);
				}
			} else if (args[i].equals("--drag") && i + 1 < args.length && dragTo == null && typed == null) {
				dragTo = Host.parseXZ(args[++i]);
			} else if (typed == null && dragTo == null && !args[i].startsWith("--")) {
				typed = args[i];
			} else {
				throw new IllegalArgumentException("offset needs a distance or a drag: offset D [--edge I] | offset --drag X,Z [--edge I]");
			}
		}
		// Reached when only --edge was given, or nothing at all.
		if (typed == null && dragTo == null) {
			throw new IllegalArgumentException("offset needs a distance or a drag: offset D [--edge I] | offset --drag X,Z [--edge I]");
		}

		Stage stage = new Stage();
		CESingleDerivableSource lot = sampleLot(stage);
		// Without --edge the whole lot is selected, but edge 0 still supplies the handle position.
		Edge lead = lot.getFace(0).getEdge(Math.max(edge, 0));
		stage.model.getSelectionProvider().setSelection(new LeadStructuredSelection(edge < 0 ? lot : lead));
		OffsetTool tool = new OffsetTool();
		stage.td.attach(tool);

		System.out.println("Terrain: height = 0.1 X + 0.2 Z");
		System.out.println("Lot on the terrain, corners 0,0 0,10 10,10 10,0; selected: "
				+ (edge < 0 ? "the whole lot" : "edge " + edge));
		// The handle is the lead edge's midpoint. For edge 0, corners 0,0 (height 0) and 0,10
		// (height 2) give 0,1,5, printed as 0.00,5.00.
		Vector3Df handle = lead.getVertex(0).getPosition(null).add(lead.getVertex(1).getPosition(null)).mul(0.5f);
		System.out.println("Handle at " + xz(handle));
		if (typed != null) {
			System.out.println("Typed \"" + typed + "\" into the Distance row");
			tool.getToolOptions().get(0).setStringValue(typed);
		} else {
			// The press starts at the handle's own 3D point, and the release at the terrain point
			// under X,Z.
			UIVector from = stage.ctx.mapToViewport(handle).getScreenPos(), to = stage.screen(dragTo);
			System.out.println("Pressed at " + xz(handle) + ", dragged to " + xz(Stage.ground(dragTo)) + ", released");
			// Drags and the release are sent only when begin reports that the press found the
			// handle.
			if (tool.begin(from)) {
				// Four steps at from + (to - from) · i / 4 end exactly at to, so the release point
				// matches the last drag.
				for (int i = 1; i <= 4; i++) {
					tool.drag(from.add(to.add(from.mul(-1)).mul(i / 4f)));
				}
				System.out.print("While dragging, ");
				// Printing here shows the rows while the drag is still open, before end is called.
				stage.printRows(tool);
				tool.end(to);
			} else {
				System.out.println("  (no handle under the pointer)");
			}
		}
		stage.renderFrame();
		stage.printRows(tool);
		printShapes(stage);
		stage.printHistory();
		System.out.println("(The CGA rule engine is not rebuilt: border and remainder get the evaluated lot's own mesh.)");
	}

	/** A square lot lying on the terrain, in layer "Shapes", with a material and two attributes. */
	private static CESingleDerivableSource sampleLot(Stage stage) {
		float[] vertices = new float[3 * CORNERS.length];
		for (int i = 0; i < CORNERS.length; i++) {
			// Copies the x, y, z of each terrain point into three consecutive slots of the flat
			// vertex array.
			System.arraycopy(Stage.ground(CORNERS[i]).c, 0, vertices, 3 * i, 3);
		}
		CESingleDerivableSource lot = new CESingleDerivableSource(stage.model, "Lot", vertices, new int[] { 0, 1, 2, 3 },
				new int[] { 4 }, new Material[] { new Material("Lawn") });
		CELayer layer = new CELayer(stage.model, "Shapes");
		// The lot and the layer are linked both ways: the lot names its layer and the layer lists
		// the lot.
		lot.setLayer(layer);
		layer.getObjects().add(lot);
		stage.model.getAttributeMap().put(lot, "zoning", "residential");
		stage.model.getAttributeMap().put(lot, "maxHeight", 20.0);
		return lot;
	}

	private static void printShapes(Stage stage) {
		System.out.println("Shapes:");
		for (CELayer layer : stage.model.getLayers()) {
			for (ICELayerObject o : layer.getObjects()) {
				// The cast assumes every object in every layer is a CEGeometry.
				CEGeometry g = (CEGeometry) o;
				float[] v = g.getMesh().vertices;
				StringJoiner points = new StringJoiner(" ");
				// Vertices are flat x, y, z triples, so v.length / 3 is the vertex count.
				for (int i = 0; i < v.length; i += 3) {
					points.add(xz(new Vector3Df(v[i], v[i + 1], v[i + 2])));
				}
				Map<String, Object> attrs = stage.model.getAttributeMap().get(g);
				// Copying the attributes into a TreeMap prints them sorted by key; a shape with no
				// attribute map shows {}.
				System.out.println("  " + g.getName() + ": " + v.length / 3 + " vertices (" + points + "), "
						+ g.getFaceCount() + " face(s), materials "
						+ Arrays.toString(Arrays.stream(g.getMaterials()).map(m -> m.name).toArray())
						+ ", attributes " + (attrs == null ? "{}" : new TreeMap<>(attrs)));
			}
		}
	}

	/**
	 * Drops the height and formats with Locale.ROOT, so the decimal mark is always a dot.
	 */
	private static String xz(Vector3Df p) {
		return String.format(Locale.ROOT, "%.2f,%.2f", p.x(), p.z());
	}
}
