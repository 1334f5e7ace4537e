// Stand-in for the host application's tool base with 3D handles: made by a creator, picked and dragged.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.ui3d.IHandleCreator;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.ui.hid.UIVector;

public abstract class MultiHandleTool<T> extends AbstractTool<T> {
	/** Pick radius in pixels. */
	private static final float PICK_RADIUS = 10;

	/** The tool's handles. */
	public static class Handles<T> {
		private final IHandleCreator<T> creator;
		final List<IUI3DHandle> handles = new ArrayList<>();
		IUI3DHandle current;

		Handles(IHandleCreator<T> creator) {
			this.creator = creator;
		}

		public IHandleCreator<T> getHandleCreator() {
			return creator;
		}
	}

	protected final Handles<T> ui;

	protected MultiHandleTool(IHandleCreator<T> creator) {
		ui = new Handles<>(creator);
	}

	@Override
	public void activate() {
		super.activate();
		refresh();
	}

	/** Makes the handles again for the current model and selection. */
	public void refresh() {
		ui.handles.clear();
		ui.creator.create(td.getModel(), td.getSelection(), ui.handles, true);
	}

	/** Starts dragging the handle nearest to the cursor within the pick radius. */
	@Override
	public boolean begin(UIVector v) {
		IUI3DHandle best = null;
		float bestDist = Float.MAX_VALUE;
		for (IUI3DHandle h : ui.handles) {
			float d = h.intersects(c3dctx, td, v, PICK_RADIUS);
			if (d < bestDist) {
				best = h;
				bestDist = d;
			}
		}
		setCurrentHandle(best);
		if (best != null)
			best.begin(c3dctx, td, v);
		return best != null;
	}

	@Override
	public void drag(UIVector v) {
		if (ui.current != null)
			ui.current.drag(c3dctx, td, v);
	}

	@Override
	public void end(UIVector v) {
		if (ui.current != null)
			ui.current.end(c3dctx, td, v);
	}

	public void setCurrentHandle(IUI3DHandle handle) {
		if (ui.current != null)
			ui.current.setSelected(c3dctx, td, false);
		ui.current = handle;
		if (handle != null)
			handle.setSelected(c3dctx, td, true);
	}
}
