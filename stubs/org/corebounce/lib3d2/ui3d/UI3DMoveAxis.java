// Stand-in for the host application's move handle axes.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DColor;

public enum UI3DMoveAxis {
	/** Moves freely over the scene. */
	FREE(true),
	/** Moves along the component's basis z axis. */
	OFFSET(false),
	/** Moves to the snapped point under the cursor. */
	SNAP(true);

	public final C3DColor color = C3DColor.WHITE;
	public final boolean planar;

	UI3DMoveAxis(boolean planar) {
		this.planar = planar;
	}
}
