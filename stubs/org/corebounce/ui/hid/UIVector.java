// Stand-in for the host application's screen position (SWT pixels, y down; GL pixels equal SWT pixels here).
package org.corebounce.ui.hid;

import org.corebounce.math.Vector2Df;
import org.eclipse.swt.graphics.Point;

/**
 * Immutable screen point: arithmetic returns new vectors, and getSWT rounds each coordinate to an
 * int.
 */
public class UIVector {
	public static final UIVector ZERO = new UIVector(0, 0);

	public final float x, y;

	public UIVector(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static UIVector fromSWT(int x, int y) {
		return new UIVector(x, y);
	}

	public Point getSWT() {
		return new Point(Math.round(x), Math.round(y));
	}

	public Vector2Df getGL() {
		return new Vector2Df(x, y);
	}

	public UIVector add(UIVector v) {
		return new UIVector(x + v.x, y + v.y);
	}

	public UIVector mul(float f) {
		return new UIVector(x * f, y * f);
	}

	public float distanceSquaredSWT(UIVector v) {
		return (x - v.x) * (x - v.x) + (y - v.y) * (y - v.y);
	}

	public float distanceSWT(UIVector v) {
		return (float) Math.sqrt(distanceSquaredSWT(v));
	}
}
