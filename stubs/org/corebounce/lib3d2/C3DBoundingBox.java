// Stand-in for the host application's axis-aligned bounding box.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class C3DBoundingBox {
	private final float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
	private final float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };

	public C3DBoundingBox() {
	}

	/** The box around the points x,y,z,x,y,z,... */
	public C3DBoundingBox(float[] xyz) {
		for (int i = 0; i + 2 < xyz.length; i += 3) {
			add(new Vector3Df(xyz[i], xyz[i + 1], xyz[i + 2]));
		}
	}

	public void add(Vector3Df p) {
		for (int k = 0; k < 3; k++) {
			min[k] = Math.min(min[k], p.c[k]);
			max[k] = Math.max(max[k], p.c[k]);
		}
	}

	public Vector3Df getMin() {
		return new Vector3Df(min);
	}

	public Vector3Df getMax() {
		return new Vector3Df(max);
	}

	public float getMinX() {
		return min[0];
	}

	public float getMinY() {
		return min[1];
	}

	public float getMinZ() {
		return min[2];
	}

	public float getMaxX() {
		return max[0];
	}

	public float getMaxY() {
		return max[1];
	}

	public float getMaxZ() {
		return max[2];
	}

	public Vector3Df getExtent() {
		return getMax().sub(getMin());
	}

	public Vector3Df getCenter() {
		return getMax().add(getMin()).mul(0.5f);
	}

	public void disposeC3DNode() {
	}
}
