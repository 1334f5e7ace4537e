// Stand-in for the host application's street creation settings rows (none shown here).
package com.procedural.cestreet.mouse;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.ui.hid.IToolOptionRow;

public class StreetCreationSettingsToolRows {
	public StreetCreationSettingsToolRows(AbstractTool<?> tool, AbstractToolDispatcher<?> td) {
	}

	public List<IToolOptionRow> getRows() {
		return new ArrayList<>();
	}
}
