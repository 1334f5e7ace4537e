// Stand-in for the host application's 3D handle interface: picked and dragged through the viewport.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.ui.hid.UIVector;

public interface IUI3DHandle {
	/** Distance of the cursor to the handle, Float.MAX_VALUE if it does not hit. */
	float intersects(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v, float maxDistance);

	void begin(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v);

	void drag(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v);

	void end(C3DContext ctx, AbstractToolDispatcher<?> td, UIVector v);

	void setSelected(C3DContext ctx, AbstractToolDispatcher<?> td, boolean selected);

	C3DNode getRenderNode();
}
