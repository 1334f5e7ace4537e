/*
 * Tests the stroke helpers of StrokeUtilities on generated strokes and small point lists. The
 * tests cover corner detection followed by the street tool's corner processing, resampling and
 * simplification, spline tangents, measures of curves and polygons, heights over terrain, corner
 * regression on graph loops, and smoothing kernels. The stroke helper imitates a mouse drag, so
 * expected values are traced from known sample spacings.
 */
package com.esri.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.sketch.StrokeUtilities.KernelFunction;
import com.esri.sketch.tools.SketchToolImmediate;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntSet;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.utilities.FastLoopExtractor.INodePositionDelegate;
import org.corebounce.graph.utilities.GraphNodeSpatial;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.junit.jupiter.api.Test;

class StrokeUtilitiesTest {

	static Vector3Df v(float x, float z) {
		return new Vector3Df(x, 0, z);
	}

	/** A stroke along the corners, sampled every 0.1 m as a mouse drag records it. */
	static ArrayList<Vector3Df> stroke(Vector3Df... corners) {
		ArrayList<Vector3Df> s = new ArrayList<>();
		for (int i = 1; i < corners.length; i++) {
			// Each segment gets ceil(length / 0.1) steps, so a 10 m side gives 100 points 0.1 m
			// apart; a segment's end is left to begin the next, and only the last corner is
			// appended after the loop.
			int n = (int) Math.ceil(corners[i - 1].distance(corners[i]) / 0.1f);
			for (int k = 0; k < n; k++)
				s.add(corners[i - 1].add(corners[i].sub(corners[i - 1]).mul((float) k / n)));
		}
		s.add(corners[corners.length - 1]);
		return s;
	}

	/**
	 * Compares by distance, since interpolated floats rarely match exactly.
	 */
	static void assertNear(Vector3Df expected, Vector3Df actual, float tolerance) {
		assertTrue(expected.distance(actual) <= tolerance, "expected " + expected + " but was " + actual);
	}

	/** The street tool's stroke analysis (SketchToolImmediateStreet.InternalProcessingEnd). */
	static IntList corners(ArrayList<Vector3Df> dp) {
		IntList corners = StrokeUtilities.shortStrawFindCorners(dp, false);
		// Corner processing edits the index list in place; the two empty sets are its extra
		// inputs.
		SketchToolImmediate.internalCornerProcessingS(dp, corners, new SortedIntSet(), new SortedIntSet());
		return corners;
	}

	@Test
	void lShapedStrokeHasOneCornerAtItsBend() {
		// The L's bounding-box diagonal is about 14.14 m, so at fineness 0.5 the spacing is near
		// 14.14 / 40 * 0.5 ≈ 0.18 m and the bend index lands within 0.2 m of (10, 0).
		ArrayList<Vector3Df> dp = StrokeUtilities.resampleSimple(stroke(v(0, 0), v(10, 0), v(10, 10)), false, false, 0.5f);
		IntList corners = corners(dp);
		assertEquals(1, corners.size());
		assertNear(v(10, 0), dp.get(corners.get(0)), 0.2f);
	}

	@Test
	void cornerProcessingSplitsOnlySpansASplineCannotFollow() {
		// A straight stroke needs no split.
		assertEquals(0, corners(StrokeUtilities.resampleSimple(stroke(v(0, 0), v(20, 0)), false, false, 0.5f)).size());
		// A half circle of radius 10 in 101 points, with no sharp bend anywhere.
		ArrayList<Vector3Df> arc = new ArrayList<>();
		for (int k = 0; k <= 100; k++)
			arc.add(v((float) (10 * Math.cos(Math.PI * k / 100)), (float) (10 * Math.sin(Math.PI * k / 100))));
		IntList corners = corners(arc);
		assertTrue(corners.size() >= 1);
		for (int i = 0; i < corners.size(); i++) // each split lands in the middle of its span
			assertEquals(0, corners.get(i) % 25);
		// ShortStraw finds no corner on a smooth arc; fixing corners halves the spans that are no line
		IntList fixed = StrokeUtilities.shortStrawFindCorners(arc, true);
		assertTrue(fixed.size() >= 1 && StrokeUtilities.shortStrawFindCorners(arc, false).size() == 0);
	}

