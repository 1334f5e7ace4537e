// Stand-in for the host application's move handle: picked near its screen position, dragged to the (snapped) point under the cursor.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ToolUtilities;
import org.corebounce.lib3d2.ui.tools.ToolUtilities.WorldPoint;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class MoveSnapHandle extends UI3DAbstractHandle {
	/** Pick radius in pixels. */
	private static final float PICK_RADIUS = 10;

	private final MoveSnapComponent root;
	private final UI3DMoveAxis axis;

	public MoveSnapHandle(MoveSnapComponent root, UI3DMoveAxis axis) {
		this.root = root;
		this.axis = axis;
	}

	public Vector3Df getPosition() {
		return root.getMovedPosition();
	}

	@Override
	public float intersects(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v, float maxDistance) {
		Vector3Df p = getPosition();
		float d = p == null ? Float.MAX_VALUE : ctx.mapToViewport(p).getScreenPos().distanceSWT(v);
		return d < PICK_RADIUS && d < maxDistance ? d : Float.MAX_VALUE;
	}

	@Override
	public void begin(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v) {
	}

	@Override
	public void drag(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v) {
		drag(ctx, td, v, null);
	}

	/**
	 * OFFSET: moves the root translation along the basis z axis to the cursor's point on the basis
	 * x-z plane. Otherwise: the snapped or terrain point under the cursor, else current.
	 */
	public WorldPoint drag(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v, WorldPoint current) {
		if (axis == UI3DMoveAxis.OFFSET) {
			Vector3Df o = new Vector3Df(), dir = new Vector3Df(), n = root.basis[1], p = root.getPosition();
			ctx.getViewRay(v, o, dir);
			float s = n.dot(p.sub(o)) / n.dot(dir);
			root.getRoot().getTransform().t().set(new Vector3Df(0, 0, o.add(dir.mul(s)).sub(p).dot(root.basis[2])));
			return new WorldPoint(getPosition(), null);
		}
		WorldPoint w = ToolUtilities.checkedScreenToWorldPointWithSnap(td, ctx, v, root.snapTargets);
		return w.point != null ? w : current;
	}

	@Override
	public void end(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v) {
	}

	@Override
	public C3DNode getRenderNode() {
		return root.getRoot();
	}
}
