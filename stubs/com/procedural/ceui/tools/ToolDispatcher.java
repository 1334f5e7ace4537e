// Stand-in for the host application's model tool dispatcher: model snapper and model selection.
package com.procedural.ceui.tools;

import com.procedural.cemodel.CEModel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.hid.ITarget;

public class ToolDispatcher extends AbstractToolDispatcher<CEModel> {
	public ToolDispatcher(CEModel model, C3DContext c3dctx) {
		super(model, c3dctx);
		snapper = new CESnapper();
	}

	@Override
	public Set<IC3DMutableObject> getSelection() {
		Set<IC3DMutableObject> result = new HashSet<>();
		for (Object o : getModel().getSelectionProvider().getSelectedObjects())
			if (o instanceof IC3DMutableObject m)
				result.add(m);
		return result;
	}

	/** Replaces the model's selection with the given objects. */
	public void setModelSelection(Collection<?> objects, ITarget.SelectionMode mode) {
		getModel().getSelectionProvider().setSelection(new LeadStructuredSelection(objects.toArray()));
	}
}