	@Test
	void resamplingKeepsTheEndsAtConstantSpacing() {
		ArrayList<Vector3Df> in = stroke(v(0, 0), v(40, 0)); // diagonal 40: spacing 40 / 40 * 0.5
		int samples = in.size();
		// Interior points sit exactly 0.5 apart, and both original ends are kept.
		ArrayList<Vector3Df> out = StrokeUtilities.resampleSimple(in, false, false, 0.5f);
		assertEquals(v(0, 0), out.get(0));
		assertEquals(v(40, 0), out.get(out.size() - 1));
		for (int i = 1; i < out.size() - 1; i++)
			assertEquals(0.5f, out.get(i).distance(out.get(i - 1)), 1e-3f);
		assertEquals(samples + out.size() - 2, in.size()); // the lerped points go into the input too
		// by distance, the input point that reaches the spacing is kept
		ArrayList<Vector3Df> kept = StrokeUtilities.resampleSimple(stroke(v(0, 0), v(40, 0)), true, false, 0.45f);
		// Spacing 40 / 40 * 0.45 is 0.45; input samples sit every 0.1, so the first one reaching
		// it is 0.5, then 1.0, and those input points are kept rather than lerped ones.
		assertNear(v(0.5f, 0), kept.get(1), 1e-5f);
		assertNear(v(1, 0), kept.get(2), 1e-5f);
	}

	@Test
	void upsamplingFillsWideGapsAndAddsTheLastPointOnce() {
		// diagonal 40, fineness 1: spacing 1; the 32 m gap gets 31 points, the 23.5 m gap 22
		List<Vector3Df> out = StrokeUtilities.upsampleSimple(List.of(v(0, 0), v(32, 0), v(32, 0.5f), v(32, 24)), false, 1f);
		assertEquals(1 + 31 + 1 + 1 + 22 + 1, out.size(), "the last point once");
		// On the first gap index k holds x = k; index 32 is (32, 0), 33 is (32, 0.5) with no fill
		// for the 0.5 gap, and the second gap is cut into 23 steps of 23.5 / 23.
		assertNear(v(17, 0), out.get(17), 1e-4f);
		assertEquals(v(32, 0.5f), out.get(33));
		assertNear(v(32, 0.5f + 23.5f / 23), out.get(34), 1e-4f);
		assertEquals(v(32, 24), out.get(56));
	}

	@Test
	void douglasPeuckerKeepsPointsFartherThanEpsilon() {
		// Peak at (2, 1); the points at x 1 and 3 lie under 0.02 off the lines to it, so 0.1 drops
		// them and 0.01 keeps them.
		ArrayList<Vector3Df> line = new ArrayList<>(List.of(v(0, 0), v(1, 0.52f), v(2, 1), v(3, 0.48f), v(4, 0)));
		assertEquals(List.of(v(0, 0), v(2, 1), v(4, 0)), StrokeUtilities.resampleDouglasPeucker(line, false, 0.1f));
		assertEquals(line, StrokeUtilities.resampleDouglasPeucker(line, false, 0.01f));
		// Epsilon is the bounding-box diagonal over 500, times the factor: a 4 x 1 box gives
		// sqrt(17) ≈ 4.1231.
		assertEquals(4.1231f / 500, StrokeUtilities.calcDouglasPeuckerEpsilon(line, 1f), 1e-5f);
		// corner-aware: each part between corners is simplified; the parts' end indices are recorded
		IntList corners = new IntList();
		corners.add(2);
		IntList after = new IntList();
		assertEquals(List.of(v(0, 0), v(2, 1), v(4, 0)), StrokeUtilities.OptimizeCorneraware(0.1f, line, corners, after));
		// The first part ends at output index 1, the corner (2, 1), the second at 2, the last
		// point.
		assertEquals(1, after.get(0));
		assertEquals(2, after.get(1));
		// a threshold of 0 keeps every point that is off the line and ends on spans with no point between
		assertEquals(line, StrokeUtilities.OptimizeCorneraware(0f, line, new IntList(), new IntList()));
	}

