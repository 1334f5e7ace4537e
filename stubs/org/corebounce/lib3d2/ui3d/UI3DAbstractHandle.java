// Stand-in for the host application's 3D handle base class.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;

public abstract class UI3DAbstractHandle implements IUI3DHandle {
	protected boolean selected;

	public void setSelected(C3DContext ctx, AbstractToolDispatcher<?> td, boolean selected) {
		this.selected = selected;
	}
}
