package example.host;

import com.esri.sketch.tools.DistanceElevationMeasureTool;

import java.util.Locale;

import org.corebounce.lib3d2.IntersectionInfo;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * Example mode 'distance A B [C]': press at A, move and release at B; with C, hover B, press on its
 * handle, drag it to C and release. Then renders one frame and prints the rows and labels.
 */
class DistanceMode {

	static void run(String[] args) {
		if (args.length < 2 || args.length > 3) {
			throw new IllegalArgumentException("distance needs two or three points: distance A B [C]");
		}
		Stage stage = new Stage();
		float[][] points = new float[args.length][];
		for (int i = 0; i < args.length; i++) {
			points[i] = Host.parseXZ(args[i]);
			IntersectionInfo hit = new IntersectionInfo();
			if (!stage.ctx.calculateTerrainIntersection(stage.screen(points[i]), true, false, hit)
					|| hit.pos.distance(Stage.ground(points[i])) > 0.01f) {
				throw new IllegalArgumentException("the camera does not see the point " + args[i]);
			}
		}
		DistanceElevationMeasureTool tool = new DistanceElevationMeasureTool();
		stage.td.attach(tool);

		UIVector a = stage.screen(points[0]), b = stage.screen(points[1]);
		tool.move(a);
		tool.begin(a);
		dragTo(tool, a, b);
		tool.end(b);
		if (points.length == 3) {
			UIVector c = stage.screen(points[2]);
			tool.move(b);
			tool.begin(b);
			dragTo(tool, b, c);
			tool.end(c);
		}

		String[] names = { "A", "B", "C" };
		System.out.println("Terrain: height = 0.1 X + 0.2 Z");
		for (int i = 0; i < points.length; i++) {
			Vector3Df p = Stage.ground(points[i]);
			System.out.println(String.format(Locale.ROOT, "  %s = %.2f,%.2f (height %.2f m)", names[i], p.x(), p.z(), p.y()));
		}
		if (a.distanceSWT(b) <= 10) {
			System.out.println("B is within 10 pixels of A on screen: the release counts as a click, the end still follows the pointer");
		}
		System.out.println("Measured: A to " + names[points.length - 1]);
		stage.renderFrame();
		stage.printRows(tool);
		stage.printLabels();
	}

	/** Drags the pointer from one screen position to another in a few steps. */
	private static void dragTo(DistanceElevationMeasureTool tool, UIVector from, UIVector to) {
		for (int i = 1; i <= 4; i++) {
			tool.drag(from.add(to.add(from.mul(-1)).mul(i / 4f)));
		}
	}
}