	@Test
	void splineTangentsAreTheBezierInnerPointsOverTheSpanLength() {
		Vector3Df p0 = new Vector3Df(0, 1, 0), p1 = v(2, 0), p2 = v(2, 4), p3 = new Vector3Df(5, 2, 7);
		StrokeUtilities.SplineParameters sp = StrokeUtilities.calculateSplineParameters(p0, p1, p2, p3);
		// The span from p1 to p2 is 4 long, the divisor in both expected tangents.
		assertNear(p2.sub(p0).mul(1 / 6f / 4), sp.t0, 1e-5f);
		assertNear(p3.sub(p1).mul(-1 / 6f / 4), sp.t1, 1e-5f);
	}

	@Test
	void curveLengthAndBoundingBoxDiagonal() {
		ArrayList<Vector3Df> l = new ArrayList<>(List.of(v(0, 0), new Vector3Df(3, 4, 0), new Vector3Df(3, 4, 12)));
		// Segments of 5 and 12 add up to 17; the whole 3 x 4 x 12 box has diagonal 13.
		assertEquals(17f, StrokeUtilities.calcLengthCurve(l), 1e-5f);
		assertEquals(13f, StrokeUtilities.calcBBDiagonal(l), 1e-5f);
		// The range 0, 2 covers points 0 and 1 only (a 3 x 4 x 0 box, diagonal 5), while isLine
		// with 0, 2 takes in point 2, past the bend.
		assertEquals(5f, StrokeUtilities.calcBBDiagonal(l, 0, 2), 1e-5f);
		assertTrue(StrokeUtilities.isLine(l, 0, 1, 0.98f) && !StrokeUtilities.isLine(l, 0, 2, 0.98f));
	}

	@Test
	void polygonAreaCentroidAndInsideInTheGroundPlane() {
		List<Vector3Df> ccw = List.of(v(0, 0), new Vector3Df(4, 7, 0), v(4, 2), v(0, 2), v(0, 0));
		StrokeUtilities su = new StrokeUtilities();
		// Area is taken in x and z only, so y 7 is ignored; the shoelace sum is 8 in this order
		// and -8 in the reverse.
		assertEquals(8f, su.calculatePolygonArea(ccw), 1e-5f);
		assertEquals(-8f, su.calculatePolygonArea(List.of(v(0, 0), v(0, 2), v(4, 2), v(4, 0), v(0, 0))), 1e-5f);
		assertNear(v(2, 1), su.calculatePolygonCentroid(ccw), 1e-5f);
		assertTrue(StrokeUtilities.isInside(ccw, new Vector3Df(3, 50, 1)));
		assertFalse(StrokeUtilities.isInside(ccw, v(5, 1)));
	}

	@Test
	void heightOverTerrainIsInterpolatedFromTheFirstToTheLastPoint() {
		C3DContext ctx = new C3DContext();
		// Terrain height is 0.5 x.
		ctx.terrain = (x, z) -> 0.5 * x;
		ArrayList<Vector3Df> path = new ArrayList<>(List.of(new Vector3Df(0, 2, 0), new Vector3Df(5, 12.5f, 0), new Vector3Df(10, 9, 0)));
		// (0, 2, 0) stands 2 above terrain 0.
		assertEquals(2f, StrokeUtilities.calculateHeightOverTerrain(ctx, path.get(0)), 1e-5f);
		StrokeUtilities.interpolateHeightOverTerrain(ctx, path);
		assertEquals(2f, path.get(0).c[1], 1e-5f); // first and last keep their own heights over terrain
		assertEquals(9f, path.get(2).c[1], 1e-5f);
		// 10 over terrain comes down; the fraction is the straight 3D distance from the first point
		float f = (float) (Math.hypot(5, 10.5) / Math.hypot(10, 7));
		assertEquals(2.5f + (1 - f) * 2 + f * 4, path.get(1).c[1], 1e-5f);
		// The first point is 1 below terrain and the last exactly on it (terrain 5 at x 10), so
		// the middle point keeps its y of 9.
		ArrayList<Vector3Df> low = new ArrayList<>(List.of(new Vector3Df(0, -1, 0), new Vector3Df(5, 9, 0), new Vector3Df(10, 5, 0)));
		StrokeUtilities.interpolateHeightOverTerrain(ctx, low); // neither end above the terrain
		assertEquals(9f, low.get(1).c[1]);
	}

