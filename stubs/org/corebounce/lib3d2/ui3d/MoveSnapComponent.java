// Stand-in for the host application's move gizmo: a position, a basis and the handles that move it.
package org.corebounce.lib3d2.ui3d;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.UIRoot;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class MoveSnapComponent {
	/** The gizmo's scene node; its translation is the handles' offset from the position, in the basis. */
	public static class Root extends C3DINode {
		private final Transform transform = new Transform();

		Root() {
			super("MoveSnapComponent");
		}

		public Transform getTransform() {
			return transform;
		}
	}

	public static class Transform {
		final Vector3Df t = new Vector3Df();

		public Vector3Df t() {
			return t;
		}
	}

	final SnapTargets snapTargets;
	private final Root root = new Root();
	private final List<MoveSnapHandle> handles = new ArrayList<>();
	/** The basis axes x, y (up) and z in world coordinates. */
	final Vector3Df[] basis = { Vector3Df.X, Vector3Df.Y, Vector3Df.Z };
	private Vector3Df position;
	private boolean visible;
	private UIRoot uiRoot;

	public MoveSnapComponent(SnapTargets snapTargets) {
		this(snapTargets, true);
	}

	/** withSnapHandle: starts with one handle that moves to the snapped point under the cursor. */
	public MoveSnapComponent(SnapTargets snapTargets, boolean withSnapHandle) {
		this.snapTargets = snapTargets;
		if (withSnapHandle)
			handles.add(new MoveSnapHandle(this, UI3DMoveAxis.SNAP));
	}

	public Root getRoot() {
		return root;
	}

	public List<MoveSnapHandle> getHandles() {
		return handles;
	}

	public void addHandle(MoveSnapHandle handle) {
		handles.add(handle);
	}

	public boolean hasHandle(MoveSnapHandle handle) {
		return handles.contains(handle);
	}

	public Vector3Df getPosition() {
		return position;
	}

	/** Sets the position and drops the handles' offset. */
	public void setPosition(Vector3Df pos, boolean showArrows) {
		position = pos == null ? null : new Vector3Df(pos);
		root.transform.t.set(Vector3Df.ZERO);
	}

	/** Takes the axes of a frame { x, y, z, origin }. */
	public void setBasis(Vector3Df[] frame, boolean update) {
		System.arraycopy(frame, 0, basis, 0, 3);
	}

	/** The position moved by the root translation along the basis. */
	Vector3Df getMovedPosition() {
		Vector3Df t = root.transform.t;
		return position == null ? null
				: position.add(basis[0].mul(t.x())).add(basis[1].mul(t.y())).add(basis[2].mul(t.z()));
	}

	public void setHandlesVisible(boolean visible) {
		this.visible = visible;
		root.enableRendering(visible);
	}

	public void setDragVisibility(boolean visible) {
	}

	/** The visible handle nearest to the cursor within the pick radius, or null. */
	public IUI3DHandle pickHandle(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v) {
		IUI3DHandle best = null;
		float bestDist = Float.MAX_VALUE;
		for (MoveSnapHandle h : visible ? handles : List.<MoveSnapHandle>of()) {
			float d = h.intersects(ctx, td, v, bestDist);
			if (d < bestDist) {
				best = h;
				bestDist = d;
			}
		}
		return best;
	}

	public void activate(UIRoot uiRoot) {
		this.uiRoot = uiRoot;
		uiRoot.addRenderNode(root);
	}

	public void deactivate() {
		uiRoot.removeRenderNode(root);
	}
}
