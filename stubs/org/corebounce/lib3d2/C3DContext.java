// Stand-in for the host application's 3D view context: one fixed oblique camera over a height-function terrain.
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.PolygonMode;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import javax.media.opengl.GL4;

import org.corebounce.adapters.MeasurementUnitAdapter;
import org.corebounce.lib3d2.leaf.C3DLabel;
import org.corebounce.math.Vector2D;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class C3DContext {
	/**
	 * Viewport of 1000x800 pixels. A perspective camera 200 m from the origin looks along -z, pitched 50
	 * degrees down; screen x runs along world x. A focal length of 4000 px gives 20 px per metre at the
	 * origin.
	 */
	private static final int WIDTH = 1000, HEIGHT = 800;
	private static final double PITCH = Math.toRadians(50), DISTANCE = 200, FOCAL = 4000;
	private static final double[] EYE = { 0, DISTANCE * Math.sin(PITCH), DISTANCE * Math.cos(PITCH) };
	private static final double[] VIEW = { 0, -Math.sin(PITCH), -Math.cos(PITCH) };
	private static final double[] UP = { 0, Math.cos(PITCH), -Math.sin(PITCH) };
	/** Ray marching step and reach in metres. */
	private static final double STEP = 0.25, REACH = 5000;

	/** Terrain height at (x, z). */
	public DoubleBinaryOperator terrain = (x, z) -> 2 * Math.sin(x / 15) + Math.cos(z / 20);
	public final MeasurementUnitAdapter dmu = new MeasurementUnitAdapter();
	public final RenderHost renderHost = new RenderHost();
	public C3DColor highlightColor = new C3DColor(1, 0.6f, 0, 1);
	public C3DColor measurementColor = new C3DColor(0.1f, 0.5f, 1, 1);
	public C3DColor wireframeSelColor = new C3DColor(1, 1, 0, 1);
	public boolean isolationEnabled;
	/** The labels drawn since the host last cleared this set: what the viewport shows. */
	public final Set<C3DLabel> labels = new LinkedHashSet<>();
	private final Camera camera = new Camera();
	private final IRenderer renderer = new IRenderer() {
	};
	private final Quadrics quadrics = new Quadrics();

	public Camera getCamera() {
		return camera;
	}

	public IRenderer getRenderer() {
		return renderer;
	}

	public Quadrics getQuadrics() {
		return quadrics;
	}

	public Object getRenderCore() {
		return new C3DScene();
	}

	public ViewportPos mapToViewport(Vector3Df p) {
		double[] q = { p.c[0] - EYE[0], p.c[1] - EYE[1], p.c[2] - EYE[2] };
		double f = FOCAL / dot(q, VIEW);
		return new ViewportPos(new UIVector((float) (WIDTH / 2 + f * q[0]), (float) (HEIGHT / 2 - f * dot(q, UP))));
	}

	/** The ray through a screen position: origin at the eye, unit direction. */
	public void getViewRay(UIVector v, Vector3Df origin, Vector3Df dir) {
		double[] d = ray(v);
		for (int k = 0; k < 3; k++) {
			origin.c[k] = (float) EYE[k];
			dir.c[k] = (float) d[k];
		}
	}

	/**
	 * Marches the view ray until it is below the terrain, then bisects; info.pos is the hit, or stays
	 * as it was when there is none. The options pick the host's layers; here there is only the terrain.
	 */
	public boolean calculateTerrainIntersection(UIVector v, boolean option1, boolean option2, IntersectionInfo info) {
		double[] d = ray(v);
		double t0 = 0, t1 = 0;
		while (aboveTerrain(d, t1)) {
			t0 = t1;
			t1 += STEP;
			if (t1 > REACH) {
				return false;
			}
		}
		for (int i = 0; i < 60; i++) {
			double t = (t0 + t1) / 2;
			if (aboveTerrain(d, t)) {
				t0 = t;
			} else {
				t1 = t;
			}
		}
		info.pos = new Vector3Df(EYE[0] + t1 * d[0], EYE[1] + t1 * d[1], EYE[2] + t1 * d[2]);
		return true;
	}

	/** The terrain height at ground position (x, z) = (p.x, p.y); the range is not needed here. */
	public float calculateMaxTerrainHeightAt(Vector2D p, float top, float bottom) {
		return (float) terrain.applyAsDouble(p.c[0], p.c[1]);
	}

	/** The world size of the given number of pixels at p. */
	public float mapViewportToRenderScale(Vector3Df p, float pixels) {
		double[] q = { p.c[0] - EYE[0], p.c[1] - EYE[1], p.c[2] - EYE[2] };
		return (float) (pixels * dot(q, VIEW) / FOCAL);
	}

	public void addObjects(Collection<? extends IC3DObject> objects) {
	}

	public void removeObjects(Collection<? extends IC3DObject> objects) {
	}

	public void updateObjects(Collection<? extends IC3DObject> objects) {
	}

	public void addToIsolation(Collection<?> objects) {
	}

	public void enableViewFlagIfNotChecked(String flag) {
	}

	private boolean aboveTerrain(double[] d, double t) {
		return EYE[1] + t * d[1] > terrain.applyAsDouble(EYE[0] + t * d[0], EYE[2] + t * d[2]);
	}

	private static double[] ray(UIVector v) {
		double x = v.x - WIDTH / 2, y = HEIGHT / 2 - v.y;
		double[] d = { x, VIEW[1] * FOCAL + UP[1] * y, VIEW[2] * FOCAL + UP[2] * y };
		double n = Math.sqrt(dot(d, d));
		for (int k = 0; k < 3; k++) {
			d[k] /= n;
		}
		return d;
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static class Camera {
		/** A new vector each call. */
		public Vector3Df getNegatedViewVector() {
			return new Vector3Df(-VIEW[0], -VIEW[1], -VIEW[2]);
		}
	}

	public static class ViewportPos {
		private final UIVector screenPos;

		ViewportPos(UIVector screenPos) {
			this.screenPos = screenPos;
		}

		public UIVector getScreenPos() {
			return screenPos;
		}
	}

	public static class RenderHost {
		public void requestRedraw() {
		}
	}

	public static class Quadrics {
		public void drawCallSphere(GL4 gl, C3DContext ctx, IImmutableState state, float[] mv, float[] proj,
				PolygonMode mode, float radius) {
		}
	}
}
