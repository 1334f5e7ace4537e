/*
 * Runs the street tool's stroke analysis on a synthetic stroke. stroke samples the polyline
 * through the points, and resampleSimple and ShortStraw find corner indices.
 * internalCornerProcessingS refines those and marks fixed tangent ends. Each span between
 * consecutive corners then gets spline tangents from calculateSplineParameters. GraphMode reuses
 * stroke and xyz.
 */
package example.host;

import com.esri.sketch.StrokeUtilities;
import com.esri.sketch.tools.SketchToolImmediate;

import java.util.ArrayList;
import java.util.HashMap;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntSet;
import org.corebounce.math.Vector3Df;

/**
 * Example mode 'stroke': the street tool's stroke analysis (SketchToolImmediateStreet.InternalProcessingEnd)
 * on a stroke drawn along P1 P2 ...: resampling, ShortStraw corners, corner refinement, spline tangents.
 */
class StrokeMode {

	/** Sample spacing of a stroke, as a mouse drag would record it (metres). */
	static final float SPACING = 0.1f;

	static void run(String[] args) {
		ArrayList<Vector3Df> stroke = stroke(args);
		int samples = stroke.size(); // resampleSimple inserts its resampled points into the stroke
		ArrayList<Vector3Df> dp = StrokeUtilities.resampleSimple(stroke, false, false, 0.5f);
		IntList cornerIndices = StrokeUtilities.shortStrawFindCorners(dp, false);
		SortedIntSet startFixed = new SortedIntSet();
		SortedIntSet endFixed = new SortedIntSet();
		// startFixed and endFixed start empty; the indices the processing leaves in them decide
		// below whether a span's tangent uses its own end point.
		SketchToolImmediate.internalCornerProcessingS(dp, cornerIndices, startFixed, endFixed);
		// The ends are added only after the processing, so the corner list then runs from index 0
		// to the last resampled point.
		cornerIndices.add(0, 0);
		cornerIndices.add(dp.size() - 1);

		System.out.println("Stroke: " + args.length + " points, " + samples + " samples");
		System.out.println("Resampled: " + dp.size() + " points");
		ArrayList<Vector3Df> handles = new ArrayList<>();
		// The keys are the very objects taken from dp, so lookups from handles find their
		// resampled index.
		HashMap<Vector3Df, Integer> mapping = new HashMap<>();
		System.out.println("Corners:");
		for (int j : cornerIndices.toSimpleArray()) {
			handles.add(dp.get(j));
			mapping.put(dp.get(j), j);
			System.out.println("  " + j + ": " + xyz(dp.get(j)));
		}
		System.out.println("Spans (tangents t0 at the start, t1 at the end):");
		for (int j = 1; j < handles.size(); j++) {
			Vector3Df prev = handles.get(j - 1), curr = handles.get(j);
			// A fixed start uses the span's own start as the outer control point; otherwise the
			// handle before it is used. The clamp makes j = 1 pick handles[max(0, -1)] =
			// handles[0], the start itself. p1 clamps to the last handle the same way.
			Vector3Df p0 = startFixed.contains(mapping.get(prev)) ? prev : handles.get(Math.max(0, j - 2));
			Vector3Df p1 = endFixed.contains(mapping.get(curr)) ? curr : handles.get(Math.min(handles.size() - 1, j + 1));
			StrokeUtilities.SplineParameters sp = StrokeUtilities.calculateSplineParameters(p0, prev, curr, p1);
			System.out.println("  " + j + ": " + xyz(prev) + " -> " + xyz(curr) + "  t0 " + xyz(sp.t0) + "  t1 " + xyz(sp.t1));
		}
	}

	/** The stroke along the ground positions X,Z (height 0), sampled every SPACING metres. */
	static ArrayList<Vector3Df> stroke(String[] points) {
		if (points.length < 2) {
			throw new IllegalArgumentException("a stroke needs at least 2 points X,Z");
		}
		ArrayList<Vector3Df> samples = new ArrayList<>();
		Vector3Df a = null;
		for (String text : points) {
			float[] xz = Host.parseXZ(text);
			Vector3Df b = new Vector3Df(xz[0], 0, xz[1]);
			if (a != null) {
				// The segment gets ceil(length / SPACING) samples at k / n for k < n, which
				// excludes b; b starts the next segment or is added last. A 1 m segment gives 10
				// samples, and a repeated point gives none.
				int n = (int) Math.ceil(a.distance(b) / SPACING);
				for (int k = 0; k < n; k++) {
					samples.add(a.add(b.sub(a).mul((float) k / n)));
				}
			}
			a = b;
		}
		samples.add(a);
		// This happens only when every point coincides, leaving just the final point.
		if (samples.size() < 2) {
			throw new IllegalArgumentException("the stroke has no length");
		}
		return samples;
	}

	static String xyz(Vector3Df v) {
		// Unlike the other printers, this uses the default locale and three decimals.
		return String.format("(%.3f, %.3f, %.3f)", v.c[0], v.c[1], v.c[2]);
	}
}
