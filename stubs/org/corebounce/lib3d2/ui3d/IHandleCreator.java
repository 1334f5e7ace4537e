// Stand-in for the host application's handle factory of a multi-handle tool.
package org.corebounce.lib3d2.ui3d;

import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.IC3DMutableObject;

public interface IHandleCreator<T> {
	void create(T model, Set<IC3DMutableObject> selection, List<IUI3DHandle> result, boolean selectionChanged);
}
