// Stand-in for the host application's RGBA colour (components 0..1).
package org.corebounce.lib3d2;

public class C3DColor {
	public static final C3DColor WHITE = new C3DColor(1, 1, 1, 1);
	public static final C3DColor BLACK = new C3DColor(0, 0, 0, 1);
	public static final C3DColor TRANSPARENT = new C3DColor(0, 0, 0, 0);

	private final float r, g, b, a;

	public C3DColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public C3DColor(C3DColor color, float alpha) {
		this(color.r, color.g, color.b, alpha);
	}

	public float getRed() {
		return r;
	}

	public float getGreen() {
		return g;
	}

	public float getBlue() {
		return b;
	}

	public float getAlpha() {
		return a;
	}

	public C3DColor lighter(float factor) {
		return new C3DColor(Math.min(1, r * factor), Math.min(1, g * factor), Math.min(1, b * factor), a);
	}

	public static C3DColor interpolateLinear(C3DColor from, C3DColor to, float t) {
		return new C3DColor(from.r + (to.r - from.r) * t, from.g + (to.g - from.g) * t, from.b + (to.b - from.b) * t,
				from.a + (to.a - from.a) * t);
	}
}
