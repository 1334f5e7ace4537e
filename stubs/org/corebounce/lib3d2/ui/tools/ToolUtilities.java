// Stand-in for the host application's tool helpers: screen position to (snapped) world point.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IntersectionInfo;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class ToolUtilities {
	/** A world position and the snap that produced it (null: not snapped). */
	public static class WorldPoint {
		public Vector3Df point;
		public SnapResults snapResults;

		public WorldPoint(Vector3Df point, SnapResults snapResults) {
			this.point = point;
			this.snapResults = snapResults;
		}
	}

	/** The snapped position, else the terrain point under the cursor; point is null without either. */
	public static WorldPoint checkedScreenToWorldPointWithSnap(AbstractToolDispatcher<?> td, C3DContext c3dctx,
			UIVector screenPos, SnapTargets targets) {
		SnapResults snap = td.getSnapper().snap(c3dctx, td, screenPos, null, targets);
		if (snap.getSnapPosition() != null)
			return new WorldPoint(snap.getSnapPosition(), snap);
		IntersectionInfo info = new IntersectionInfo();
		c3dctx.calculateTerrainIntersection(screenPos, true, false, info);
		return new WorldPoint(info.pos, null);
	}

	public static Vector3Df checkedScreenToWorldPoint(AbstractToolDispatcher<?> td, C3DContext c3dctx,
			UIVector screenPos, SnapTargets targets) {
		return checkedScreenToWorldPointWithSnap(td, c3dctx, screenPos, targets).point;
	}

	public static void unsnap(AbstractToolDispatcher<?> td, C3DContext c3dctx) {
		td.getSnapper().unsnap(td);
	}
}