	@Test
	void cornerRegressionMovesCornersOntoTheFittedSides() {
		INodePositionDelegate pd = new INodePositionDelegate() {
			public Vector3Df getPosition(IGMNode n) {
				return ((GraphNodeSpatial) n).getPosition();
			}

			public void setPosition(IGMNode n, Vector3Df p) {
				((GraphNodeSpatial) n).setPosition(p);
			}
		};
		Vector3Df[] square = { v(0, 0), v(10, 0), v(10, 10), v(0, 10) };
		ArrayList<IGMNode> loop = new ArrayList<>();
		for (int s = 0; s < 4; s++)
			for (int k = 0; k < 10; k++) {
				// Each side gets 10 nodes: its corner at k 0 and nine evenly spaced points towards
				// the next corner.
				Vector3Df a = square[s], b = square[(s + 1) % 4];
				// corners lie 0.7 m off, outwards
				GraphNodeAttribs n = new GraphNodeAttribs(a.add(b.sub(a).mul(k / 10f)).add(k == 0 ? a.sub(v(5, 5)).mul(0.1f) : v(0, 0)));
				GraphUtilitiesSketch.setIsCorner(n, k == 0);
				loop.add(n);
			}
		// Corners move to where the lines fitted through their sides' points meet, within 0.13 m
		// of the true corners; non-corner nodes such as (5, 0) stay exactly put.
		StrokeUtilities.fitCornerpositionsLinearRegression(loop, GraphUtilitiesSketch.graphAttributeDelegate, pd);
		for (int s = 0; s < 4; s++)
			assertNear(square[s], pd.getPosition(loop.get(10 * s)), 0.13f);
		assertNear(v(5, 0), pd.getPosition(loop.get(5)), 0);
	}

	@Test
	void filterKernelsWeighTheNewestSamplesMost() {
		// Gaussian at 0 with width 9 gives 1 / (1.5 · sqrt(2π)); box and triangle give 1/4 inside
		// width 4, the triangle is symmetric and is 0 beyond its width.
		assertEquals(1 / (1.5f * 2.5066283f), StrokeUtilities.sampleFunction(0, 9, KernelFunction.GAUSSIAN), 1e-6f);
		assertEquals(0.25f, StrokeUtilities.sampleFunction(3, 4, KernelFunction.BOX));
		assertEquals(0.25f, StrokeUtilities.sampleFunction(-3, 4, KernelFunction.TRIANGLE));
		assertEquals(0f, StrokeUtilities.sampleFunction(5, 4, KernelFunction.TRIANGLE));
		List<UIVector> pts = List.of(new UIVector(0, 0), new UIVector(3.25f, 0), new UIVector(0, 0), new UIVector(0, 6.5f));
		UIVector f = StrokeUtilities.filterFirstPoint(pts, 4, KernelFunction.TRIANGLE); // weights 1, .875, .75, .625
		// The weights sum to 3.25; x is 0.875 · 3.25 / 3.25 = 0.875 and y is 0.625 · 6.5 / 3.25 =
		// 1.25.
		assertEquals(0.875f, f.x, 1e-5f);
		assertEquals(1.25f, f.y, 1e-5f);
		// An even count gives the mean of the middle values 2 and 3.
		assertEquals(2.5f, StrokeUtilities.median(floats(4, 1, 3, 2)));
	}

	static org.corebounce.collections.FloatList floats(float... fs) {
		org.corebounce.collections.FloatList l = new org.corebounce.collections.FloatList();
		for (float f : fs)
			l.add(f);
		return l;
	}
}
